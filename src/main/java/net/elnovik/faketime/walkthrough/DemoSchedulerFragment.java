/*
 * Shows the third walkthrough page by filling the shared walkthrough page layout with the
 * scheduler title and text strings.
 */
package net.elnovik.faketime.walkthrough;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.elnovik.faketime.R;

/**
 * Walkthrough page 3: scheduling the call after a delay.
 */
public class DemoSchedulerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // false because the fragment manager attaches the returned view to container itself, and
        // attaching it here as well would add it twice.
        View view = inflater.inflate(R.layout.fragment_walkthrough_page, container, false);
        ((TextView) view.findViewById(R.id.textViewTitle)).setText(R.string.walkthrough_scheduler_title);
        ((TextView) view.findViewById(R.id.textViewText)).setText(R.string.walkthrough_scheduler_text);
        return view;
    }
}
