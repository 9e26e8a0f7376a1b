/*
 * Hosts the game screen. The constructor sizes everything from the display and builds the rabbit,
 * background, bells, bird and sound. The surface callbacks start and stop a RenderThread, which
 * reads and changes this view's package-level fields on each tick. Touch and accelerometer input
 * set the rabbit's target x or start play through the on-screen button. scrollWorld shifts the
 * bells, background and bird downward while the rabbit climbs. The best score is read from the
 * activity's preferences at construction and written back when the surface is destroyed.
 */
package com.alretra.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@SuppressWarnings("deprecation")
public class GameSurfaceView extends SurfaceView implements SensorEventListener,
		SurfaceHolder.Callback {
	/**
	 * surfaceCreated replaces this with a new thread each time, because a Thread object can be
	 * started only once.
	 */
	private RenderThread gameThread;
	private SensorManager sensorManager = null;
	private Sensor accelerometer = null;
	/**
	 * Set when the start button is released; RenderThread clears it once it launches the jump from
	 * the ground.
	 */
	boolean jumpPending = false;
	SoundManager soundManager;
	/**
	 * True after surfaceDestroyed has released soundManager, which tells surfaceCreated to build a
	 * new one before starting the music.
	 */
	private boolean soundReleased = false;
	boolean soundEnabled = false;
	int score = 0;
	private int highestScore;
	/**
	 * Counts bell and bird hits; RenderThread relaunches the bird when this is a multiple of 11,
	 * including 0.
	 */
	int hitCount = 0;
	int screenWidth;
	int screenHeight;
	Background background;
	SurfaceHolder surfaceHolder;
	Canvas canvas;
	private Context context;
	private Paint textPaint;

	Rabbit player;
	private ResultScreen resultScreen;
	private Bitmap buttonImage;

	Bird flyingObject;

	BellPool obstaclePool;
	/**
	 * Bells in play, in the order they were added; scrollWorld and RenderThread both add to it and
	 * remove from it, returning each removed bell to obstaclePool.
	 */
	List obstacles = new ArrayList();
	/**
	 * False until the start button is released; while false, onDraw shows the button and touches
	 * outside the button still steer the rabbit.
	 */
	private boolean playing = false;
	/**
	 * Set by RenderThread when a fall reaches the background's start, and cleared by the restart
	 * touch on the result screen.
	 */
	boolean gameOver = false;
	boolean running = false;

	public GameSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		Display display = ((GameActivity) context).getWindowManager()
				.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		Bitmap adv = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.adv);
		// Rabbit gets the screen height minus the ad image height, the same strip that Background
		// leaves out of its loop offset.
		int advHeight = adv.getHeight();
		player = new Rabbit(context, screenWidth, screenHeight - advHeight);
		background = new Background(context);
		resultScreen = new ResultScreen(this, screenWidth);
		buttonImage = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.button);

		initSound();
		SharedPreferences settings = ((GameActivity) this.context)
				.getPreferences(Context.MODE_PRIVATE);
		// Best score stored under "highestscore", 0 when nothing has been saved yet.
		highestScore = settings.getInt("highestscore", 0);
		obstaclePool = new BellPool(context, screenWidth);
		flyingObject = new Bird(context);
		gameThread = new RenderThread(this);
		populateObstacles();
		textPaint = new Paint();

		// register our interest in hearing about changes to our surface
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		// make the view focusable so it can handle events
		setFocusable(true);
	}

	private void drawObstacles(Canvas canvas) {
		for (int i = 0; i < obstacles.size(); ++i) {
			((Bell) obstacles.get(i)).draw(canvas);
		}
	}

	private void resetGame() {
		// Order matters here. Bells go back to the pool and the pool is reset before
		// populateObstacles obtains new ones. highestScore takes the finished score before score
		// is zeroed.
		player.reset(getHeight());
		background.reset();
		launchFlyingObject();
		playing = false;
		jumpPending = false;
		for (int i = 0; i < obstacles.size(); ++i) {
			obstaclePool.recycle((Bell) obstacles.get(i));
		}
		obstaclePool.reset();
		populateObstacles();
		highestScore = highestScore > score ? highestScore : score;
		score = 0;
		hitCount = 0;
	}

	/**
	 * setActive(true) makes the bird both drawn and updated. Every bird step in onDraw and
	 * RenderThread is gated on isActive.
	 */
	final void launchFlyingObject() {
		// Frame 0 starts the 0-1-2 cycle that RenderThread steps through in its isFacingLeft
		// branch.
		flyingObject.setFrame(0);
		flyingObject.setX(240f);
		flyingObject.setY(30f);
		flyingObject.setActive(true);
	}

	private void initSound() {
		soundEnabled = ((GameActivity) this.context).isSoundEnabled();
		if (soundEnabled) {
			soundManager = new SoundManager(this.context);
		}
	}

	private void populateObstacles() {
		// The list is cleared before it is refilled. E.g. screenHeight 800 gives 800 / 10 / 5 = 16
		// rows, so 80 bells, each with a random y from 0 to 531.
		obstacles.removeAll(obstacles);
		Random random = new Random();
		int rows = screenHeight / 10 / 5;
		for (int row = 0; row < rows; row++) {
			Bell bell1 = obstaclePool.obtain();
			Bell bell2 = obstaclePool.obtain();
			Bell bell3 = obstaclePool.obtain();
			Bell bell4 = obstaclePool.obtain();
			Bell bell5 = obstaclePool.obtain();
			bell1.setY(random.nextInt((screenHeight / 3) * 2));
			bell2.setY(random.nextInt((screenHeight / 3) * 2));
			bell3.setY(random.nextInt((screenHeight / 3) * 2));
			bell4.setY(random.nextInt((screenHeight / 3) * 2));
			bell5.setY(random.nextInt((screenHeight / 3) * 2));
			obstacles.add(bell1);
			obstacles.add(bell2);
			obstacles.add(bell3);
			obstacles.add(bell4);
			obstacles.add(bell5);
		}
	}

	final void scrollWorld() {
		// Called by RenderThread on the five rising ticks of a jump. Below mid-screen the rabbit
		// itself rises 20 px. Between mid-screen and a third of the height the world moves down 10
		// while the rabbit rises 10. Higher than that, the world moves down 20 and the rabbit
		// stays put.
		if (player.getCenterY() > screenHeight / 2) {
			player.setY(player.getY() - 20);

		} else {
			if (player.getCenterY() > getHeight() * 0.33) {
				for (int i = 0; i < obstacles.size(); ++i) {
					Bell obj = (Bell) obstacles.get(i);
					obj.setY(obj.getY() + 10);
				}
				background.scrollBy(10);
				flyingObject.setY(flyingObject.getY() + 10);
				player.setCenterY(player.getCenterY() - 10);
			} else {
				for (int i = 0; i < obstacles.size(); ++i) {
					Bell obj = (Bell) obstacles.get(i);
					obj.setY(obj.getY() + 20);
				}
				background.scrollBy(20);
				if (flyingObject.isActive()) {
					flyingObject.setY(flyingObject.getY() + 20);
				}
			}
			// Only the first three bells are checked for passing the bottom edge, and the list
			// must hold at least three bells here.
			Bell obj1 = (Bell) obstacles.get(0);
			Bell obj2 = (Bell) obstacles.get(1);
			Bell obj3 = (Bell) obstacles.get(2);
			if ((obj1 != null) && (obj1.getY() > screenHeight)) {
				obstacles.remove(obj1);
				obstaclePool.recycle(obj1);
			}
			if ((obj2 != null) && (obj2.getY() > screenHeight)) {
				obstacles.remove(obj2);
				obstaclePool.recycle(obj2);
			}
			if ((obj3 != null) && (obj3.getY() > screenHeight)) {
				obstacles.remove(obj3);
				obstaclePool.recycle(obj3);
			}
			// Each rising tick appends two more bells, plus a third when the newest one already
			// sits below y 50.
			if (obstacles.size() > 0) {
				Bell lastO = (Bell) obstacles.get(obstacles.size() - 1);
				if (lastO.getY() > 50) {
					obstacles.add(obstaclePool.obtain());
				}
				obstacles.add(obstaclePool.obtain());
				obstacles.add(obstaclePool.obtain());
			}
		}
	}

	public final int getScore() {
		return score;
	}

	public final int getHighestScore() {
		return highestScore;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * 绘制
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);

		if (canvas != null) {
			// The view is filled black before the background is drawn, so any area the scaled
			// bitmap leaves uncovered stays black.
			canvas.drawRect(new Rect(0, 0, getWidth(), getHeight()), paint);
			background.draw(canvas);
		}

		// The button is centred at the bottom edge; onTouchEvent treats the 140 by 60 px area
		// around that centre as the start button.
		if (!playing) {
			canvas.drawBitmap(buttonImage, getWidth() / 2 - buttonImage.getWidth()
					/ 2, getHeight() - buttonImage.getHeight(), paint);
		}
		drawObstacles(canvas);
		player.draw(canvas); // 画主角．
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(18f);
		canvas.drawText(score + "", 22, 22, textPaint);
		if (gameOver) {
			resultScreen.draw(canvas);
		}
		if (flyingObject.isActive()) {
			flyingObject.draw(canvas);
		}
	}

	/**
	 * Keys from the window go on to GameActivity, even while this view has the focus: BACK opens
	 * its exit dialog, whose 确定 calls onKeyDown below, and the volume keys set the music stream.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only BACK stops the render loop, but true is returned for every key, so each key counts
		// as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			gameThread.setRunning(false);
		}
		return true;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Tilt sends the rabbit toward the left or the right edge. RenderThread moves it toward
		// targetX on each tick.
		if (event.values[1] < 0) {
			player.setTargetX(0f);
		} else {
			player.setTargetX(getWidth());
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		System.out.println("x:"+x+"/y:"+y);
		// After game over, a press in the bottom-right 73 by 26 px corner sets the result screen's
		// new-record flag. A release in the bottom-right 150 by 70 px area clears the flag and
		// restarts the game.
		if (gameOver == true) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				System.out.println("点击：" + x + "/" + y);
				if ((x >= (getWidth() - 73) && x <= getWidth())
						&& (y >= (getHeight() - 26) && y <= getHeight())) {
					resultScreen.setNewRecord(true);
				}
				break;
			case MotionEvent.ACTION_UP:
				if ((x >= (getWidth() - 150) && x <= getWidth())
						&& (y >= (getHeight() - 70) && y <= getHeight())) {
					resultScreen.setNewRecord(false);
					resetGame();
					gameOver = false;
				}
				break;
			}

		} else {
			// A press, move or release sets the target to the finger's x; any other action, such
			// as a cancel, sets it to the rabbit's current x so the rabbit stops.
			if (playing) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
					player.setTargetX(x);
					break;
				default:
					player.setTargetX(player.getX());
					break;
				}
			} else {
				// Only a release inside the start button begins play; RenderThread then launches
				// the jump on its next tick with the rabbit on the ground.
				if (x > (getWidth() / 2 - 70) && x < (getWidth() / 2 + 70)
						&& y > (getHeight() - 60) && y < getHeight()) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						jumpPending = true;
						playing = true;
						break;
					}
				} else {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
					case MotionEvent.ACTION_UP:
						player.setTargetX(x);
						break;
					default:
						player.setTargetX(player.getX());
						break;
					}
				}
			}
		}
		return true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	/**
	 * 当游戏界面被创建时回调
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// running is set before start, so the loop condition holds on the new thread's first
		// check.
		gameThread = new RenderThread(this);
		gameThread.setRunning(true);
		gameThread.start();
		sensorManager.registerListener(this, accelerometer,
				SensorManager.SENSOR_DELAY_GAME);
		if (soundEnabled) {
			// The constructor's SoundManager serves the first surface. Later ones rebuild it,
			// because surfaceDestroyed released the previous SoundManager.
			if (soundReleased) {
				initSound();
			}
			soundManager.startMusic();
		}
	}

	/**
	 * 游戏界面被摧毁时回调
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		System.out.println("游戏中中断会调用这个！");
		// This only ends the loop after its current tick; the method does not wait for the thread
		// to finish.
		gameThread.setRunning(false);
		sensorManager.unregisterListener(this);
		if (soundEnabled) {
			soundManager.release();
			soundReleased = true;
		}
		// The finished score is folded in and committed synchronously, so a game cut off midway
		// still keeps its best score.
		highestScore = highestScore > score ? highestScore : score;
		((GameActivity) this.context).getPreferences(Context.MODE_PRIVATE).edit()
				.putInt("highestscore", highestScore).commit();
	}

}
