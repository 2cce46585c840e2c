/*
 * Opens HomeActivity on a fresh device the way the launcher does and lets the main looper settle.
 * It then renders the whole window into a bitmap and saves it as a PNG under target. Last, it
 * checks that empty storage shows the root folder with no note items.
 */
package com.evderex.genialwriting2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start: launches the home screen as the launcher does and writes a picture of it to target/home.png. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLicenceAppAbsent.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHome {

	@Test
	public void start() throws Exception {
		HomeJobsTest.newDevice();
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Runs posted main-thread work so the list and layout are finished before the window is
		// drawn and inspected.
		shadowOf(Looper.getMainLooper()).idle();

		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; a zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("user.dir") + "/target/home.png");
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Home screen: " + png.getAbsolutePath());

		// Empty storage: the root folder with no items, and the add button.
		assertEquals(activity.rootPath, activity.currentPath);
		assertEquals(0, activity.noteList.getChildCount());
		assertNotNull(activity.findViewById(200));
	}
}
