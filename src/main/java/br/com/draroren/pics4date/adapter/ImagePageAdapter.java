/*
 * Feeds a ViewPager with one page per Picture. Blocked pictures show a fixed layout, and every
 * other picture shows an ImageView filled asynchronously by Universal Image Loader, with a spinner
 * visible while loading. setImageList() replaces the pictures and notifies the pager. Because
 * getItemPosition() returns POSITION_NONE, every page is rebuilt on each change. A click listener
 * set through setOnClickListener() is attached only to image pages created after it is set.
 */
package br.com.draroren.pics4date.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import br.com.draroren.pics4date.R;
import br.com.draroren.pics4date.model.Picture;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class ImagePageAdapter extends PagerAdapter {

    private final LayoutInflater mInflater;
    private final List<Picture> mList;
    /**
     * Built once in the constructor and shared by every page. It shows the placeholder for a
     * missing URL or a failed load, caches decoded bitmaps in memory and downsamples by powers of
     * two using ARGB_8888.
     */
    private final DisplayImageOptions mOptions;
    private View.OnClickListener mListener;

    public ImagePageAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mList = new ArrayList<>();
        mOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.placeholder)
                .showImageOnFail(R.drawable.placeholder).cacheInMemory().imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.ARGB_8888).build();
    }

    /**
     * Both branches clear the list, so a null or empty argument simply leaves the pager with zero
     * pages.
     */
    public void setImageList(List<Picture> list) {
        if (list != null && !list.isEmpty()) {
            mList.clear();
            mList.addAll(list);
        } else {
            mList.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * A null listener is ignored, so once a listener is set it cannot be removed through this
     * method.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        if (listener != null) {
            mListener = listener;
        }
    }

    @Override
    public int getCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public Object instantiateItem(View collection, int position) {
        View view = null;
        // A null entry adds nothing to the pager and returns null as the page key.
        final Picture pic = mList.get(position);
        if (pic != null) {
            // Blocked pictures never reach the image loader, so their URL is not requested.
            if (pic.isBlocked()) {
                view = mInflater.inflate(R.layout.fragment_photo_blocked, null);
            } else {
                view = mInflater.inflate(R.layout.image_item, null);
                final ImageView image = (ImageView) view.findViewById(R.id.image_item);
                // Pages that already exist keep whatever listener, or none, they had when they
                // were instantiated.
                if (mListener != null) {
                    image.setOnClickListener(mListener);
                }
                final ProgressBar progress = (ProgressBar) view.findViewById(R.id.image_item_progress);
                // Each callback captures this page's own progress bar. It is shown when loading
                // starts and hidden on failure, completion or cancellation, so the spinner
                // disappears whatever the outcome.
                ImageLoader.getInstance().displayImage(pic.getUrl().toString(), image, mOptions, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        progress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        progress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        progress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        progress.setVisibility(View.GONE);
                    }
                });
            }
            ((ViewPager) collection).addView(view);
        }
        return view;
    }

    /**
     * POSITION_NONE tells the pager that every existing page is stale. On notifyDataSetChanged()
     * all pages are destroyed and recreated from the new list, which costs a reload per visible
     * page.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * The object received here is the inflated page view returned by instantiateItem(), so it can
     * be removed directly.
     */
    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    /**
     * Page key and page view are the same object, so identity comparison is enough.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((View) object);
    }

}
