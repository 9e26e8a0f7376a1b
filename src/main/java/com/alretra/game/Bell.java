/*
 * Holds one bell's position and a state that picks which of four bitmaps to draw: state 0 is the
 * intact bell, and states 1 to 3 are explosion frames. draw treats x and y as the bell's center.
 * Any nonzero state counts as exploding, which Rabbit.collidesWith uses to ignore the bell.
 */
package com.alretra.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

/*
 * 铃铛类
 */
public final class Bell {
	private float x;
	private float y;
	private Context context;
	private Paint paint;
	private int state;
	private Bitmap[] frames;

	/**
	 * 创建铃铛对象
	 * @param context
	 */
	public Bell(Context context) {
		this.context = context;

		// Array slots match the state values 0 to 3, so draw can pick a bitmap by state.
		frames = new Bitmap[4];
		
		frames[0] = BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.bell_ok);
		frames[1] = BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.bell_explode0);
		frames[2] = BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.bell_explode1);
		frames[3] = BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.bell_explode2);
		
		// A new bell starts hookable.
		state = 0;

		paint = new Paint();
	}

	/**
	 * 设置位置（这是第一次放出时才采用的参数）
	 * @param x x坐标
	 */
	public void setX(float x) {
		this.x = x;
	}

	/**
	 * 改变状态
	 * @param state 0表示可钩 1表示触发
	 */
	public void setState(int state) {
		this.state = state;
	}

	public void draw(Canvas canvas) {
		//绘制铃铛
		switch (state) {
		//0表示小铃铛可勾
		case 0:
			// The intact image is shifted by 15 on both axes, and the explosion frames below by
			// 67.5, so each frame sits around the same point.
			canvas.drawBitmap(frames[0], x - 15.0f, y - 15.0f, paint);
			break;

		//1表示爆炸特效
		case 1:
			canvas.drawBitmap(frames[1],x-67.5f,y-67.5f,paint);
			break;
		case 2:
			canvas.drawBitmap(frames[2],x-67.5f,y-67.5f,paint);
			break;
		case 3:
			canvas.drawBitmap(frames[3],x-67.5f,y-67.5f,paint);
			break;
		// States outside 0 to 3 draw the intact image, although isExploding still reports true for
		// them.
		default:
			canvas.drawBitmap(frames[0], x - 15.0f, y - 15.0f, paint);
			break;
		
		}
	}
	
	/**
	 * 判断爆炸
	 */
	public boolean isExploding() {
		// Any nonzero state, for example 2 or 3, counts as exploding.
		return state != 0;
	}
	
	/**
	 * 得到x坐标
	 * @return
	 */
	public float getX() {
		return x;
	}
	
	public void setY(float y) {
		this.y = y;
	}

	/**
	 * 得到y坐标
	 * @return
	 */
	public float getY() {
		return y;
	}

	/**
	 * 得到当前状态
	 * @return
	 */
	public int getState() {
		return state;
	}
}
