/*
 * Wraps a list of Downloadables as an Iterable. Its iterator removes each element as it returns
 * it, so one full pass empties the wrapped list.
 */
package br.com.draroren.pics4date.model;

import java.util.Iterator;
import java.util.List;

public class DownloadableList implements Iterable<Downloadable> {

    private final List<? extends Downloadable> mList;

    public DownloadableList(List<? extends Downloadable> list){
        mList = list;
    }

    @Override
    public Iterator<Downloadable> iterator() {
        return new DownloadableListIterator();
    }

    // Consumes the backing list, handing out its elements from the last to the first
    private class DownloadableListIterator implements Iterator<Downloadable>{

        /**
         * Counts down from the size the list had when the iterator was made.
         */
        private int length = mList.size();

        @Override
        public boolean hasNext() {
            return mList.size()>0;
        }

        @Override
        public Downloadable next() {
            // With three elements the calls remove index 2, then 1, then 0, and hasNext turns
            // false.
            return mList.remove(--length);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
