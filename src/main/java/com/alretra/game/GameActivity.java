/*
 * Hosts the game screen. It reads the sound flag passed in, keeps the screen bright with a wake
 * lock, and installs a GameHandler into the static handler that ResponseParser posts to. On
 * creation it sends a live report and an update check through ServerReporter, then runs
 * ScheduledMessageTask every minute on a Timer; onDestroy cancels the timer and releases the lock.
 * The back key asks for confirmation before exiting, and the volume keys adjust the music stream.
 */
package com.alretra.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.alretra.network.ServerReporter;
import com.alretra.adv.DdyAdvView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

//游戏Activity

public class GameActivity extends Activity {

	/**
	 * Defaults to true when the activity starts without an "audio" extra.
	 */
	private boolean soundEnabled = true;
	private String gameCode;
	private String subCode;
	
	/**
	 * Static so network code can post without a reference to the activity; each onCreate replaces
	 * it, so messages reach the newest instance.
	 */
	public static Handler handler;
	private AudioManager audioManager;
	private Calendar calendar;

	/**
	 * Holds HashMaps with service_id, type, pv and last_datetime keys. reportLive reads it on the
	 * UI thread, and ResponseParser clears it from a request thread after a successful live
	 * report.
	 */
	public static ArrayList servicePvList = new ArrayList();
	ServerReporter serverReporter;
	private Timer timer;
	private TimerTask liveTask;
	
	private PowerManager.WakeLock mWakeLock;

	// 弹出版本更新提示
	static void showUpdateDialog(GameActivity activity) {
		new AlertDialog.Builder(activity)
				.setTitle("更新提示")
				.setMessage("有新版本发布，是否现在更新？")
				.setPositiveButton("确定", new OpenLinkClickListener(activity))
				.setNegativeButton("取消", new DismissClickListener(activity))
				.create().show();
	}
	
	public final boolean isSoundEnabled() {
		return soundEnabled;
	}

	public GameActivity() {
		gameCode = "162";
		subCode = "2";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// 设置声音开关
		soundEnabled = this.getIntent().getBooleanExtra("audio", true);

		// 设置应用程序的调整音量的方向
		audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);

		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 去掉标题栏上通知栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// 设置电源管理器，保持屏幕常亮
		if (mWakeLock == null) {
			// The null check keeps a second lock from being acquired. SCREEN_BRIGHT_WAKE_LOCK
			// keeps the screen on at full brightness until onDestroy releases it.
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getCanonicalName());
			mWakeLock.acquire();
		}

		// 初始化处理模块
		handler = new GameHandler(this);

		// 装载资源文件
		this.setContentView(R.layout.main);

		// 获取当前时间
		calendar = Calendar.getInstance();

		// 启动后的访问上报
		serverReporter = new ServerReporter(this);
		// Sends whatever servicePvList holds, possibly nothing on a fresh start. Each call starts
		// its own RequestThread, so the two replies can arrive in either order.
		serverReporter.reportLive(servicePvList);
		serverReporter.checkUpdate();

		// 每隔一段时间上报数据
		timer = new Timer();
		liveTask = new ScheduledMessageTask(this);
		// First run after 60 s, then every 60 s, on the Timer's own background thread until
		// onDestroy cancels it.
		timer.schedule(liveTask, 60000L, 60000L);

		// surfaceView用于展示游戏主体
		surfaceView = (GameSurfaceView) this.findViewById(R.id.gameView);
		// 获取控件焦点
		surfaceView.requestFocus();
		// advView用于展示广告
		advView = (DdyAdvView) this.findViewById(R.id.ddyview);

	}
	
	@Override
	protected void onDestroy() {
		// onCreate always creates the timer, so it is non-null here; cancelling stops any further
		// scheduled runs.
		super.onDestroy();
		// 停止定时上报
		timer.cancel();
		
		// 退出应用程序时释放电源管理器
		if(mWakeLock!=null && mWakeLock.isHeld()){
			// isHeld guards against releasing a lock that is not held.
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// 监听是否要退出游戏
		if (keyCode == KeyEvent.KEYCODE_BACK)// 点下返回键
		{
			// keyCode and event are handed to ExitClickListener, which handles the confirm button.
			new AlertDialog.Builder(this)
					.setTitle("退出")
					.setMessage("确定退出?")
					.setPositiveButton("确定",
							new ExitClickListener(GameActivity.this, keyCode,
									event))
					.setNegativeButton("取消",
							new EmptyClickListener(GameActivity.this)).create()
					.show();
		}

		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)// 点下音量增加键
		{
			System.out.println("开声音！");
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
		}

		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)// 点下音量减小键
		{
			System.out.println("关声音！");
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
		}

		// Every key is consumed, including ones not handled above, so the system's default back
		// action never runs.
		return true;
	}

	// 停止activity
	@Override
	protected void onPause() {
		super.onPause();
	}

	DdyAdvView advView;
	GameSurfaceView surfaceView; // SurfaceView
}
