/*
 * Runs a three-screen start sequence before the game: an intro image, then a help image, then a
 * sound choice screen, each reached by lifting a finger. Touches are routed by comparing
 * currentView against the three views, so currentView must change together with every
 * setContentView call. On the choice screen, a press inside one of two hit boxes sets audioOn and
 * redraws choiceView. The next release starts GameActivity with that flag as the "audio" extra.
 */
package com.alretra.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class DolphinActivity extends Activity {
	private View currentView;
	private ImageView helpView;
	private ImageView introView;
	private SoundToggleView choiceView;
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Stays false until the yes box is pressed; it is sent only once a box has been pressed,
	 * because the release branch checks choiceView.choiceShown.
	 */
	private boolean audioOn = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Display display = getWindowManager().getDefaultDisplay();

		// 初始化activity视图
		introView = new ImageView(this);
		helpView = new ImageView(this);

		// 引入图片资源
		introView.setImageResource(R.drawable.introduce);
		helpView.setImageResource(R.drawable.help);

		// 获取当前区域视图
		choiceView = new SoundToggleView(this, display.getWidth(),
				display.getHeight());

		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 去掉标题栏上通知栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// 获取屏幕尺寸
		screenWidth = display.getWidth();
		// Read once here; the hit boxes in onTouchEvent are computed from these values.
		screenHeight = display.getHeight();

		// 设置当前视图为introView
		this.setContentView(introView);
		// Content is set only after requestWindowFeature above, which Android requires before any
		// content is added; starting at introView makes the first release move to the help screen.
		currentView = introView;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// When the user comes back to this activity after it was stopped, such as by leaving
		// GameActivity, it closes instead of showing the choice screen again.
		finish();
	}

	@Override
	// 点击事件监听
	public boolean onTouchEvent(MotionEvent event) {

		System.out.println("screen touched");

		if (currentView == introView) {// 如果当前显示介绍界面
			if (event.getAction() == MotionEvent.ACTION_UP) {
				setContentView(helpView);// 显示按键说明界面
				currentView = helpView;
			}
		} else if (currentView == helpView) {// 如果当前显示按键说明界面
			if (event.getAction() == MotionEvent.ACTION_UP) {
				setContentView(choiceView);// 显示选择界面
				currentView = choiceView;
			}
		} else {

			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				float x = event.getX();
				float y = event.getY();
				System.out.println("x->" + x);
				// Each box spans from 15 px before to 45 px after its anchor, using integer
				// division. On a 480x800 screen the yes box is x in (145,205) and y in (517,577),
				// since 800/3*2 = 266*2 = 532. The no box uses x anchor 480/3*2 = 320, giving
				// (305,365).
				System.out.println("y->" + y);
				// 点击"是"
				if (x > screenWidth / 3 - 15 && x < screenWidth / 3 + 45
						&& y > screenHeight / 3 * 2 - 15
						&& y < screenHeight / 3 * 2 + 45) {
					System.out.println("yes");
					// choiceShown arms the launch on the next release; invalidate redraws
					// choiceView with the new flags.
					choiceView.choiceShown = true;
					choiceView.yesHighlighted = true;
					choiceView.invalidate();
					audioOn = true;
				}
				// 点击"否"
				if (x > screenWidth / 3 * 2 - 15
						&& x < screenWidth / 3 * 2 + 45
						&& y > screenHeight / 3 * 2 - 15
						&& y < screenHeight / 3 * 2 + 45) {
					System.out.println("no");
					choiceView.choiceShown = true;
					choiceView.yesHighlighted = false;
					choiceView.invalidate();
					audioOn = false;
				}
				break;
			// choiceShown is never reset here, so once any box has been pressed, every later
			// release starts GameActivity again with the last choice, even a release outside the
			// boxes.
			case MotionEvent.ACTION_UP:
				if (choiceView.choiceShown) {
					Intent intent = new Intent();

					// 启动GameActivity
					intent.setClass(DolphinActivity.this, GameActivity.class);

					// 传递音频开关参数
					intent.putExtra("audio", audioOn);

					startActivity(intent);
				}
				break;
			}
		}

		// Every touch is reported as consumed.
		return true;
	}
}
