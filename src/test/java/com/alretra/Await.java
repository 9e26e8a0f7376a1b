package com.alretra;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alretra.adv.AdImageDownloader;
import com.alretra.adv.AdRequestThread;
import com.alretra.network.RequestThread;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import standin.StandInServer;

/** Waits for the app's threads, running the main looper meanwhile. */
public final class Await {

	public static void until(String what, BooleanSupplier condition) {
		for (int tries = 0; tries < 750; tries++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("waited in vain for " + what);
	}

	/** Fails unless the owner's Timer in that field is cancelled, for a cancelled Timer takes no task. */
	public static void cancelled(Object owner, String field) throws ReflectiveOperationException {
		Field timer = owner.getClass().getDeclaredField(field);
		timer.setAccessible(true);
		assertThrows(IllegalStateException.class, () -> ((Timer) timer.get(owner)).schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 60000));
	}

	/** Lets the request and download threads of earlier tests end, so that they touch no shared list. */
	public static void requestsEnded() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof RequestThread || thread instanceof AdRequestThread || thread instanceof AdImageDownloader) {
				thread.join(15000);
			}
		}
	}

	/** The first request of the type that the stand-in got from the part with this cartoon_id. */
	public static JSONObject request(String cartoonId, String type) {
		JSONObject[] found = new JSONObject[1];
		until(cartoonId + " " + type, () -> {
			synchronized (StandInServer.requests) {
				for (JSONObject request : StandInServer.requests) {
					if (cartoonId.equals(request.optString("cartoon_id")) && type.equals(request.optString("type"))) {
						found[0] = request;
						return true;
					}
				}
			}
			return false;
		});
		return found[0];
	}
}
