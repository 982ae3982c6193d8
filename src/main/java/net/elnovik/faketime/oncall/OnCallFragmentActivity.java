/*
 * Base screen for a simulated call in progress. onCreate reads the theme and contact from the
 * launching intent, lets the subclass inflate its layout through setContentView(), then wires the
 * end-call button, shows the caller name and starts a per-second call clock using TimeClockTask.
 * An interstitial ad starts loading at creation, and ending the call goes through
 * displayInterstitial(). That method either shows the ad, with onAdClosed finishing the activity,
 * or finishes at once. The window is flagged to appear over the lock screen, and back presses are
 * ignored. The clock timer is cancelled in onDestroy.
 */
package net.elnovik.faketime.oncall;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Timer;

import net.elnovik.faketime.AnalyticsTrackers;
import net.elnovik.faketime.MainApplication;
import net.elnovik.faketime.R;
import net.elnovik.faketime.dao.AppTheme;
import net.elnovik.faketime.dao.Contact;

/**
 * Abstract class override by OnCallScreenActivity and VideoOnCallScreenActivity
 */
public abstract class OnCallFragmentActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Drives the call-duration text; created in onCreate only when the layout has a clock view,
     * and cancelled and cleared in onDestroy.
     */
    private Timer timerClock;

    protected TextView textViewTimeClock;
    protected TextView textViewCallerName;
    /**
     * Not assigned in this class; subclasses fill it from their own layout, as
     * OnCallScreenActivity does.
     */
    protected View viewWeChatBackground;

    /**
     * Must be present in the launching intent, because onCreate calls getName() on it whenever the
     * layout has a caller-name view.
     */
    protected Contact contact;
    protected InterstitialAd interstitial;
    
    /**
     * Follows the latest load outcome reported by the ad listener: true after a load error, false
     * after creation or a successful load.
     */
    protected boolean adsLoadFailed;
    protected AppTheme appTheme;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras are keyed by the fully qualified class name, so the launcher must use the
        // same keys; they are read before setContentView() because subclasses pick their layout
        // from appTheme.
        appTheme = (AppTheme) getIntent().getSerializableExtra(AppTheme.class.getName());
        contact = (Contact) getIntent().getSerializableExtra(Contact.class.getName());

        // Subclass hook that inflates the layout; every findViewById call below depends on it
        // having run first.
        setContentView();

        findViewById(R.id.imageViewEndCall).setOnClickListener(this);
        textViewTimeClock = (TextView) findViewById(R.id.textViewTimeClock);
        textViewCallerName = (TextView) findViewById(R.id.textViewCallerName);
        // The null check lets layouts without a caller-name view skip this step.
        if(textViewCallerName!=null) {
            textViewCallerName.setText(contact.getName());
        }

        if (textViewTimeClock != null) {
            if (timerClock == null) {
                timerClock = new Timer();
            } else {
                timerClock.cancel();
            }
            // Delay 0 and period 1000 ms: the first tick runs right away and each later tick adds
            // one second to the shown duration.
            timerClock.schedule(new TimeClockTask(textViewTimeClock), 0, 1000L);
        }

        //init ads
        initAds();
        AnalyticsTrackers.sendScreenAnalytic(getString(R.string.analytic_screen_oncall));
        // Lets the call screen show over the lock screen, dismiss the keyguard and switch the
        // display on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    /**
     * Runs inside onCreate after appTheme and contact are set; implementations must call
     * setContentView(int) with their layout and may look up their own views.
     */
    abstract void setContentView();

    @Override
    public void onClick(View v) {
        // Only the end-call button gets this listener here; the camera and mic cases run only if
        // this listener is set on those views.
        switch (v.getId()) {
            case R.id.imageViewEndCall:
                // Ending the call goes through the ad gate, which either shows the interstitial or
                // finishes the activity.
                displayInterstitial();
                AnalyticsTrackers.sendEventAnalytic(R.string.analytic_screen_oncall
                        , R.string.analytic_category_oncall_action
                        , R.string.analytic_evt_oncall_action_endcall);
                break;
            case R.id.imageViewCamera:
                try {
                    Toast.makeText(getApplicationContext(), "Coming soon", Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), "Save failed " + ex.getMessage(), Toast.LENGTH_LONG).show();
                    Log.e("FAKETIME", "Sav failed!", ex);
                }
                break;
            case R.id.imageViewMic:
                Toast.makeText(getApplicationContext(), "Coming soon", Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Empty on purpose, so the back key does not close the call screen.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Creates a fresh interstitial on the application context and starts loading it. The listener
     * records load success or failure in adsLoadFailed, and its onAdClosed finishes the activity,
     * which is how the screen closes after an ad has been shown.
     */
    void initAds() {
        interstitial = new InterstitialAd(getApplicationContext());
        interstitial.setAdUnitId(getString(R.string.ads_unit_ID));
        adsLoadFailed = false;

        // Marks the configured device id as a test device for this request.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(getResources().getString(R.string.ads_test_device_id)).build();
        interstitial.loadAd(adRequest);
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                adsLoadFailed = true;
                // The reason is used only in the log line; unrecognised codes are logged with an
                // empty reason.
                String reason = "";

                switch (errorCode) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        reason = "ERROR_CODE_INTERNAL_ERROR";
                        break;
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        reason = "ERROR_CODE_INVALID_REQUEST";
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        reason = "ERROR_CODE_NETWORK_ERROR";
                        break;
                    case AdRequest.ERROR_CODE_NO_FILL:
                        reason = "ERROR_CODE_NO_FILL";
                        break;
                    default:
                        reason = "";
                        break;
                }
                Log.i("FAKETIME", "onAdFailed " + errorCode + ":" + reason);
            }

            @Override
            public void onAdClosed() {
                Log.i("FAKETIME", "onAdClosed");
                // Closing a shown ad is what ends the call screen on the ad path of
                // displayInterstitial.
                finish();
            }

            @Override
            public void onAdLeftApplication() {
                Log.i("FAKETIME", "onAdLeftApplication");
            }

            @Override
            public void onAdLoaded() {
                adsLoadFailed = false;
                Log.i("FAKETIME", "onAdLoaded");
            }

            @Override
            public void onAdOpened() {
                Log.i("FAKETIME", "onAdOpened");
            }
        });
    }

    /**
     * Finishes at once unless an ad has finished loading. When one has, the app-wide ad counter in
     * MainApplication is incremented first, and shouldDisplayAds() then chooses between showing
     * the ad and finishing. Calls made while no ad is loaded therefore do not add to the counter.
     */
    public void displayInterstitial() {
        if (interstitial != null && interstitial.isLoaded()) {
            ((MainApplication) getApplicationContext()).addAdsRequestBy1();
            if (((MainApplication) getApplicationContext()).shouldDisplayAds()) {
                // The activity is not finished here; onAdClosed finishes it once the ad is
                // dismissed.
                interstitial.show();
                AnalyticsTrackers.sendEventAnalytic(R.string.analytic_screen_oncall
                        , R.string.analytic_category_request_ads
                        , R.string.analytic_evt_req_ads_full);
                Log.d("FAKETIME", "request ads");
            } else {
                this.finish();
            }
        } else {
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops further clock ticks from posting text updates after the activity is destroyed.
        if (timerClock != null) {
            timerClock.cancel();
        }
        timerClock = null;
        super.onDestroy();
    }
}
