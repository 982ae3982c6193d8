/*
 * Timer task that counts elapsed seconds and posts each update to the clock view, so the text is
 * set on the UI thread.
 */
package net.elnovik.faketime.oncall;

import android.widget.TextView;

import java.util.TimerTask;

import net.elnovik.util.TimeFormatUtil;

public class TimeClockTask extends TimerTask {

    TextView textViewTimeClock;
    int timeCount;

    TimeClockTask(TextView textViewTimeClock) {
        this.textViewTimeClock = textViewTimeClock;
        this.timeCount = 0;
    }

    @Override
    public void run() {
        textViewTimeClock.post(new Runnable() {
            @Override
            public void run() {
                // The pre-increment makes the first value shown 1, not 0.
                textViewTimeClock.setText(TimeFormatUtil.format(++timeCount));
            }
        });
    }
}
