package com.evderex.genialwriting2;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Dialogs of another version that nothing opens (J17): shown on the home screen, each keeps the choice made. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLicenceAppAbsent.class)
public class OtherDialogsTest {

	@Test
	public void eachDialogKeepsTheChoiceMade() throws Exception {
		HomeJobsTest.newDevice();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		AppSettings.penType = AppSettings.LINE_SPACING_NORMAL;
		AppSettings.nibStyle = 1;
		NoteOptionDialog option = new NoteOptionDialog(home);
		option.show();
		option.findViewById(52).performClick();  // big line spacing
		option.show();
		option.findViewById(102).performClick(); // Arabic
		assertEquals(AppSettings.LINE_SPACING_BIG, AppSettings.penType);
		assertEquals(3, AppSettings.nibStyle);

		SetPenWidthDialog width = new SetPenWidthDialog(home, 10);
		width.show();
		ViewGroup column = (ViewGroup)((ViewGroup)width.findViewById(android.R.id.content)).getChildAt(0);
		((SeekBar)column.getChildAt(1)).setProgress(5);
		column.getChildAt(2).performClick(); // OK
		assertEquals(16, width.mPenWidth);

		HomeSettingDlg wallpaper = new HomeSettingDlg(home, new HomeSelectionListener(home)::onPatternSelected);
		wallpaper.show();
		wallpaper.findViewById(104).performClick();
		assertEquals(AppSettings.HOME_THEME_LIGHT2, AppSettings.paperPattern);

		ShareFileTypeDialog share = new ShareFileTypeDialog(home);
		for (int type : new int[] {ShareFileTypeDialog.ID_BTN_JPEG, ShareFileTypeDialog.ID_BTN_PDF, ShareFileTypeDialog.ID_BTN_CANCEL}) {
			share.show();
			share.findViewById(type).performClick();
			assertEquals(type, share.mShareType);
		}
	}
}
