/*
 * Checks several dialogs and two custom views by driving them as a user would. Each dialog is
 * built on a home activity, shown, and clicked, and the test then reads the choice back from the
 * static AppSettings fields or from the dialog's own field. The cover strip and flat button get
 * synthetic touch events from touch(), which sends them straight to onTouchEvent with a chosen
 * event time. settle() then runs the main looper and scroll frames so that any animation finishes
 * before the result is read.
 */
package com.evderex.genialwriting2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;

import com.evderex.genialwriting2.ui.CoverSelector;
import com.evderex.uikit.ZpFlatButton;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Dialogs of another version that nothing opens: shown on the home screen, each keeps the choice made; and its controls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLicenceAppAbsent.class)
public class OtherDialogsTest {

	/**
	 * AppSettings is static and shared with the activity, so the expected values are read from it
	 * right after each click.
	 */
	@Test
	public void eachDialogKeepsTheChoiceMade() throws Exception {
		// Resets the device state and preferences before the home activity is built.
		HomeJobsTest.newDevice();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Known starting values mean the asserts below can only pass if the clicks changed them,
		// for example languageType going from 1 to 3.
		AppSettings.lineSpacingLevel = AppSettings.LINE_SPACING_NORMAL;
		AppSettings.languageType = 1;
		NoteOptionDialog option = new NoteOptionDialog(home);
		option.show();
		option.findViewById(52).performClick();  // big line spacing
		// Shown again before the second choice, as a user reopens the dialog.
		option.show();
		option.findViewById(102).performClick(); // Arabic
		assertEquals(AppSettings.LINE_SPACING_BIG, AppSettings.lineSpacingLevel);
		assertEquals(3, AppSettings.languageType);

		SetPenWidthDialog width = new SetPenWidthDialog(home, 10);
		width.show();
		// The controls are found by position: the first child of the content view is the dialog's
		// column, child 1 is the seek bar and child 2 the OK button. Reordering the dialog's
		// layout breaks these lookups.
		ViewGroup column = (ViewGroup)((ViewGroup)width.findViewById(android.R.id.content)).getChildAt(0);
		((SeekBar)column.getChildAt(1)).setProgress(5);
		column.getChildAt(2).performClick(); // OK
		// Starting from width 10, progress 5 comes out as a width of 16.
		assertEquals(16, width.mPenWidth);

		// The chosen pattern reaches AppSettings.paperPattern through the HomePatternListener
		// bound to the home activity.
		HomeSettingDlg wallpaper = new HomeSettingDlg(home, new HomePatternListener(home)::onPatternSelected);
		wallpaper.show();
		wallpaper.findViewById(104).performClick();
		assertEquals(AppSettings.HOME_THEME_LIGHT2, AppSettings.paperPattern);

		ShareFileTypeDialog share = new ShareFileTypeDialog(home);
		// One dialog serves all three presses. Cancel is included because its id is stored in
		// mShareType just like the file types.
		for (int type : new int[] {ShareFileTypeDialog.ID_BTN_JPEG, ShareFileTypeDialog.ID_BTN_PDF, ShareFileTypeDialog.ID_BTN_CANCEL}) {
			share.show();
			share.findViewById(type).performClick();
			assertEquals(type, share.mShareType);
		}
	}

	/** The cover strip (covers 90 wide, 30 apart, in a 480 px view): a tap on the centre cover stays, a slow drag of two covers lands two on. */
	@Test
	public void coverStripFollowsTapsAndDrags() {
		// Covers 90 wide and 30 apart give a pitch of 120 px per cover.
		Bitmap cover = Bitmap.createBitmap(90, 120, Bitmap.Config.ARGB_8888);
		// The strip starts with cover 1 selected out of four.
		CoverSelector strip = new CoverSelector(RuntimeEnvironment.getApplication(), 1, new Bitmap[] {cover, cover, cover, cover});
		strip.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		strip.layout(0, 0, 480, 200);
		settle(strip);
		// Down at 0 ms and up at 50 ms with no move and x unchanged at 240, the centre of the 480
		// px view, make a tap on the centred cover.
		touch(strip, MotionEvent.ACTION_DOWN, 0, 240);
		touch(strip, MotionEvent.ACTION_UP, 50, 240);
		settle(strip);
		assertEquals(1, strip.getSelectedIndex());

		// The drag runs left from x 400 to 160, which is 240 px or two pitches of 120, so the
		// selection goes from 1 to 3. Moves are 200 ms apart, over four seconds in total, which
		// keeps the release slow.
		touch(strip, MotionEvent.ACTION_DOWN, 1000, 400);
		for (int i = 1; i <= 12; i++)
			touch(strip, MotionEvent.ACTION_MOVE, 1000 + 200 * i, 400 - 20 * i);
		touch(strip, MotionEvent.ACTION_UP, 4000, 160);
		settle(strip);
		assertEquals(3, strip.getSelectedIndex());
	}

	/** A quick tap on a flat button in a scrolling list clicks once. */
	@Test
	public void flatButtonInAScrollingListClicksOnce() {
		// The looper is idled after setContentView so the layout pass and pending messages finish
		// before the touch.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ScrollView list = new ScrollView(a);
		ZpFlatButton button = new ZpFlatButton(a, "OK");
		list.addView(button);
		a.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();
		// A one-element array lets the lambda count clicks, because a lambda can only capture
		// effectively final locals.
		int[] clicks = {0};
		button.setOnClickListener(v -> clicks[0]++);
		touch(button, MotionEvent.ACTION_DOWN, 0, 10);
		touch(button, MotionEvent.ACTION_UP, 50, 10);
		// View delivers a click by posting it to the main looper, so the count is read only after
		// idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, clicks[0]);
	}

	/**
	 * Sends the event straight to the view's onTouchEvent, so no parent can intercept it. The down
	 * time is 0 and y is fixed at 10. The event is recycled back to MotionEvent's pool once it has
	 * been handled.
	 */
	private static void touch(View v, int action, long time, float x) {
		MotionEvent e = MotionEvent.obtain(0, time, action, x, 10, 0);
		v.onTouchEvent(e);
		e.recycle();
	}

	/** Runs the strip's scroll to its end, as drawing frames do. */
	private static void settle(CoverSelector strip) {
		// Moves the clock one second past the scroll's start. The two computeScroll calls then
		// play the frames that apply the scroller's position.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		strip.computeScroll();
		strip.computeScroll();
	}
}
