/*
 * Turns a bitmap into a new ARGB_8888 copy of the same size whose corners, outside a rounded
 * rectangle of the given radius, are transparent; the source bitmap is left as it is.
 */
package com.cyneno.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * ClassName ImageUtil     
 * Description 图片处理
 */
public class ImageUtil {

	/**
	 * @FunctionName getRoundedCornerBitmap     
	 * @Description 把图片切成圆角，null 进 null 出         
	 * @param bitmap 原图
	 * @param roundPx 圆角半径(像素)
	 * @return 新的圆角图片
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, width, height);
		// 先画圆角矩形，再只在其范围内(SRC_IN)画原图
		canvas.drawARGB(0, 0, 0, 0);
		// The anti-aliased paint smooths the curved edge, and the same radius is used on both
		// axes.
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The same rectangle is used for source and destination, so the image is drawn unscaled.
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
