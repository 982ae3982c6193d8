/*
 * Voice-call version of the call screen: inflates the theme's voice-call layout, and on each
 * resume shows the contact's name and calling photo. For contacts on the WeChat theme, it restyles
 * the photo and background through WeChatViewUtil.
 */
package net.elnovik.faketime.oncall;

import android.widget.ImageView;
import android.widget.TextView;

import net.elnovik.faketime.R;
import net.elnovik.faketime.util.ContactUtil;
import net.elnovik.faketime.util.WeChatViewUtil;

public class OnCallScreenActivity extends OnCallFragmentActivity {

    /**
     * Hides the base-class field of the same name; both are looked up by the same view id, so they
     * refer to the same view.
     */
    protected TextView textViewCallerName;

    protected ImageView imageViewPhoto;

    @Override
    void setContentView() {
        setContentView(appTheme.srcLayoutOnVoiceCall);

        textViewCallerName = (TextView) findViewById(R.id.textViewCallerName);
        imageViewPhoto = (ImageView) findViewById(R.id.imageViewProfile);
        viewWeChatBackground = findViewById(R.id.viewWechatBackground);
    }

    @Override
    protected void onResume() {
        super.onResume();

        textViewCallerName.setText(contact.getName());
        ContactUtil.setPhotoCalling(this, imageViewPhoto, contact);

        // Handle displaying on WeChat theme
        if (getString(R.string.app_theme_wechat).equals(contact.getThemeApp())) {
            // The cast requires the WeChat background view in this layout to be an ImageView.
            WeChatViewUtil.updateImageViews(this, imageViewPhoto, (ImageView) viewWeChatBackground, contact);
        }
    }
}
