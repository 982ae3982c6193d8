/*
 * Shows a fake incoming-call screen for the contact, theme and call type passed in the fragment
 * arguments. It inflates the requested layout, or a default one if that fails, then starts a
 * looping ringtone, a 45-second auto-end timer and an interstitial ad load. Accept stops the
 * ringing and opens the voice or video on-call activity with the same contact and theme, then
 * finishes. Decline or timer expiry stops the ringing and hands off to displayInterstitial, which
 * either shows the ad (the activity finishes when it closes) or finishes at once. The timer and
 * media player are shared by the click handler, the timer thread and onDestroy, which all tear
 * them down.
 */
package net.elnovik.faketime.incoming;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Timer;
import java.util.TimerTask;

import net.elnovik.faketime.AnalyticsTrackers;
import net.elnovik.faketime.MainApplication;
import net.elnovik.faketime.R;
import net.elnovik.faketime.dao.AppTheme;
import net.elnovik.faketime.dao.Contact;
import net.elnovik.faketime.oncall.OnCallScreenActivity;
import net.elnovik.faketime.oncall.VideoOnCallScreenActivity;
import net.elnovik.faketime.persist.DataStore;
import net.elnovik.faketime.util.ContactUtil;
import net.elnovik.faketime.util.WeChatViewUtil;

/**
 * Fragment display incoming call
 */
public class IncomingCallScreenFragment extends Fragment implements View.OnClickListener {

    /**
     * when auto stop ringtone
     */
    final static int TIMER_ENDCALL = 45000;

    /**
     * Declared as a View but cast to ImageView in onResume when the contact uses the WeChat theme.
     */
    protected View viewWeChatBackground;
    protected ImageView imageViewProfile;
    protected TextView textViewName;
    protected TextView textViewNumber;
    private InterstitialAd interstitial;
    /**
     * handle when end call after:
     */
    protected Timer endCallTimer;
    /**
     * May be null, in which case the system default ringtone is used.
     */
    protected AppTheme appTheme;
    /**
     * Set only for the strings "voice" and "video"; a missing argument counts as voice.
     */
    protected DataStore.FakeCallType callType;
    protected Contact contact;
    /**
     * Set by the ringtone initialisers and reset to null by stopRingtone.
     */
    protected MediaPlayer mMediaPlayer;
    /**
     * Set true when the ad fails to load and false once it loads.
     */
    boolean adsLoadFailed;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // The arguments must be present, since the contact and theme are read from them without a
        // null check.
        final Bundle argument = getArguments();
        contact = (Contact) argument.getSerializable(Contact.class.getName());
        appTheme = (AppTheme) argument.getSerializable(AppTheme.class.getName());
        switch (argument.getString("FakeCallType", DataStore.FakeCallType.voice.toString())) {
            case "voice":
                callType = DataStore.FakeCallType.voice;
                break;
            case "video":
                callType = DataStore.FakeCallType.video;
                break;
        }

        // The caller may choose a layout resource; without one the white circular-profile layout
        // is used.
        int layout = argument.getInt("layout", R.layout.fragment_incomingcall_screen_circirprofile_white);
        View view = null;
        try {
            view = inflater.inflate(layout, container, false);
        } catch (Exception e) {
            Log.e("FAKETIME", e.getMessage(), e);
        }
        // Falls back to the default layout if inflation threw or the chosen layout has no decline
        // view, so the accept and decline lookups below find their views.
        if (view == null || view.findViewById(R.id.incomingDecline) == null) {
            view = inflater.inflate(R.layout.fragment_incomingcall_screen_circirprofile_white, container, false);
        }

        viewWeChatBackground = view.findViewById(R.id.viewWechatBackground);
        imageViewProfile = (ImageView) view.findViewById(R.id.imageViewProfile);
        textViewName = (TextView) view.findViewById(R.id.textViewCallerName);
        textViewNumber = (TextView) view.findViewById(R.id.textViewPhoneNumber);

