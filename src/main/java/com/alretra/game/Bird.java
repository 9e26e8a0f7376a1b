/*
 * Holds a bird's position and a frame number that picks one of eight bitmap slots. Slots 0 to 2
 * fly left, 3 to 5 fly right, and 6 and 7 reuse frames 1 and 4. isDead and isFacingLeft read their
 * answer from that one number, so setFrame changes both the animation and those results. draw
 * shifts the bitmap by 20 so x and y mark a point inside it. The active flag is only stored and
 * returned here.
 */
package com.alretra.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

/*
 * 小鸟类
 */
public final class Bird {
	private float x;
	private float y;
	private float halfWidth = 15;
	private float halfHeight = 25;
	private Context context;	
	private int frame;
	private Bitmap[] frames = new Bitmap[8];
	private Paint paint = new Paint();
	private boolean active = false;
	
	public Bird(Context context) {
		this.context=context;
		frame = 0;
		frames[0] = BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.bird_left_fly0);
		frames[1] = BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.bird_left_fly1);
		frames[2] = BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.bird_left_fly2);
		frames[3] = BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.bird_right_fly0);
		frames[4] = BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.bird_right_fly1);
		frames[5] = BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.bird_right_fly2);
		// The dead frames share bitmaps with mid-flight frames, so a dead bird looks the same as a
		// flying one; only the frame number differs.
		frames[6] = frames[1];
		frames[7] = frames[4];
	}

	public void setX(float x) {
		this.x = x;
	}

	/**
	 * 设置动画帧
	 * @param frame 动画帧的引用
	 */
	public void setFrame(int frame) {
		this.frame = frame;
	}

	public void draw(Canvas canvas) {
		// frame must be 0 to 7, or the array lookup throws ArrayIndexOutOfBoundsException.
		canvas.drawBitmap(frames[frame], x-20, y-20,
				paint);
	}

	public void setActive(boolean active) {
		this.active = active;
		
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
	public boolean isActive() {
		return active;
	}
	
	public boolean isDead(){
		// Only frames 6 and 7 count as dead, whatever the active flag says.
		if(this.frame == 6 || this.frame == 7){
			return true;
		}
		return false;
	}

	public int getFrame() {
		return frame;
	}
	public boolean isFacingLeft() {
		// Left-facing frames and the left dead frame (6) count as facing left. Right-facing frames
		// and frame 7 do not.
		if(this.frame == 0 || this.frame == 1 || this.frame == 2 || this.frame == 6){
			return true;
		}
		return false;
	}

	public void setY(float y) {
		this.y = y;
	}
}
