/*
 * Checks that the walkthrough has three pages and shows its finish controls only on the last one,
 * that get started opens MainActivity and finishes, and that a later launch goes straight to
 * MainActivity.
 */
package net.elnovik.faketime.walkthrough;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import net.elnovik.faketime.MainActivity;
import net.elnovik.faketime.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The first-run walkthrough. */
@RunWith(RobolectricTestRunner.class)
public class WalkthroughActivityTest {

    @Test
    public void getStartedOnLastPageOpensMainAndIsRemembered() {
        WalkthroughActivity first = Robolectric.buildActivity(WalkthroughActivity.class).setup().get();
        ViewPager pager = first.findViewById(R.id.viewPagerWalkthrough);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.GONE, first.findViewById(R.id.containerDone).getVisibility());
        // Index 2 is the last of the three pages; false skips the scroll animation.
        pager.setCurrentItem(2, false);
        // Runs any work the page change posted to the main looper before the visibility checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, first.findViewById(R.id.containerDone).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.containerCircular).getVisibility());

        first.findViewById(R.id.buttonGetStarted).performClick();
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(first.isFinishing());

        // A second activity built in the same test sees the state the first left, so it forwards
        // to MainActivity and finishes.
        WalkthroughActivity again = Robolectric.buildActivity(WalkthroughActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
