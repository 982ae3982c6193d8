/*
 * Shows a three-page onboarding pager once, then hands off to the main screen. On create it checks
 * a persisted flag; if the flag is set it forwards straight to MainActivity and finishes,
 * otherwise it inflates the pager layout and wires up the adapter, the circle indicator, the page
 * listener and two click targets. Selecting the last page swaps the indicator container for a done
 * container that slides in with an animation. Tapping the get-started button or the close view
 * stores the flag and forwards to the main screen. The adapter's count of three must stay in step
 * with the positions handled in onPageSelected.
 */
package net.elnovik.faketime.walkthrough;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import net.elnovik.faketime.MainActivity;
import net.elnovik.faketime.R;
import net.elnovik.faketime.persist.DataStore;
import net.elnovik.views.CircleIndicator;

public class WalkthroughActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    ViewPager viewPager;
    WalkThroughPagerAdapter walkThroughPagerAdapter;
    CircleIndicator circleIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {

            if (DataStore.isWalkthroughDisplayed(getApplicationContext())) {
                //Start app
                startActivity(new Intent(this, MainActivity.class));
                // Finishing removes this activity from the back stack, so pressing back in the
                // main screen does not return to an empty walkthrough.
                finish();

            } else {
                setContentView(R.layout.activity_walkthrough);

                //Init
                walkThroughPagerAdapter = new WalkThroughPagerAdapter(getSupportFragmentManager());
                viewPager = (ViewPager) findViewById(R.id.viewPagerWalkthrough);
                viewPager.setAdapter(walkThroughPagerAdapter);
                circleIndicator = (CircleIndicator) findViewById(R.id.indicator);
                circleIndicator.setViewPager(viewPager);
                viewPager.addOnPageChangeListener(this);
                findViewById(R.id.buttonGetStarted).setOnClickListener(this);
                findViewById(R.id.viewClose).setOnClickListener(this);

            }

        } catch (Exception ex) {
            // Any failure during setup is only logged, and the activity stays open, possibly
            // without its content.
            Log.e("FAKETIME:Main", ex.getMessage(), ex);
        }
    }

    @Override
    public void onClick(View view) {
        // Both ids take the same exit path; no other view registers this listener.
        if (view.getId() == R.id.buttonGetStarted | view.getId() == R.id.viewClose) {
            // The flag is written before the main screen starts, so the next launch takes the
            // early-forward branch in onCreate.
            DataStore.setWalkthroughDisplayed(this, true);
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Positions 0 and 1 show the dot indicator; position 2, the last page, hides it and shows
        // the done container instead. Any other position leaves visibility unchanged.
        switch (position) {
            case 0:
            case 1:
                findViewById(R.id.containerCircular).setVisibility(View.VISIBLE);
                findViewById(R.id.containerDone).setVisibility(View.GONE);
                break;

            case 2:
                findViewById(R.id.containerCircular).setVisibility(View.GONE);
                final View getStartedView = findViewById(R.id.containerDone);
                getStartedView.setVisibility(View.VISIBLE);
                // The slide-in replays each time page 2 is selected again, for example after
                // swiping back to page 1 and then forward.
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_up_in);
                getStartedView.startAnimation(animation);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    class WalkThroughPagerAdapter extends FragmentPagerAdapter {
        public WalkThroughPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // This must match the cases in getItem; a larger count would make getItem return null
            // for the extra positions.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when the fragment manager does not already hold
            // a fragment for the position.
            Fragment fragment = null;
            switch (position) {

                case 0:
                    fragment = Fragment.instantiate(getApplicationContext(), UseCaseGuideFragment.class.getName());
                    break;

                case 1:
                    fragment = Fragment.instantiate(getApplicationContext(), ThemePackFragment.class.getName());
                    break;

                case 2:
                    fragment = Fragment.instantiate(getApplicationContext(), DemoSchedulerFragment.class.getName());
                    break;
            }

            return fragment;
        }

    }

}
