/*
 * Keeps at most one advertisement, cached in memory and persisted as JSON in shared preferences,
 * and decides when it is shown, downloaded, unpacked and removed. startAds asks isShowAds, which
 * shows the ad only inside its date window and frequency, and otherwise either retires an ended ad
 * or fetches another. Fetching goes through the shared DownloadManager, whose done callback saves
 * the ad again, or, with nothing stored, through the controller. Once the ad is shown,
 * getHtmlContent unzips the downloaded archive into a per-ad directory under the external cache
 * and returns the first HTML file found there.
 */
package br.com.draroren.pics4date.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import br.com.draroren.pics4date.activity.AdsActivity;
import br.com.draroren.pics4date.activity.ThreePicsForDateController;
import br.com.draroren.pics4date.listener.DownloadListener;
import br.com.draroren.pics4date.model.Advertisement;
import br.com.draroren.pics4date.model.Downloadable;
import br.com.draroren.pics4date.util.SharedPreferencesUtil;

import com.draroren.corelibrary.util.DateUtil;
import com.draroren.corelibrary.util.FileUtil;
import com.draroren.corelibrary.util.VLog;
import com.draroren.corelibrary.util.ZipUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Date;

public class AdvertisementManager {

    private static final String TAG = "AdvertisementManager";

    /**
     * Created lazily by getInstance; startAds relies on getInstance having set it before reading
     * it.
     */
    private static AdvertisementManager INSTANCE;
    private final Context mContext;
    /**
     * Static, although each constructor call assigns it; used only to ask for the next ad when
     * nothing is stored.
     */
    private static ThreePicsForDateController mController;
    private final SharedPreferencesUtil mSharedUtil;
    private final DownloadManager downloadManager;

    /**
     * Current ad, null until isAdsLoad reads it from preferences, and null again after closeAds
     * removes an ended one.
     */
    private Advertisement mAdvertisement;

    public static synchronized AdvertisementManager getInstance(Context ctx) {
        if (INSTANCE == null) {
            INSTANCE = new AdvertisementManager(ctx);
        }
        return INSTANCE;
    }

    /**
     * Synchronized on the class, like getInstance, so creating the instance and deciding to show
     * run under one lock. AdsActivity opens from the given screen only when isShowAds says so;
     * every other outcome of isShowAds triggers cleanup or a fetch instead.
     */
    public static synchronized void startAds(Context ctx, Activity actualScreen) {
        getInstance(ctx);
        if (INSTANCE.isShowAds()) {
            VLog.d(TAG, "Show Advertisement");
            final Intent intent = new Intent(actualScreen, AdsActivity.class);
            actualScreen.startActivity(intent);
        }
    }

    private AdvertisementManager(Context ctx) {
        VLog.d(TAG, "Create AdvertisementManager");
        mContext = ctx;
        mSharedUtil = SharedPreferencesUtil.getIntance(mContext);
        downloadManager = DownloadManager.getInstance();
        mController = ThreePicsForDateController.getInstance();
    }

    private boolean isShowAds() {
        boolean isShowAds = false;
        Date actualDate = new Date();

        // The ad is shown only when all of these hold: the start date has passed; an end date is
        // set and is either still ahead or zero days lie since the last show; no show yet or at
        // least frequency days since the last one; and a local zip path is recorded. With
        // frequency 3 and a last show two days ago the difference is 2, below 3, so the ad is
        // skipped and the else branch runs.
        if (isAdsLoad()
                && (mAdvertisement.getStartDate() != null && mAdvertisement.getStartDate().before(actualDate))
                && (mAdvertisement.getEndDate() != null
                && (mAdvertisement.getEndDate().after(actualDate) || DateUtil.getDaysDiference(mAdvertisement.getLastShowDate(), actualDate) == 0))
                && (mAdvertisement.getLastShowDate() == null || DateUtil.getDaysDiference(mAdvertisement.getLastShowDate(), actualDate) >= mAdvertisement.getFrequency())
                && !TextUtils.isEmpty(mAdvertisement.getLocalFilePath())) {
            isShowAds = true;
        } else {
            // An ad whose end date has passed is retired; any other miss, including no ad stored
            // at all, asks getAds for the file or for a new ad.
            if (isAdsLoad() && (mAdvertisement.getEndDate() != null && mAdvertisement.getEndDate().before(actualDate))) {
                closeAds();
            } else {
                // Get new Ads
                INSTANCE.getAds();
            }
        }

        return isShowAds;
    }

    /**
     * Either retires an ended ad or, for one still running, records now as its last show date and
     * saves the JSON, which restarts the frequency count used by isShowAds.
     */
    public void closeAds() {
        Date actualDate = new Date();
        if (isAdsLoad() && mAdvertisement.getEndDate().before(actualDate)) {
            VLog.d(TAG, "Remove Advertisement");

            VLog.d(TAG, "Delete directory: " + mContext.getExternalCacheDir() + "/" + mAdvertisement.getId());
            // Removes the directory getHtmlContent unpacks into, named after the ad id under the
            // external cache.
            FileUtil.deleteDictory(mContext.getExternalCacheDir() + "/" + mAdvertisement.getId());
            // An ad that ended before its zip was downloaded has no zip to delete.
            if (mAdvertisement.getLocalFilePath() != null) {
                FileUtil.deleteFile(new File(mAdvertisement.getLocalFilePath()));
            }
            // Clears both the stored JSON and the cached field, so the getAds call that follows
            // finds nothing loaded and asks the controller for the next ad.
            mSharedUtil.setAdsInfo(null);

            mAdvertisement = null;

            getAds();
        } else {
            VLog.d(TAG, "Update last show date in Advertisement");
            mAdvertisement.setLastShowDate(new Date());
            mSharedUtil.setAdsInfo(mAdvertisement.getJson());
        }
    }

