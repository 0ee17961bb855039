/*
 * Wraps one AdMob interstitial that loads on request and shows itself as soon as loading finishes.
 * newInstance keeps a single shared instance in a static field until removeInstance clears it. The
 * instance is its own ad listener, so its callbacks set the isShow and isClick flags that showAd
 * checks before it asks for another load.
 */
package biz.zalveto.cocbmap.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialAdCustom extends AdListener {

    private static InterstitialAdCustom interstitialAd;
    private InterstitialAd ad;
    private Context context;
    private boolean isClick = false;
    private boolean isShow;
    private String key = "YOUR_AD_UNIT_ID";

    public InterstitialAdCustom(Context context) {
        ad = new InterstitialAd(context);
        ad.setAdUnitId(key);
        ad.setAdListener(this);
        this.context = context;
        Log.d("Ads", "InterstitialAdCustom(Context context)");
    }

    /**
     * On later calls the context argument is ignored and the first caller's context stays held
     * until removeInstance.
     */
    public static InterstitialAdCustom newInstance(Context context) {
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAdCustom(context);
        }
        return interstitialAd;
    }

    public static void removeInstance() {
        interstitialAd = null;
    }

    public void showAd() {
        // Skip loading once the user has clicked an ad or while one is showing
        if (!isClick && !isShow) {
            AdRequest adRequest = new AdRequest.Builder().build();
            ad.loadAd(adRequest);
        }
    }

    @Override
    public void onAdLoaded() {
        if (ad.isLoaded()) {
            ad.show();
            // Stays true until onAdClosed, so showAd makes no new request while this ad is on
            // screen.
            isShow = true;
        }
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
    }

    @Override
    public void onAdOpened() {
    }

    @Override
    public void onAdClosed() {
        isShow = false;
    }

    @Override
    public void onAdLeftApplication() {
        // Never reset on this instance, so after one click-through showAd never loads again until
        // removeInstance and a fresh newInstance.
        isClick = true;
    }

}
