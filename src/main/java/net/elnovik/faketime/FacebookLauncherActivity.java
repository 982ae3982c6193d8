/*
 * Empty FragmentActivity subclass that adds no behaviour of its own.
 */
package net.elnovik.faketime;

import android.support.v4.app.FragmentActivity;

public class FacebookLauncherActivity extends FragmentActivity {
}
