package br.com.draroren.pics4date;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
