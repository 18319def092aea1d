/*
 * Checks two manifest registrations inside Robolectric's application. The Glide test expects the
 * manifest to list exactly one GlideModule, GlideConfiguration, and the built Glide singleton to
 * prefer ARGB_8888. The receiver test expects the soundboard PLAY action to resolve to
 * SoundboardIntentReceiver and, once delivered, to start no service or activity.
 */
package com.mivorio.dev769632.app969551;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.List;

/**
 * What the manifest registers besides the screens and services.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void glideBuildsThroughTheAppsModuleWithArgb8888() throws Exception {
		// ManifestParser reads the GlideModule entries from the app's manifest metadata; a second
		// module or none fails here.
		List<GlideModule> modules = new ManifestParser(app).parse();
		assertEquals(1, modules.size());
		assertTrue(modules.get(0) instanceof GlideConfiguration);

		// getDecodeFormat is not public on Glide, so reflection reads it from the instance
		// Glide.get builds through the module.
		Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
		decodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(app)));
	}

	@Test
	public void soundboardIntentReceiverIsRegisteredAndDoesNothing() {
		Intent intent = new Intent("com.mivorio.dev769632.app969551.soundboard.action.PLAY").setClass(app, SoundboardIntentReceiver.class);
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
		assertEquals(1, receivers.size());
		assertEquals(SoundboardIntentReceiver.class.getName(), receivers.get(0).activityInfo.name);

		// The main looper is idled so the receiver has run before the checks; the broadcast log
		// then holds only this one intent.
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(1, shadowOf(app).getBroadcastIntents().size());
	}
}
