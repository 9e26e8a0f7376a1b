/*
 * Scales the background image to the screen width once, then keeps a vertical scroll offset that
 * GameSurfaceView raises with scrollBy while the rabbit climbs and RenderThread lowers with update
 * while it falls. draw places the bitmap from that offset. It uses the offset directly while it
 * lies between 0 and maxScroll, and a position folded over the screen height outside that range.
 */
package com.alretra.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.Display;

public final class Background {

	private int screenWidth;
	private int screenHeight;
	private Bitmap scrollBitmap;
	private Context context;
	private Paint paint;
	private int scrollY;
	private int advHeight;
	private int maxScroll; //竖直方向的最大滚动距离，和背景图片有关，把背景图片按照屏幕尺寸进行缩放后的大小。
	/**
	 * Bitmap height minus the screen height above the ad strip. E.g. bitmap 1200, screen 800, ad
	 * 50 gives 450, so scrollY 0 draws at y -450 and the bitmap's bottom edge lands at 750, just
	 * above the strip.
	 */
	private int loopOffset;

	public Background(Context context) {
		this.context = context;
		Display display = ((GameActivity) this.context).getWindowManager()
				.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		paint = new Paint();
		Matrix matrix = new Matrix();
		Bitmap bm = BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.bg);
		float factor = ((float) screenWidth) / bm.getWidth(); //按照屏幕宽度，与背景宽度的比值进行缩放
		matrix.postScale(factor, factor);
		scrollBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
				bm.getHeight(), matrix, true);
		maxScroll = scrollBitmap.getHeight() - screenHeight;
		advHeight = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.adv).getHeight();
		loopOffset =  scrollBitmap.getHeight()-(screenHeight-advHeight);
		scrollY = 0;
	}

	public final void reset() {
		scrollY = 0;
	}

	public final void scrollBy(int y) { //每次滚动的距离
		scrollY += y;
	}

	public final void draw(Canvas canvas) {
		int drawY = 0;
		if (scrollY >= 0 && scrollY <= maxScroll) {
			drawY = scrollY - loopOffset; //负数
			canvas.drawBitmap(scrollBitmap, 0, drawY, paint);
		} else {
			// 超出滚动范围后，按屏幕高度循环计算绘制位置
			int start = scrollY % screenHeight / 3;
		
			// E.g. screenHeight 800, scrollY 1000: start is 200 / 3 = 66 and the right side is 734
			// / 2 = 367, so the second branch runs and draws two copies, at y -334 and at y 66.
			if (start >= (scrollY - screenHeight / 3) % screenHeight / 2) {
				drawY = start - (screenHeight -  advHeight) / 3;
				canvas.drawBitmap(scrollBitmap, 0, drawY, paint);
				System.out.println("第二方法画背景");
			} else {
				drawY = start - screenHeight / 2;
				canvas.drawBitmap(scrollBitmap, 0, drawY, paint);
				canvas.drawBitmap(scrollBitmap, 0, start, paint);
				System.out.println("第三方法画背景");
			}
		}
	}

	public final void update() {
		
		// E.g. screenHeight 800, scrollY 2000: (1200 % 800) + 800 = 1200, and the 20-pixel step
		// below then leaves 1180.
		if (scrollY > 960) {
			scrollY = ((scrollY - screenHeight) % screenHeight + screenHeight);
		}
		scrollY -= 20;
	}

	public final boolean isNearStart() {
		return scrollY >= -5 && scrollY <= 10;
	}
}
