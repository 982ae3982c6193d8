/*
 * Draws the contact's photo as a 280x280 rounded-corner square for a profile view, and a blurred
 * copy of that square for a background view. The photo comes synchronously from
 * ContactUtil.getContactBitmap, so the work runs on the calling thread. When no bitmap is found,
 * both views are left as they were.
 */
package net.elnovik.faketime.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.ThumbnailUtils;
import android.widget.ImageView;

import net.elnovik.faketime.dao.Contact;
import net.elnovik.graphic.BitmapUtil;

public class WeChatViewUtil {
	/** update display resource */
	public static void updateImageViews(final Context context, final ImageView imgProfile, final ImageView imgBackground, Contact contact) {
		
		final int width = 280;
		final int height = 280;
		final int round = 10;
		Bitmap bitmap = ContactUtil.getContactBitmap(context, contact);
		
		if (bitmap != null) {
			// extractThumbnail centre-crops to 280x280. A 1000x750 bitmap is scaled to about
			// 373x280 and its middle cut out, so the shader fills the target without distortion.
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height);
			Bitmap bitmapRounded = Bitmap.createBitmap(width, height, bitmap.getConfig());
			Canvas canvas = new Canvas(bitmapRounded);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP,
					Shader.TileMode.CLAMP));
			paint.setFilterBitmap(true);
			paint.setDither(true);
			// Painting a rounded rectangle with the bitmap shader clips the photo to corners with
			// a 10 pixel radius.
			canvas.drawRoundRect(new RectF(0, 0, width, height), round, round, paint);
			imgProfile.setImageBitmap(bitmapRounded);
			// The blur is applied to the rounded copy, so the background gets the same cropped
			// square.
			imgBackground.setImageBitmap(BitmapUtil
							.getFastblurBitmap(bitmapRounded,
									1f, 4));
		}
	}
}