        // Both buttons share this fragment as listener; onClick tells them apart by view id.
        final View viewDecline = view.findViewById(R.id.incomingDecline);
        viewDecline.setOnClickListener(this);
        final View viewAccept = view.findViewById(R.id.incomingAccept);
        viewAccept.setOnClickListener(this);

        // Ringing starts before the timer, so the 45 seconds count from when the sound begins.
        initRingtoneForApp(appTheme);
        initRingtoneTimer();
        interstitial = new InterstitialAd(getActivity());
        interstitial.setAdUnitId(getString(R.string.ads_unit_ID));
        adsLoadFailed = false;
        // load ads, registering the test device
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(getResources().getString(R.string.ads_test_device_id)).build();
        // Loading starts now so the ad has the whole ringing time to arrive before decline or
        // timeout asks for it.
        interstitial.loadAd(adRequest);
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                adsLoadFailed = true;
                String error = "";
                // Maps the known error codes to names for the log; any other code is logged with
                // an empty name.
                switch (errorCode) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        error = "ERROR_CODE_INTERNAL_ERROR";
                        break;
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        error = "ERROR_CODE_INVALID_REQUEST";
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        error = "ERROR_CODE_NETWORK_ERROR";
                        break;
                    case AdRequest.ERROR_CODE_NO_FILL:
                        error = "ERROR_CODE_NO_FILL";
                        break;
                }
                Log.i("FAKETIME", "onAdFailed " + errorCode + ":" + error);
            }

            @Override
            public void onAdClosed() {
                Log.i("FAKETIME", "onAdClosed");
                try {
                    // Closing the ad ends the incoming screen after a decline or timeout. The
                    // exception is ignored, for example if the fragment no longer has an activity.
                    getActivity().finish();
                } catch (Exception e) {
                }
            }

            @Override
            public void onAdLoaded() {
                adsLoadFailed = false;
                Log.i("FAKETIME", "onAdLoaded");
            }

            @Override
            public void onAdLeftApplication() {
                Log.i("FAKETIME", "onAdLeftApplication");
            }

            @Override
            public void onAdOpened() {
                Log.i("FAKETIME", "onAdOpened");
            }
        });
        return view;
    }

    /**
     * On click accept or decline
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.incomingAccept:
                try {
                    // Cancelling first keeps the timer from firing after the user answers; a
                    // failure here is logged and the call still proceeds.
                    endCallTimer.cancel();
                    stopRingtone();
                } catch (Exception e) {
                    Log.e("FAKETIME", e.getMessage(), e);
                }

                // Voice calls open OnCallScreenActivity and any other type opens
                // VideoOnCallScreenActivity; the contact and theme are passed under the same keys
                // this fragment reads.
                final Intent intent = new Intent(getActivity(), callType.equals(DataStore.FakeCallType.voice) ? OnCallScreenActivity.class : VideoOnCallScreenActivity.class);
                intent.putExtra(Contact.class.getName(), contact);
                intent.putExtra(AppTheme.class.getName(), appTheme);
                startActivity(intent);
                AnalyticsTrackers.sendEventAnalytic(R.string.analytic_screen_incoming_call, R.string.analytic_category_incoming_call_response, R.string.analytic_evt_incall_response_accept);
                getActivity().finish();

                break;
            case R.id.incomingDecline:
                try {
                    endCallTimer.cancel();
                    stopRingtone();
                } catch (Exception e) {
                    Log.e("FAKETIME", e.getMessage(), e);
                }

                AnalyticsTrackers.sendEventAnalytic(R.string.analytic_screen_incoming_call, R.string.analytic_category_incoming_call_response, R.string.analytic_evt_incall_response_reject);

                // Declining does not finish directly; displayInterstitial either finishes now or
                // leaves it to the ad listener's onAdClosed.
                displayInterstitial();
                break;
        }
    }

    /**
     * Timer raise to auto end incomming call
     */
    protected void initRingtoneTimer() {
        // java.util.Timer runs its task on a background thread, so UI and media work are posted to
        // the main thread through the profile view.
        endCallTimer = new Timer();
        endCallTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // stop ringtone
                imageViewProfile.post(new Runnable() {
                    @Override
                    public void run() {
                        stopRingtone();
                    }
                });

                // finish activity:
                Activity act = getActivity();
                if (act != null) {
                    imageViewProfile.post(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may have left its activity since the check above.
                            if (getActivity() != null) {
                                displayInterstitial();
                            }
                        }
                    });
                }
                // Runs on the timer thread even if the activity is already gone.
                AnalyticsTrackers.sendEventAnalytic(R.string.analytic_screen_incoming_call, R.string.analytic_category_incoming_call_response, R.string.analytic_evt_incall_response_autostop);
            }
        }, TIMER_ENDCALL);
    }

    /**
     * This method using for all app except Android theme
     */
    protected void initRingtoneForApp(AppTheme appTheme) {
        // A null theme or the Android theme plays the system ringtone; any other theme loops its
        // own audio resource. Any failure, such as MediaPlayer.create returning null, falls back
        // to the system ringtone.
        try {
            if (appTheme == null) {
                playDefaultRingtone();
            } else if (!appTheme.title.equals(getString(R.string.app_theme_android))) {
                mMediaPlayer = MediaPlayer.create(getActivity(), appTheme.srcAudio);
                mMediaPlayer.setLooping(true); // Set looping
                mMediaPlayer.start();
            } else {
                playDefaultRingtone();
            }
        } catch (Exception e) {
            Log.e("FAKETIME", e.getMessage(), e);
            playDefaultRingtone();
        }
    }

    /**
     * Safe to call more than once: after the first call the player is null, so the later calls
     * from onDestroy or the timer do nothing.
     */
    void stopRingtone() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
        }
        mMediaPlayer = null;
    }

    /**
     * This method get default ringtone
     */
    private void playDefaultRingtone() {
        try {
            // Plays the device's default ringtone on the ring stream, and only when ring volume is
            // above zero. Otherwise the player stays unprepared and silent until stopRingtone
            // releases it. All errors are ignored, leaving the screen without sound.
            final Uri uriSystemRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(getActivity(), uriSystemRingtone);
            final AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

            if ((audioManager.getStreamVolume(AudioManager.STREAM_RING)) != 0) {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                mMediaPlayer.setLooping(true); // Set looping
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Leaving the screen without accept or decline (the activity destroyed) stops the ringing and
     * its timer, as accept and decline do.
     */
    @Override
    public void onDestroy() {
        // Cancelling an already-cancelled Timer has no effect, so this is harmless after accept,
        // decline or timeout.
        endCallTimer.cancel();
        stopRingtone();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fills the views on each resume instead of in onCreateView.
        textViewName.setText(contact.getName());
        textViewNumber.setText(contact.getNumber());
        ContactUtil.setPhotoCalling(getActivity(), imageViewProfile, contact);
        // The WeChat theme also restyles the profile image and background.
        if (getString(R.string.app_theme_wechat).equals(contact.getThemeApp())) {
            WeChatViewUtil.updateImageViews(getActivity(), imageViewProfile, (ImageView) viewWeChatBackground, contact);
        }
    }

    /**
     * Show ads
     */
    public void displayInterstitial() {
        // The ad is shown only if it has loaded and the application allows it; every other path
        // finishes the activity right away.
        if (interstitial != null && interstitial.isLoaded()) {
            // count:
            ((MainApplication) getActivity().getApplicationContext()).addAdsRequestBy1();
            if (((MainApplication) getActivity().getApplicationContext()).shouldDisplayAds()) {
                interstitial.show();
                AnalyticsTrackers.sendEventAnalytic(R.string.analytic_screen_incoming_call, R.string.analytic_category_request_ads, R.string.analytic_evt_req_ads_full);
                Log.d("FAKETIME", "request ads");
            } else {
                getActivity().finish();
            }
        } else {
            getActivity().finish();
        }
    }
}
