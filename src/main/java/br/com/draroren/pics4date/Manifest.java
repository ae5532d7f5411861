/*
 * Holds the package's C2D_MESSAGE permission name as a constant.
 */
package br.com.draroren.pics4date;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="br.com.draroren.pics4date.permission.C2D_MESSAGE";
    }
}
