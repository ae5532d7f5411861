/*
 * Runs one worker thread that takes queued downloads in order, waits while the network is down,
 * fetches each item's URL into memory, writes it to a file and reports through the request's
 * listener. NetworkManager calls update as an observer; the worker waits on this object's monitor
 * until update sets the flag and notifies it. Nothing is processed until init sets the context and
 * starts the thread, and stop drops pending work and tries to end that thread.
 */
package br.com.draroren.pics4date.manager;

import android.content.Context;
import android.util.Log;

import br.com.draroren.pics4date.listener.DownloadListener;
import br.com.draroren.pics4date.model.Downloadable;

import com.draroren.corelibrary.manager.NetworkManager;
import com.draroren.corelibrary.util.NetworkUtil;
import com.draroren.corelibrary.util.VLog;
import com.draroren.corelibrary.util.WebServiceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.LinkedBlockingQueue;

public class DownloadManager extends Observable implements Runnable, Observer {

    private static final String TAG = "DownloadManager";
    /**
     * Written by update on the notifying thread and read by the worker, hence volatile.
     */
    private volatile boolean mIsNetworkAvailable;
    /**
     * True only while the worker sits in wait; update clears it before notify, and the inner loop
     * waits again after any wakeup that did not clear it.
     */
    private volatile boolean mIsWaitingNotification = false;
    private final LinkedBlockingQueue<Download> mDownloadQueue = new LinkedBlockingQueue<Download>();
    private Thread mDownloadThread;
    private Context mContext;

    /**
     * The request being processed, taken from the queue head and cleared after its done callback.
     */
    private Download mCurrent = null;

    private static DownloadManager INSTANCE;

    private DownloadManager() {
    }

    public static synchronized DownloadManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DownloadManager();
        }
        return INSTANCE;
    }

    /**
     * Each call registers the observer again and starts another worker thread on the same queue.
     */
    public void init(Context ctx) {
        mContext = ctx;
        mIsNetworkAvailable = NetworkUtil.isNetworkAvailable(ctx);
        NetworkManager.getInstance(mContext).addObserver(this);
        VLog.d(TAG, "Registering on NetworkManager");

        mDownloadThread = new Thread(this, TAG);
        mDownloadThread.start();
    }

    /**
     * Only stops listening for network changes; the worker keeps running until stop.
     */
    public void finish() {
        NetworkManager.getInstance(mContext).deleteObserver(this);
        VLog.d(TAG, "Unregistering on NetworkManager");
    }

    public Download getCurrentDownload() {
        synchronized (this) {
            VLog.d(TAG, "Getting current download");
            return mCurrent;
        }
    }

    /**
     * Drops pending requests, interrupts the worker only when it is waiting for the network, and
     * blocks the caller for up to three seconds while the thread ends.
     */
    public void stop() {
        VLog.d(TAG, "Stopping DownloadManager");
        mDownloadQueue.clear();
        if (mDownloadThread != null) {
            update(null, true);
            if (mIsWaitingNotification) {
                VLog.d(TAG, "Interrupting DownloadManager");
                mDownloadThread.interrupt();
            }

            try {
                mDownloadThread.join(3000);
            } catch (InterruptedException ie) {
                Log.e(TAG, "Iterrupt during DownloadManager", ie);
            }
        }
    }

    /**
     * Duplicates are found by reference, not by equality, and only among waiting requests: take
     * removes a request from the queue, so the same object can be queued again while it downloads.
     */
    public void addDownloadable(Iterable<Downloadable> download, DownloadListener listener) {
        synchronized (mDownloadQueue) {
            boolean isQueued = false;
            for (Download queued : mDownloadQueue) {
                if (queued.download == download) {
                    isQueued = true;
                    break;
                }
            }
            if (isQueued) {
                Log.e(TAG, "DBG - Trying to add a download that is already at queue!!!");
            } else {
                mDownloadQueue.add(new Download(download, listener));
            }
        }
    }

    public boolean removeDownload(Download d) {
        VLog.d(TAG, "Removing download from queue.");
        boolean result = false;
        if (d != null) {
            synchronized (mDownloadQueue) {
                result = mDownloadQueue.remove(d);
            }
        }
        return result;
    }

    @Override
    public void run() {
        Downloadable fileDownloaded = null;
        VLog.d(TAG, "Starting DownloadManager thread.");

        // Leaves only through the InterruptedException branch; any other failure ends the current
        // request, and the loop takes the next.
        while (true) {
            try {
                VLog.d(TAG, "Reading queue to get a new download to process.");
                mCurrent = mDownloadQueue.take();
                synchronized (this) {
                    // Checked under the same monitor that update holds, so a change between the
                    // check and the wait cannot be missed.
                    while (!mIsNetworkAvailable) {
                        VLog.d(TAG, "Entering in waiting mode, now we should expect a data connection change.");
                        mIsWaitingNotification = true;
                        while (mIsWaitingNotification) wait();
                    }
                }

                for (Downloadable d : mCurrent.download) {
                    fileDownloaded = d;

                    // The whole response is held in memory before anything is written.
                    byte[] picture = WebServiceUtil.downloadFile(d.getUrl().toString());

                    // Create Temporary file
                    if (d.getLocalFilePath() == null) {
                        // The name is the last segment of the URL's file part, so "/a/b/pic.jpg"
                        // gives "pic.jpg" in the external cache; the path is stored on the item,
                        // so later runs write to it again.
                        File f = new File(mContext.getExternalCacheDir(), d.getUrl().getFile().substring(d.getUrl().getFile().lastIndexOf("/") + 1));
                        f.createNewFile();
                        d.setLocalFilePath(f.getAbsolutePath());
                    }

                    // write downloaded bytes to file
                    FileOutputStream out = new FileOutputStream(d.getLocalFilePath());
                    try {
                        out.write(picture);
                    } finally {
                        out.close();
                    }

                    // using listener to notify completion of file download
                    mCurrent.listener.onDownloadComplete(d);
                }
            } catch (InterruptedException ie) {
                // Every failure is reported with error code 1, together with the last item the
                // loop started.
                mCurrent.listener.onDownloadError(1, fileDownloaded);
                Log.e(TAG, "Exception download thread.", ie);
                // Only stop interrupts this thread: it ends here, after the finally block.
                return;
            } catch (Exception e) {
                // onDownloadDone still runs in the finally block after an error, so listeners
                // receive both callbacks and cannot tell the outcome from the done signal alone.
                mCurrent.listener.onDownloadError(1, fileDownloaded);
                Log.e(TAG, "Exception download thread.", e);
            } finally {
                // using listener to notify completion of whole download
                mCurrent.listener.onDownloadDone();

                removeDownload(mCurrent);
                mCurrent = null;

            }
        }
    }

    /**
     * Synchronized because notify needs this object's monitor; data from NetworkManager must be a
     * Boolean. Only a change to available while the worker waits wakes it, and other observables
     * are ignored.
     */
    @Override
    public synchronized void update(Observable observable, Object data) {
        if (observable instanceof NetworkManager) {
            mIsNetworkAvailable = (Boolean) data;
            if (mIsNetworkAvailable && mIsWaitingNotification) {
                VLog.d(TAG, "Notifying DownloadManager that data connection is available.");
                mIsWaitingNotification = false;
                notify();
            }
        }
    }

    /**
     * Pairs the items of one request with the listener that hears about all of them.
     */
    private class Download {
        private final Iterable<Downloadable> download;
        private final DownloadListener listener;

        public Download(Iterable<Downloadable> download, DownloadListener listener) {
            this.download = download;
            this.listener = listener;
        }
    }
}
