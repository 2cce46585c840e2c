/*
 * Drives the note widget end to end: setUp binds widget 7 in the shadow AppWidgetManager, notes
 * are typed into PaperActivity and saved with Back, and HomeActivity, started with the configure
 * action, ties the widget to one of them. The tests read the PNG the widget is drawn into and
 * count its dark pixels, follow a tap into the editor, and call both providers directly.
 */
package com.evderex.genialwriting2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.evderex.genialwriting2.widget.NoteWidgetProvider_4x4;
import com.evderex.genialwriting2.widget.UpdateWidgetService;

import java.io.File;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The home-screen widget: configured in HomeActivity, drawn by UpdateWidgetService, opened and refreshed; the root-package providers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLicenceAppAbsent.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {

	/**
	 * Widget id bound in setUp; the drawn images are named widget_7.png or widget-7.png.
	 */
	private static final int ID = 7;
	private Application app;
	private String root;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		HomeJobsTest.newDevice();
		root = LicenseHelper.getStoragePath();
		new File(root).mkdirs();
		// a 4x4 widget as the launcher binds it, sized as res/xml/widget_4x4 gives
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app, NoteWidgetProvider_4x4.class);
		// 294 dp turned into pixels with the display density, e.g. 588 px at density 2.
		info.minWidth = info.minHeight = (int)(294 * app.getResources().getDisplayMetrics().density);
		info.resizeMode = AppWidgetProviderInfo.RESIZE_BOTH;
		shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(ID, info);
	}

	@Test
	public void configuredWidgetShowsTheNoteOpensItAndFollowsEdits() {
		HomeActivity home = configure(newNote("Hi"));
		assertEquals(Activity.RESULT_OK, shadowOf(home).getResultCode());
		assertEquals(ID, shadowOf(home).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

		File image = app.getFileStreamPath("widget_" + ID + ".png");
		Bitmap b = BitmapFactory.decodeFile(image.getPath());
		// Pixel value 0 is fully transparent, so the bottom-left corner lies outside the drawn
		// page while the centre is opaque.
		assertEquals(0, b.getPixel(1, b.getHeight() - 1));                        // outside the page
		assertEquals(0xff, b.getPixel(b.getWidth() / 2, b.getHeight() / 2) >>> 24); // on the page
		int ink = ink(b);
		assertTrue(ink > 0);                                                       // the note's text

		// a tap opens the note in the editor; an edit redraws the widget into its other file
		View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(ID);
		widget.findViewById(R.id.widget_image).performClick();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(PaperActivity.class.getName(), tap.getComponent().getClassName());
		PaperActivity a = Robolectric.buildActivity(PaperActivity.class, tap).setup().get();
		// Waits until the editor has dropped its progressDialog before the paper length is read;
		// "Hi" gives a length of 2.
		waitFor(() -> a.progressDialog == null);
		assertEquals(2, a.paperView.getLength());
		a.findViewById(PaperActivity.BUTTON_EDIT).performClick();
		a.paperView.paper.onCreateInputConnection(new EditorInfo()).commitText("!", 1);
		saveAndClose(a);
		// After the edit the drawing moves from the underscore name to the hyphen name, and the
		// new image has more ink because "!" was added.
		assertFalse(image.exists());
		assertTrue(ink(BitmapFactory.decodeFile(app.getFileStreamPath("widget-" + ID + ".png").getPath())) > ink);
	}

	@Test
	public void widgetOfRemovedNoteShowsTextViewAndDeletingItClearsPrefs() {
		// Points the widget at 1.ZGW, which no test here has written.
		HomeActivity.saveWidgetPrefs(app, ID, root, "1.ZGW", false);
		app.sendBroadcast(new Intent("com.evderex.genialwriting2.UpdateBySync"));
		shadowOf(Looper.getMainLooper()).idle();
		// The broadcast leads to a started service intent, which handleIntent runs on the test
		// thread so its result is ready at once.
		Intent update = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(UpdateWidgetService.class, update).handleIntent();
		assertTrue(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(ID) instanceof TextView);

		new NoteWidgetProvider_4x4().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID));
		assertNull(HomeActivity.getWidgetPath(app, ID));
		assertNull(HomeActivity.getWidgetFilename(app, ID));
	}

	@Test
	public void rootProviderDrawsTheChosenNoteAndForgetsItsWidget() {
		String name = newNote("Hi");
		configure(name);
		// the root-package set: built but registered nowhere; landscape, where a resizable widget takes the screen width
		com.evderex.genialwriting2.NoteWidgetProvider_4x4 provider = new com.evderex.genialwriting2.NoteWidgetProvider_4x4();
		// Switches the configuration to landscape before onUpdate, so the drawn bitmap is expected
		// to be as wide as the display in pixels.
		RuntimeEnvironment.setQualifiers("+land");
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		provider.onUpdate(app, manager, new int[] {ID});
		Bitmap b = BitmapFactory.decodeFile(app.getFileStreamPath("widget-" + ID + ".png").getPath());
		assertEquals(app.getResources().getDisplayMetrics().widthPixels, b.getWidth());
		assertTrue(ink(b) > 0);

		new File(root, name).delete();
		provider.onUpdate(app, manager, new int[] {ID});
		assertTrue(shadowOf(manager).getViewFor(ID) instanceof TextView);

		provider.onDeleted(app, new int[] {ID});
		assertNull(HomeActivity.getWidgetPath(app, ID));
		assertFalse(app.getFileStreamPath("widget-" + ID + ".png").exists());
	}

	/** Chooses the note for widget ID in HomeActivity, started by the launcher to configure it. */
	private HomeActivity configure(String name) {
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(app, HomeActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, configure).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Selects the note's row, found by its file name in the window's view tree.
		home.selectedView = (GwNoteItemView)find(home.getWindow().getDecorView(), name);
		// Calls the listener's end-of-animation step directly with no animation object, so the
		// choice completes without running an animation.
		new OpenAfterAnimationListener(home).onAnimationEnd(null);
		return home;
	}

	/** A note written with the keyboard in a new PaperActivity and saved by Back; returns its file name. */
	private String newNote(String text) {
		Intent it = new Intent(app, PaperActivity.class).putExtra("WrkPth", root);
		PaperActivity a = Robolectric.buildActivity(PaperActivity.class, it).setup().get();
		waitFor(() -> a.progressDialog == null);
		// Types the text through the paper's input connection, as a soft keyboard would commit it.
		a.paperView.paper.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
		saveAndClose(a);
		// The FlNe extra of the editor's result is the saved file name, later matched by find.
		return shadowOf(a).getResultIntent().getStringExtra("FlNe");
	}

	private static void saveAndClose(PaperActivity a) {
		a.findViewById(PaperActivity.BUTTON_EDIT).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The activity is awaited until it is finishing, with the looper kept running meanwhile.
		waitFor(a::isFinishing);
	}

	/** Runs the main looper while background tasks work, until the condition holds. */
	static void waitFor(BooleanSupplier done) {
		// 6000 rounds of about 10 ms give a timeout near 60 seconds before the AssertionError.
		for (int i = 0; i < 6000; i++) {
			// Idling first delivers what background work posted to the main thread before the
			// condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			LockSupport.parkNanos(10000000L); // real time: the save runs on a background thread
		}
		throw new AssertionError("timed out");
	}

	/** Number of near-black pixels: text on the page. */
	private static int ink(Bitmap b) {
		int n = 0;
		// The mask keeps alpha and the top two bits of each colour, so a pixel counts when it is
		// opaque with every channel below 0x40: 0xff3f3f3f counts, 0xff404040 does not.
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				if ((b.getPixel(x, y) & 0xffc0c0c0) == 0xff000000)
					n++;
		return n;
	}

	private static View find(View view, String fileName) {
		// Depth-first: a view matches when its tag is a NoteRecord whose name maps to fileName;
		// children are searched in order, the first match wins, and null comes back when none
		// matches.
		if (view.getTag() instanceof NoteRecord && fileName.equals(AppSettings.toFileName(((NoteRecord)view.getTag()).name)))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				View found = find(((ViewGroup)view).getChildAt(i), fileName);
				if (found != null)
					return found;
			}
		return null;
	}
}
