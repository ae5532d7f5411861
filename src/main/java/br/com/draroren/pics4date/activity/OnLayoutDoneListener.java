package br.com.draroren.pics4date.activity;

import android.view.View;

/**
 * Helper listener that is triggered once the layout process is done for one of the views of the Activity.
 */
public interface OnLayoutDoneListener {
    /**
     * layoutView is the view whose layout has finished.
     */
    public void layoutDone(View layoutView);
}
