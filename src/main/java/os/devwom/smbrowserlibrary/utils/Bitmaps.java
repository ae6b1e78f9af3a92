/*
 * Produces icon bitmaps for the browser from resources or files. Sizes are given in dp and scaled
 * by the browser zoom, then squared by centering the image in a px by px bitmap without
 * distortion. Further helpers gray, overlay, add a link arrow or combine icons, always drawing
 * into a new ARGB_8888 bitmap and leaving the input unchanged; drawableToBitmap alone may return
 * the drawable's own bitmap.
 */
package os.devwom.smbrowserlibrary.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import os.devwom.smbrowserlibrary.base.StaticInterface;

/**
 * Icon bitmaps: loading resources, squaring, scaling with the browser zoom, grayed and link
 * variants and overlays.
 */
public class Bitmaps {

	/** Icon sizes in dp */
	public enum Sizes {
		DPI16(16),
		DPI32(32);

		/**
		 * Size in dp before zoom.
		 */
		final int dp;

		Sizes(int dp) {
			this.dp = dp;
		}
	}

	private static Context getContext() {
		return StaticInterface.cmds.getContext();
	}

	/** @return the size in pixels of the icon size at zoom 0 */
	public static int getPxSize(Sizes size) {
		return getPxSize(size, 0);
	}

	/**
	 * @return the size in pixels at the given browser zoom (-20..99): each zoom step adds 2 %,
	 *         e.g. DPI32 at zoom 50 is 64 dp
	 */
	public static int getPxSize(Sizes size, int zoom) {
		// Integer math truncates: DPI16 at zoom 10 gives 16*120/100 = 19 dp, and at zoom -20,
		// 16*60/100 = 9 dp.
		return Misc.getDipToPixel(getContext(), size.dp * (100 + 2 * zoom) / 100);
	}

	/** @return the size in pixels at the zoom set in the preferences */
	public static int getZoomPxSize(Sizes size) {
		return getPxSize(size, StaticInterface.pref.getBrowserZoom());
	}

	public static Bitmap getBitmapResource(int resId) {
		Bitmap b = BitmapFactory.decodeResource(getContext().getResources(), resId);
		// decodeResource gives null for resources that are not bitmap files, such as XML
		// drawables, so those are drawn instead.
		if (b == null) {
			b = drawableToBitmap(getContext().getResources().getDrawable(resId));
		}
		return b;
	}

	/** @return the resource in gray scale */
	public static Bitmap getBitmapGrayedResource(int resId) {
		Bitmap src = getBitmapResource(resId);
		Bitmap ret = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		ColorMatrix cm = new ColorMatrix();
		// Saturation 0 maps every color to gray; alpha is kept.
		cm.setSaturation(0);
		Paint p = new Paint();
		p.setColorFilter(new ColorMatrixColorFilter(cm));
		new Canvas(ret).drawBitmap(src, 0, 0, p);
		return ret;
	}

	public static Bitmap getSquaredBitmapResource(int resId, Sizes size) {
		return getSquaredBitmap(getBitmapResource(resId), getPxSize(size));
	}

	public static Bitmap getZoomSquaredBitmapResource(int resId, Sizes size) {
		return getSquaredBitmap(getBitmapResource(resId), getZoomPxSize(size));
	}

	public static Bitmap getZoomSquaredBitmap(Bitmap b, Sizes size) {
		return getSquaredBitmap(b, getZoomPxSize(size));
	}

	/**
	 * @return a px x px bitmap with b scaled to fit and centered, keeping its aspect ratio
	 */
	public static Bitmap getSquaredBitmap(Bitmap b, int px) {
		Bitmap ret = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
		int w = b.getWidth(), h = b.getHeight();
		// The longer side fills px and the shorter side scales: 200x100 into 32 gives 32x16 at top
		// 8; max(1, ...) keeps a very thin image one pixel wide.
		int dw = w >= h ? px : Math.max(1, w * px / h);
		int dh = h >= w ? px : Math.max(1, h * px / w);
		int left = (px - dw) / 2, top = (px - dh) / 2;
		Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
		new Canvas(ret).drawBitmap(b, new Rect(0, 0, w, h), new Rect(left, top, left + dw, top + dh), p);
		return ret;
	}

