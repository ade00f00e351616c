package com.drameria.filejiami;

import android.content.Intent;
import android.os.Looper;

import com.drameria.ad.util.AdManager;
import com.drameria.filejiami.util.DataBaseUtil;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** What the file locker's tests share: a clean start and waiting on the app's threads. */
public final class TestSupport {

	/**
	 * Forgets the database helper that an earlier test's application left behind, and points the
	 * ad host at a closed loopback port, so the ad code's requests fail here at once.
	 */
	public static void reset() throws Exception {
		// These statics outlive a test's application; the names must match DataBaseUtil's fields.
		for (String name : new String[] { "dbUtil", "db", "spf" }) {
			Field f = DataBaseUtil.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		// Only public statics whose names end in _URL.
		for (Field f : AdManager.class.getFields()) {
			if (f.getName().endsWith("_URL")) {
				// Nothing listens on loopback port 1.
				f.set(null, "http://127.0.0.1:1/" + f.getName());
			}
		}
	}

	/** The next started service of that class, skipping the others (the ad service starts too). */
	public static Intent nextService(Class<?> service) {
		Intent intent;
		// Services of other classes are consumed and lost.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(service.getName())) {
				return intent;
			}
		}
		return null;
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds of 20 ms make the ten seconds; the last check follows one more idle.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}
}