    /**
     * A recorded path whose file is gone, or a loaded ad with no path yet, both queue a download;
     * a recorded path whose file exists does nothing; with no ad stored the controller is asked
     * instead.
     */
    public void getAds() {
        if (isAdsLoad() && !TextUtils.isEmpty(mAdvertisement.getLocalFilePath())) {
            File ads = new File(mAdvertisement.getLocalFilePath());
            if (!ads.exists()) {
                downloadAds();
            }
        } else if (isAdsLoad()) {
            downloadAds();
        } else {
            mController.getNextAds();
        }
    }

    /**
     * Returns null when no ad is loaded, no zip path is recorded or unpacking fails.
     */
    public String getHtmlContent() {
        String htmlContent = null;
        if (isAdsLoad() && !TextUtils.isEmpty(mAdvertisement.getLocalFilePath())) {
            File ads = null;
            boolean isDecompress = false;

            ads = new File(mContext.getExternalCacheDir() + "/" + mAdvertisement.getId());

            if (!ads.exists()) {
                VLog.d(TAG, "Create Ads directory");
                ads.mkdirs();
            } else {
                // Check if directory already has files
                if (ads.listFiles().length > 0) {
                    // Reusing a non-empty directory skips unpacking the zip again on later shows.
                    VLog.d(TAG, "Loading Ads html from existing Ads directory");
                    htmlContent = loadHtmlFileFromDirectory(ads);
                    isDecompress = true;
                }
            }
            // Runs when the directory was just created or was found empty; a failed decompress
            // leaves htmlContent null.
            if (!isDecompress) {
                isDecompress = ZipUtil.decompress(new File(mAdvertisement.getLocalFilePath()), ads);
                if (isDecompress) {
                    VLog.d(TAG, "Loading Ads html from decompress Ads Zip file");
                    htmlContent = loadHtmlFileFromDirectory(ads);
                }
            }
        }
        return htmlContent;
    }

    /**
     * Matches on the whole absolute path and takes the first hit in listFiles order, without
     * searching subdirectories; no hit gives null.
     */
    private String loadHtmlFileFromDirectory(File ads) {
        String html = null;
        if (ads != null && ads.listFiles().length > 0) {
            for (File a : ads.listFiles()) {
                if (a.getAbsolutePath().contains(".html") || a.getAbsolutePath().contains(".htm")) {
                    html = getHtmlFromFile(a);
                    break;
                }
            }
        }
        return html;
    }


    /**
     * Joins lines with no separator, so the file's line breaks are dropped; an IOException is
     * printed and gives null, and the reader is closed whenever it was opened.
     */
    private String getHtmlFromFile(File htmlFile) {
        StringBuilder sb = new StringBuilder();
        String html = null;
        BufferedReader br = null;
        if (htmlFile != null) {
            try {
                br = new BufferedReader(new FileReader(htmlFile));
                String aux;
                while ((aux = br.readLine()) != null) {
                    sb.append(aux);
                }
                html = sb.toString();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return html;
    }

    /**
     * Returns the per-ad directory as a file URL string without checking that it exists or has
     * been unpacked; null when no ad or zip path is recorded.
     */
    public String getHtmlDiretory() {
        String html = null;
        if (isAdsLoad() && !TextUtils.isEmpty(mAdvertisement.getLocalFilePath())) {
            File ads = new File(mContext.getExternalCacheDir() + "/" + mAdvertisement.getId());
            try {
                html = ads.toURI().toURL().toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        return html;
    }

    /**
     * Queues the ad itself as the item list, so Advertisement must be an Iterable of Downloadable.
     * DownloadManager fills in the local path when none is set, and onDownloadDone, which also
     * runs after an error, saves the ad's JSON so that path is kept in preferences.
     */
    private void downloadAds() {
        if (mAdvertisement != null) {
            downloadManager.addDownloadable(mAdvertisement, new DownloadListener() {
                @Override
                public void onDownloadError(int error, Downloadable downloadable) {
                    Log.e(TAG, "Download Ads error.");
                }

                @Override
                public void onDownloadDone() {
                    VLog.d(TAG, "Download Ads done");
                    // Checked because closeAds can clear the field while the download runs on the
                    // worker thread.
                    if (mAdvertisement != null) {
                        mSharedUtil.setAdsInfo(mAdvertisement.getJson());
                    }
                }

                @Override
                public void onDownloadComplete(Downloadable downloadable) {
                    VLog.d(TAG, "Download Ads Complete, local path: " + downloadable.getLocalFilePath());
                }

                @Override
                public boolean getDownloadResult() {
                    return false;
                }
            });
        }
    }

    /**
     * Loads lazily: the first call that finds the field null parses the stored JSON and caches it;
     * returns false only when neither memory nor preferences hold an ad.
     */
    private boolean isAdsLoad() {
        if (mAdvertisement == null) {
            String newAds = mSharedUtil.getAdsInfo();
            if (newAds != null) {
                VLog.d(TAG, "Load Advertisement");
                mAdvertisement = new Advertisement(newAds);
            } else {
                return false;
            }
        }
        return true;
    }
}
