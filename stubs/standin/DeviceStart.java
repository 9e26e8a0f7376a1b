/*
 * Stands in for the device: Robolectric hosts the app on a 480x800 screen, and this start does the
 * device's part. It starts StandInServer, launches the manifest's launcher activity as the launcher
 * does (or -Dactivity=NAME), then carries out the steps of -Dsteps=FILE, one a line:
 *   down|move|up X Y                 a touch
 *   key BACK|VOLUME_UP|VOLUME_DOWN   a key press
 *   tilt Y                           an accelerometer event with values[1] = Y
 *   wait MS
 *   dialog positive|negative         a button of the dialog shown
 * After each step it runs the main looper, follows the activities that the app starts (a VIEW
 * intent is printed), and writes the screen to target/screens/NN.png. What Robolectric leaves to
 * the device it does too: the SurfaceHolder callbacks, the raw sounds' media info, the
 * accelerometer, and the SurfaceView's picture in the screen image.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceStart {
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private int shots = 0;

	@Test
	public void start() throws Exception {
		StandInServer.start();
		catchExit();
		File[] old = new File("target/screens").listFiles();
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
		try {
			Context context = RuntimeEnvironment.getApplication();
			String name = System.getProperty("activity");
			launch(name == null ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
					: new Intent().setClassName(context, name));
			String steps = System.getProperty("steps");
			for (String line : steps == null ? new ArrayList<String>() : Files.readAllLines(Paths.get(steps))) {
				String[] word = line.trim().split("\\s+");
				if (stack.isEmpty() || word[0].isEmpty() || word[0].startsWith("#")) {
					continue;
				}
				System.out.println("step: " + line);
				step(stack.peek().get(), word);
				follow();
			}
		} catch (SecurityException e) {
			System.out.println("the app ended the process: " + e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
	}

	private void step(Activity activity, String[] word) throws InterruptedException {
		switch (word[0]) {
		case "down":
		case "move":
		case "up":
			int action = word[0].equals("down") ? MotionEvent.ACTION_DOWN
					: word[0].equals("move") ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
					Float.parseFloat(word[1]), Float.parseFloat(word[2]), 0));
			break;
		case "key":
			int code = KeyEvent.keyCodeFromString("KEYCODE_" + word[1]);
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			break;
		case "tilt":
			tilt(activity, Float.parseFloat(word[1]));
			break;
		case "wait":
			for (long end = System.currentTimeMillis() + Long.parseLong(word[1]); System.currentTimeMillis() < end;) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			}
			break;
		case "dialog":
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog == null || !dialog.isShowing()) {
				System.out.println("no dialog shows");
			} else {
				dialog.getButton(word[1].equals("positive") ? AlertDialog.BUTTON_POSITIVE
						: AlertDialog.BUTTON_NEGATIVE).performClick();
			}
			break;
		default:
			System.out.println("unknown step " + word[0]);
		}
	}

	/** Runs the main looper, follows started and finished activities and writes the screen. */
	private void follow() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Activity top = stack.peek().get();
		Intent started = shadowOf(top).getNextStartedActivity();
		if (started != null && started.getComponent() == null) {
			System.out.println("started " + started.getAction() + " " + started.getData());
		} else if (started != null) {
			surfaces(top, false);
			stack.peek().pause().stop();
			launch(started);
		}
		while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
			surfaces(stack.peek().get(), false);
			stack.pop().pause().stop().destroy();
			if (!stack.isEmpty()) {
				stack.peek().restart().start().resume();
				surfaces(stack.peek().get(), true);
			}
		}
		if (stack.isEmpty()) {
			System.out.println("the app has ended");
		} else {
			shoot(stack.peek().get());
		}
	}

	private void launch(Intent intent) throws Exception {
		System.out.println("launch " + intent.getComponent().getClassName());
		giveDevice();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		stack.push(Robolectric.buildActivity(type, intent).setup());
		surfaces(stack.peek().get(), true);
		follow();
	}

	/** Turns the app's System.exit into a SecurityException, until setSecurityManager(null). */
	@SuppressWarnings("removal")
	public static void catchExit() {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(java.security.Permission permission) {
			}
		});
	}

	/** The raw sounds' media info and the accelerometer, which Robolectric's device lacks. */
	public static void giveDevice() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		}
	}

	public static void tilt(Activity activity, float y) {
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setTimestamp(System.nanoTime()).setValues(new float[] { 0f, y, 9.8f }).build());
	}

	/** Calls surfaceCreated or surfaceDestroyed of each SurfaceView in the activity. */
	public static void surfaces(Activity activity, boolean created) {
		for (SurfaceView view : surfaceViews(activity.getWindow().getDecorView())) {
			SurfaceHolder holder = view.getHolder();
			for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
				if (created) {
					callback.surfaceCreated(holder);
				} else {
					callback.surfaceDestroyed(holder);
				}
			}
		}
	}

	private static List<SurfaceView> surfaceViews(View view) {
		List<SurfaceView> found = new ArrayList<>();
		if (view instanceof SurfaceView) {
			found.add((SurfaceView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(surfaceViews(((ViewGroup) view).getChildAt(i)));
			}
		}
		return found;
	}

	/** The window, the SurfaceViews' pictures on it, and a dialog if one shows. */
	private void shoot(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		root.draw(canvas);
		for (SurfaceView view : surfaceViews(root)) {
			int[] at = new int[2];
			view.getLocationInWindow(at);
			Bitmap surface = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			try {
				synchronized (view.getHolder()) {
					view.draw(new Canvas(surface));
				}
			} catch (RuntimeException e) {
				System.out.println("the surface changed while it was drawn: " + e);
			}
			canvas.drawBitmap(surface, at[0], at[1], null);
		}
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			View window = dialog.getWindow().getDecorView();
			canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		File file = new File("target/screens", String.format("%02d.png", ++shots));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen " + file);
	}
}
