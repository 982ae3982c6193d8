/*
 * A dialog in the transparent progress theme that hosts a caller-supplied layout. The constructor
 * centres the window horizontally, clears the title and disables cancelling. It then inflates the
 * given layout and adds it at full width and wrap-content height.
 */
package net.elnovik.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import net.elnovik.faketime.R;

public class TransparentDialog extends Dialog {

    protected Context context;

    public TransparentDialog(Context context, int contentLayoutId) {
        super(context, R.style.TransparentProgressDialog);
        this.context = context;
        WindowManager.LayoutParams wlmp = getWindow().getAttributes();
        wlmp.gravity = Gravity.CENTER_HORIZONTAL;
        getWindow().setAttributes(wlmp);
        setTitle(null);
        // The back key and outside taps do not dismiss the dialog, so the caller must call dismiss
        // itself.
        setCancelable(false);
        setOnCancelListener(null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Because the layout is inflated with a null parent, its root layout attributes are
        // ignored, and the params passed to addContentView set the size instead.
        View view = LayoutInflater.from(context).inflate(contentLayoutId, null, false);
        addContentView(view, layoutParams);
    }
}