	/**
	 * Decodes an image file sampled down close to px and squares it.
	 *
	 * @return null when the file is not a readable image
	 */
	public static Bitmap decodeSquaredSampledBitmap(String path, int px) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Reads only the dimensions, so no pixel memory is used yet.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0)
			return null;
		int sample = 1;
		// Doubles while the shorter side still stays at least px after halving: 4000x3000 with px
		// 96 stops at 16 (3000/32 = 93 < 96), decoding about 250x187.
		while (Math.min(opts.outWidth, opts.outHeight) / (sample * 2) >= px)
			sample *= 2;
		// Fresh options, so the second decode reads pixels instead of bounds only.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap b = BitmapFactory.decodeFile(path, opts);
		return b == null ? null : getSquaredBitmap(b, px);
	}

	/** @return a copy of the icon with a link arrow at its bottom left corner */
	public static Bitmap convertToLink(Bitmap b) {
		Bitmap ret = b.copy(Bitmap.Config.ARGB_8888, true);
		// The arrow fits in a square of side two fifths of the shorter dimension, anchored at the
		// bottom left.
		float s = Math.min(ret.getWidth(), ret.getHeight()) / 2.5f;
		float bottom = ret.getHeight();
		Path arrow = new Path();
		arrow.moveTo(s * 0.1f, bottom - s * 0.1f);
		arrow.lineTo(s * 0.1f, bottom - s * 0.55f);
		arrow.lineTo(s * 0.55f, bottom - s * 0.55f);
		arrow.lineTo(s * 0.55f, bottom - s * 0.9f);
		arrow.lineTo(s * 0.95f, bottom - s * 0.45f);
		arrow.lineTo(s * 0.55f, bottom);
		arrow.lineTo(s * 0.55f, bottom - s * 0.3f);
		arrow.lineTo(s * 0.3f, bottom - s * 0.3f);
		arrow.lineTo(s * 0.3f, bottom - s * 0.1f);
		arrow.close();
		Canvas c = new Canvas(ret);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(0xFFFFFFFF);
		p.setStyle(Paint.Style.FILL);
		// Drawn twice: white fill, then a black outline so it shows on light and dark icons.
		c.drawPath(arrow, p);
		p.setColor(0xFF000000);
		p.setStyle(Paint.Style.STROKE);
		// The outline scales with the icon, but is never thinner than 1 pixel.
		p.setStrokeWidth(Math.max(1, s / 12));
		c.drawPath(arrow, p);
		return ret;
	}

	/** @return a copy of b1 with b2 drawn over it, scaled to the size of b1 */
	public static Bitmap overlay(Bitmap b1, Bitmap b2) {
		Bitmap ret = Bitmap.createBitmap(b1.getWidth(), b1.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(ret);
		c.drawBitmap(b1, 0, 0, null);
		// b2 is stretched to b1's full size, so its aspect ratio is not kept.
		c.drawBitmap(b2, new Rect(0, 0, b2.getWidth(), b2.getHeight()),
				new Rect(0, 0, b1.getWidth(), b1.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
		return ret;
	}

	/**
	 * @return a copy of base with add drawn at its own size; x 0, 1, 2 places it left, centre,
	 *         right, and y 0, 1 top or bottom
	 */
	public static Bitmap addBitmap(Bitmap base, Bitmap add, int x, int y) {
		Bitmap ret = base.copy(Bitmap.Config.ARGB_8888, true);
		// Base 48, add 16: x 0, 1, 2 give left 0, 16, 32, and y 1 gives top 32.
		int left = x * (base.getWidth() - add.getWidth()) / 2;
		int top = y * (base.getHeight() - add.getHeight());
		new Canvas(ret).drawBitmap(add, left, top, null);
		return ret;
	}

	public static Bitmap drawableToBitmap(Drawable d) {
		if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null)
			return ((BitmapDrawable) d).getBitmap();
		// Drawables with no intrinsic size, such as colors, are drawn into 1x1.
		int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 1;
		int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 1;
		Bitmap ret = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(ret);
		d.setBounds(0, 0, w, h);
		d.draw(c);
		return ret;
	}
}
