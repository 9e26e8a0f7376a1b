package com.alretra.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

/*
 * 人物类
 */
public final class Rabbit {
	private float x;
	private float y;

	private float centerX;
	private float centerY;

	private float vx;
	private float vy;
	
	private float targetX;

	private float halfWidth;
	private float halfHeight;

	private Context context;
	private Paint paint;
	private int status;
	private int frameIndex;
	private int jumpCount;
	private int facing;
	private Bitmap[] frames;

	/**
	 * 创建Rabbit对象
	 * @param context
	 * @param width
	 * @param height
	 */
	public Rabbit(Context context, int width, int height) {
		this.context = context;
		
		frames = new Bitmap[12];
		// Slot layout: 0/1 standing, 2-5 ground jump frames, 6/7 air jump, 8/9 air stop, 10/11
		// falling. Even slots face left and odd slots face right.
		frames[0] = BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.rabit_left_stop);
		frames[1] = BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.rabit_right_stop);
		frames[2] = BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.rabit_on_ground_left_jump0);
		frames[3] = BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.rabit_on_ground_left_jump1);
		frames[4] = BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.rabit_on_ground_right_jump0);
		frames[5] = BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.rabit_on_ground_right_jump1);
		frames[6] = BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.rabit_on_air_left_jump);
		frames[7] = BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.rabit_on_air_right_jump);
		frames[10] = BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.rabit_on_air_left_down);
		frames[11] = BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.rabit_on_air_right_down);
		frames[8] = BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.rabit_on_air_left_stop);
		frames[9] = BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.rabit_on_air_right_stop);

		// Use setX and setY rather than the fields, so the centre stays 20 px right and below the
		// drawn corner.
		setX(width/2);
		// Integer maths. A height of 800 gives 600, and a height of 10 gives 6, because 10/4 is
		// truncated to 2.
		setY(height/4*3);
		
		targetX = x;
		vx = 0.0f;
		vy = 0.0f;

		halfWidth = 15.0f;
		halfHeight = 15.0f;

		paint = new Paint();
		
		// A status of 0 means in the air; the start and reset value 2 counts as on the ground.
		status = 2;
		jumpCount=0;
		
		// Starts with facing 2, which isFacingLeft treats as not left, while frame 1 shows the
		// right-standing image.
		facing = 2;
		frameIndex = 1;
	}

	/**
	 * 设置x坐标
	 * @param x
	 */
	public void setX(float x) {
		this.x = x;
		this.centerX = x + 20;
	}

	/**
	 * 角色重置
	 */
	public void reset(int height) {
		// Resets only the vertical position and state; x and targetX are kept.
		setY(height/4*3);
		
		status = 2;
		jumpCount=0;
		
		facing = 2;
		frameIndex = 1;
	}

	/**
	 * 角色绘制
	 * @param canvas 画布对象
	 */
	public void draw(Canvas canvas) {
		//在相应位置上绘制动画
		canvas.drawBitmap(frames[frameIndex], x, y, paint);
	}

	/**
	 * 角色在地面判断
	 */
	public boolean isOnGround() {
		return status != 0;
	}

	/**
	 * 碰撞测试
	 * @param bird 小鸟
	 * @return
	 */
	public boolean collidesWith(Bird bird) {
		float dx = centerX - bird.getX();
		float dy = centerY - bird.getY();
		// Compares squared distance with 400, so the hit radius is 20 px. dx=12, dy=16 gives
		// exactly 400 and is not a hit.
		return Math.pow(dx, 2) + Math.pow(dy, 2) < 400;
	}

	/**
	 * 碰撞测试
	 * @param bell 铃铛
	 * @return 是否碰撞
	 */
	public boolean collidesWith(Bell bell) {
		// Exploding bells cannot be hit again, so one bell scores only once.
		if (bell.isExploding()) return false;
		//构造角色圆
		float dx = centerX - bell.getX();
		float dy = centerY - bell.getY();
		//构造铃铛圆
		return Math.pow(dx, 2) + Math.pow(dy, 2) < 400;
	}

	/**
	 * 设置y坐标
	 * @param y 纵坐标
	 */
	public void setY(float y) {
		this.y = y;
		this.centerY = y + 20;
	}


	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
	
	/**
	 * 设置方向状态（左，右）
	 * @param facing 待设置的方向
	 */
	public void setFacing(int facing) {
		this.facing = facing;
	}

	public boolean isFacingLeft() {
		// Only facing 1 counts as left.
		return facing == 1;
	}
	
	
	
	public float getX() {
		return x;
	}

	public float getTargetX() {
		return targetX;
	}

	public void setTargetX(float targetX) {
		this.targetX = targetX;
	}

	public float getY() {
		return y;
	}

	/**
	 * Puts the centre line at the given value and the drawn top 20 px above it, matching the
	 * offset in setY.
	 */
	public void setCenterY(float centerY) {
		this.centerY = centerY;
		this.y = centerY - 20.0f;
	}

	public void setJumpCount(int jumpCount) {
		this.jumpCount = jumpCount;
	}

	public float getCenterY() {
		return centerY;
	}

	public int getJumpCount() {
		return jumpCount;
	}

	public void setFrameIndex(int frameIndex) {
		this.frameIndex = frameIndex;
	}
}
