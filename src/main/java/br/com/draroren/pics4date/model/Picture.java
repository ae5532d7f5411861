/*
 * Describes one profile photo of a given Type: its local file path, remote URL, raw bytes and a
 * block flag. As a Downloadable that is also Iterable<Downloadable>, a single picture can be
 * passed wherever code walks a collection of downloadables, and it yields just itself. Equality
 * depends only on the local path and the type.
 */
package br.com.draroren.pics4date.model;

import java.net.URL;
import java.security.InvalidParameterException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class Picture implements Downloadable, Iterable<Downloadable> {

    public enum Type {FACE, BUST, BODY}

    private Type type;
    private String localFilePath;
    private URL url;
    private byte[] data;
    private boolean blockFlag;

    public Picture() {}

    /**
     * The original's local path must be non-null, because new String(null) throws. The byte array
     * is shared with the original, not duplicated.
     */
    public Picture(Picture original) {
        this.type = original.type;
        this.localFilePath = new String(original.getLocalFilePath());
        this.url = original.url;
        this.data = original.data;
        this.blockFlag = false;     //This property should always be false to copy
    }

    public final Type getType() {
        return this.type;
    }

    public final void setType(Type type) {
        this.type = type;
    }

    @Override
    public final String getLocalFilePath() {
        return this.localFilePath;
    }

    @Override
    public final void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    @Override
    public final URL getUrl() {
        return this.url;
    }

    public final void setUrl(URL url) {
        this.url = url;
    }

    public final byte[] getData() {
        return this.data;
    }

    public final void setData(byte[] data) {
        this.data = data;
    }

    public final void setBlock(boolean status) {
        this.blockFlag = status;

    }

    public final boolean isBlocked() {
        return this.blockFlag;
    }

    /**
     * A null argument throws InvalidParameterException instead of returning false. The URL, the
     * data and the block flag are not compared.
     */
    @Override
    public boolean equals(Object that)
    {
        boolean result = false;

        if(that == null){
            throw new InvalidParameterException("Comparing against a null reference.");
        }

        if(that instanceof Picture ) {
            // Needs this picture's local path to be non-null.
            result = this.localFilePath.equals(((Picture) that).getLocalFilePath()) &&
                    this.type == ((Picture) that).type;
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public Iterator<Downloadable> iterator() {
        return new PictureIterator();
    }

    /**
     * One-element array holding the enclosing picture, with length counting the items left. The
     * first next() turns length from 1 to 0 and returns index 0; after that hasNext() is false and
     * next() throws NoSuchElementException.
     */
    private class PictureIterator implements Iterator<Downloadable> {
        private int length = 1;
        private final Downloadable[] downloadable = new Downloadable[length];

        public PictureIterator() {
            this.downloadable[0] = Picture.this;
        }

        @Override
        public boolean hasNext() {
            return this.length > 0;
        }

        @Override
        public Downloadable next() {
            if(!hasNext()) {
                throw new NoSuchElementException();
            }

            return this.downloadable[--length];
        }

        @Override
        public void remove() {
            // Removal is not supported.
            throw new UnsupportedOperationException();
        }
    }

}
