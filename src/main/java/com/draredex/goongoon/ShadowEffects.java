/*
 * Builds shadowed copies of a bitmap in an outer or inner style. buildShadowBitmap fills a canvas
 * slightly larger than the source with a start colour and paints a diagonal gradient over it. It
 * then masks the result to the source's shape and draws a blurred dark copy of that shape behind
 * it, shifted up or down. The two public methods differ only in the flag they pass.
 */
package com.draredex.goongoon;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.TypedValue;

public class ShadowEffects {
	/**
	 * Returns a new ARGB bitmap with pad transparent pixels on every side and the original drawn
	 * unscaled in the middle; a 40x40 source with pad 2 gives 44x44.
	 */
	private static Bitmap padBitmap(Bitmap orignalBitmap, int pad) {
		Bitmap bitmap = Bitmap.createBitmap(
				orignalBitmap.getWidth() + 2 * pad,
				orignalBitmap.getHeight() + 2 * pad, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		
		canvas.drawBitmap(
				orignalBitmap,
				new Rect(0, 0, orignalBitmap.getWidth(), orignalBitmap
						.getHeight()),
				new Rect(pad, pad, orignalBitmap.getWidth() + pad,
						orignalBitmap.getHeight() + pad), paint);

		return bitmap;
	}

	private static Bitmap buildShadowBitmap(Resources res, Bitmap orignalBitmap, boolean isOuter) {
		
		float[] stopsA = new float[] {  0.0f, 0.62f, 0.64f, 1.0f };
		float[] stopsI = new float[] {  0.0f, 0.62f, 0.64f, 1.0f };
		int startColor = 0;
		float outerBitmapPlotPos = 0;
		// One density-independent pixel converted to screen pixels, so at density 2.0 padValue is
		// 2.0 and pad is 2; the int cast truncates, so 1.5 becomes 1.
		float padValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, res.getDisplayMetrics());
		int pad = (int) padValue;
		
		int[] colorsA = new int[] {	0xFFFFFFFF, 0x66FFFFFF, 0xFFFFFF, 0x60FFFFFF };
		int[] colorsI = new int[] {	0xBBFFFFFF, 0x38FFFFFF, 0x37FFFFFF, 0x1AFFFFFF };
			
		Bitmap paddedBitmap = null;
		
		// The outer style shifts the shadow down by 1.25 pads and blurs it more; the inner style
		// shifts it up by one pad.
		if(isOuter) {
			startColor =  0xFF278BF2;
			outerBitmapPlotPos = 1.25f * padValue;
		} 
		else {
			startColor =  0xFF555555;
			outerBitmapPlotPos = -padValue;
		}
		
		// This is the same size as padBitmap's result, so the mask lines up pixel for pixel.
		Bitmap bitmap = Bitmap.createBitmap(orignalBitmap.getWidth() + (pad * 2),
				orignalBitmap.getHeight() + (pad * 2), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(startColor);
		
		// The gradient runs from the top-left corner to a point a quarter of the width across and
		// the full height down, and is clamped beyond that; both styles use the same stops, and
		// only the colours differ.
		LinearGradient gradient = new LinearGradient(0, 0, orignalBitmap.getWidth()/4, orignalBitmap.getHeight(), 
				isOuter ? colorsA : colorsI, isOuter ? stopsA : stopsI, Shader.TileMode.CLAMP);
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setShader(gradient);
				
		canvas.drawRect(0, 0, orignalBitmap.getWidth(),
					orignalBitmap.getHeight(), paint);
		
		paddedBitmap = padBitmap(orignalBitmap, pad);
		
		// keep the gradient only where the padded source bitmap is opaque
		BitmapShader gradientShader = new BitmapShader(paddedBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		paint.setShader(gradientShader);
		canvas.drawRect(0, 0, paddedBitmap.getWidth(), paddedBitmap.getHeight(), paint);
		
		// The padded copy is no longer needed once it has been drawn; after recycle it must not be
		// used again.
		paddedBitmap.recycle();
		
		// extractAlpha copies only the alpha channel of the masked result, which gives the shape
		// used for the shadow.
		Bitmap extractAlpha = bitmap.extractAlpha();

		BlurMaskFilter filter = new BlurMaskFilter(
				isOuter ? 1.25f * padValue : padValue, BlurMaskFilter.Blur.OUTER);
		
		// DST_OVER draws beneath the existing pixels, so the blurred shape shows behind the image;
		// the OUTER blur keeps only the blur outside the shape's edge.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
		paint.setMaskFilter(filter);
		paint.setColor(0xFF202020);
		paint.setShader(null);

		// Drawn at x 0 and y outerBitmapPlotPos, which is 2.5 pixels down for the outer style when
		// padValue is 2.0.
		canvas.drawBitmap(extractAlpha, 0,
				outerBitmapPlotPos, paint);

		// The alpha copy is recycled once drawn; the returned bitmap belongs to the caller.
		extractAlpha.recycle();
		
		return bitmap;
	}

	public static Bitmap createShadow(Resources res, Bitmap originalBitmap) {
		return buildShadowBitmap(res, originalBitmap, true);
	}
	
	public static Bitmap createInnerShadow(Resources res, Bitmap originalBitmap) {
		return buildShadowBitmap(res, originalBitmap, false);
	}
}
