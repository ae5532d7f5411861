/*
 * Shows an HTML advertisement held by the AdvertisementManager singleton in a full-screen WebView.
 * The layout stays hidden until the page reports full progress, then slides in. The close button
 * and Back run a close animation whose start tells the manager the ad is closed and whose end
 * finishes the activity. With no HTML content the manager is told at once and the screen finishes
 * without showing anything.
 */
package br.com.draroren.pics4date.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;

import br.com.draroren.pics4date.R;
import br.com.draroren.pics4date.manager.AdvertisementManager;

import com.draroren.corelibrary.util.VLog;

@SuppressLint("SetJavaScriptEnabled")
public class AdsActivity  extends Activity implements View.OnClickListener {

    private static final String TAG = "AdsActivity" ;

    private Animation mAdsCloseAnimation, mAdsOpenAnimation;
    /**
     * Shared with the close animation listener, which calls closeAds on it.
     */
    private AdvertisementManager mAdsManager;
    private ImageButton mCloseBtn;
    private ViewGroup mLayout;
    private WebView mWebView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads);
        mAdsManager = AdvertisementManager.getInstance(getApplicationContext());

        String htmlContent = mAdsManager.getHtmlContent();
        mCloseBtn = (ImageButton) findViewById(R.id.ads_close);
        mWebView = (WebView) findViewById(R.id.ads_webview);
        mLayout = (ViewGroup) findViewById(R.id.ads_layout);
        // Hidden until the WebView reports progress 100, so the user never sees a half-loaded
        // page.
        mLayout.setVisibility(View.GONE);

        mAdsOpenAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_ads_open);

        mAdsCloseAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_ads_close);
        mAdsCloseAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				// Runs at the start of the close animation, so the manager learns of the close
				// before finish() runs in onAnimationEnd.
				mAdsManager.closeAds();
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				finish();
			}
		});
        mCloseBtn.setOnClickListener(this);
        
        // The ad HTML may run scripts, which WebView blocks unless this is enabled.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only the final progress value of 100 reveals and animates the layout; lower
                // values only pass through to the base class.
                if(newProgress == 100 ){
                    VLog.d(TAG, "Finish load Ads html");
                    setTitle(R.string.app_name);
                    //animate in once the content is loaded
                    mLayout.setVisibility(View.VISIBLE);
                    mLayout.startAnimation(mAdsOpenAnimation);
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        if(!TextUtils.isEmpty(htmlContent)) {
            VLog.d(TAG,"Init load Ads html");
            // The manager's HTML directory is the base URL, so relative paths inside the ad
            // resolve against that directory.
            mWebView.loadDataWithBaseURL(mAdsManager.getHtmlDiretory(),htmlContent, "text/html", "UTF-8", null);
        } else {
            // With no content there is nothing to animate, so the manager is told the ad closed
            // and the screen ends at once.
            mAdsManager.closeAds();
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ads_close:
                // finish() is not called here; it runs from the animation listener once the
                // slide-out ends.
                mLayout.startAnimation(mAdsCloseAnimation);
                break;
        }
    }
    
    @Override
    public void onBackPressed() {
    	// Back plays the same close animation as the close button, and finish() runs in
    	// onAnimationEnd. A layout still hidden while the page loads draws no animation, so the
    	// screen finishes at once.
    	if (mLayout.getVisibility() != View.VISIBLE) {
    		finish();
    	} else {
    		mLayout.startAnimation(mAdsCloseAnimation);
    	}
    }
}
