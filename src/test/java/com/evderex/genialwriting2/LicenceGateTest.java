/*
 * Covers the ways the app stays unlicensed while ShadowLicenceAppAbsent stands in for the licence
 * app: a refusal broadcast, a stored key that fails the local check, the ad placeholder in the
 * editor, and a refused 4x1 widget setup. All tests share LicenseHelper's static licensed flag.
 * tearDown turns the licence receiver off and clears the flag after each test, so the next one
 * starts unlicensed.
 */
package com.evderex.genialwriting2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Environment;
import android.os.Looper;
import android.util.Xml;
import android.view.View;
import android.widget.RelativeLayout;

import com.evderex.genialwriting2.widget.NoteWidgetProvider_4x1;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLicenceAppAbsent.class)
public class LicenceGateTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		LicenseHelper.toggleReceiver(app, false);
		LicenseHelper.licensed = false;
	}

	@Test
	public void licenceAppRefusalLeavesAppUnlicensed() {
		AppSettings.loadSettings(app);
		LicenseHelper.checkLicense(app);
		assertFalse(LicenseHelper.licensed); // the licence app is absent

		// The flag is forced on first, so only the receiver handling the broadcast can turn it
		// back off.
		LicenseHelper.licensed = true;
		// Sent on the licence app's action with the extra the receiver reads; it is delivered when
		// the main looper idles.
		Intent refusal = new Intent("com.evderex.gwlicense.genialwriting");
		refusal.putExtra("Beahayden", "lOl01lO1l01l10O0O1l");
		app.sendBroadcast(refusal);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(LicenseHelper.licensed);
	}

	@Test
	public void storedKeyThatFailsTheLocalCheckStaysUnlicensed() throws Exception {
		AppSettings.loadSettings(app);
		// A fixed device id plus a key file on external storage; the stored key does not pass the
		// check for this id, so the flag stays off.
		AppSettings.deviceId = "358240051111110";
		FileWriter w = new FileWriter(new File(Environment.getExternalStorageDirectory(), "GenialWriting.license"));
		w.write("0123456789abcdef");
		w.close();
		LicenseHelper.checkLicense(app);
		assertFalse(LicenseHelper.licensed);
		// The statics set for this test are put back so later tests do not read them.
		AppSettings.deviceId = null;
		AppSettings.productKey = "";
	}

	@Test
	public void unlicensedEditorShowsAdPlaceholderAndKeepsRoomForIt() {
		// The editor is opened on the storage folder, so the folder is created first.
		new File(LicenseHelper.getStoragePath()).mkdirs();
		Intent intent = new Intent(app, PaperActivity.class);
		intent.putExtra("WrkPth", LicenseHelper.getStoragePath());
		PaperActivity a = Robolectric.buildActivity(PaperActivity.class, intent).setup().get();
		// Waits up to 3000 rounds of 10 ms (about 30 s) for the progress dialog to be cleared,
		// running main-looper work between checks.
		for (int i = 0; i < 3000 && a.progressDialog != null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			LockSupport.parkNanos(10000000L);
		}
		View ad = a.adView;
		assertNotNull(ad);
		assertEquals("Ad", ad.getContentDescription());
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertTrue(ad.isAttachedToWindow());
		// The paper keeps a bottom margin of one button height, and its bottom edge stays at or
		// above the ad's top.
		RelativeLayout.LayoutParams paper = (RelativeLayout.LayoutParams) a.paperView.getLayoutParams();
		assertEquals(UiHelper.buttonHeight, paper.bottomMargin);
		assertTrue(a.paperView.getBottom() <= ad.getTop());
	}

	@Test
	public void configuringA4x1WidgetIsRefusedWhileUnlicensed() throws Exception {
		HomeJobsTest.newDevice();
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app, NoteWidgetProvider_4x1.class);
		XmlResourceParser parser = app.getResources().getXml(R.xml.widget_4x1);
		// Skips to the first start tag, the provider's root, and reads its minHeight in pixels,
		// defaulting to 0.
		while (parser.next() != XmlResourceParser.START_TAG) {
		}
		TypedArray size = app.obtainStyledAttributes(Xml.asAttributeSet(parser), new int[] { android.R.attr.minHeight });
		info.minHeight = size.getDimensionPixelSize(0, 0);
		size.recycle();
		// Widget id 7 is bound to the 4x1 provider so the configure intents below name a bound
		// widget.
		shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(7, info);

		// The second home screen, started directly with a widget id, refuses it the same way.
		for (Class<? extends Activity> screen : Arrays.asList(HomeActivity.class, MainActivity.class)) {
			Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
			configure.setClass(app, screen);
			configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
			// Each screen starts with the configure action and id 7; while unlicensed it shows a
			// dialog titled with the full-version message, and its negative button finishes the
			// screen with RESULT_CANCELED.
			Activity home = Robolectric.buildActivity(screen, configure).setup().get();
			shadowOf(Looper.getMainLooper()).idle();

			AlertDialog refusal = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertNotNull(refusal);
			assertEquals(app.getString(R.string.widget_need_full_version), shadowOf(refusal).getTitle().toString());
			refusal.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(home.isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(home).getResultCode());
		}
	}
}
