/*
 * Callbacks a queued download reports through: an error or a completion for each item, then one
 * final done signal.
 */
package br.com.draroren.pics4date.listener;

import br.com.draroren.pics4date.model.Downloadable;

public interface DownloadListener {
    void onDownloadError(int error, Downloadable downloadable);
    void onDownloadComplete(Downloadable downloadable);
    void onDownloadDone();
    boolean getDownloadResult();
}
