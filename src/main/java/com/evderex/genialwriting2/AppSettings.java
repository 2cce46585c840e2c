/*
 * Holds the app's settings as static fields, loads them once from private shared preferences and
 * writes them back in groups. loadSettings(Context) must run first: it opens the preferences that
 * saveSettings, setStoredValue and savePurchaseStatus need, and they skip the write while it is
 * missing. The fields are read and written directly by the rest of the program, so changes stay in
 * memory until a save. Separate helpers keep the product key in a license file in external
 * storage, fetch an ad list over HTTP at most once per week number, and filter and sort note
 * files.
 */
package com.evderex.genialwriting2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Comparator;

/**
 * All members are static; the class is used without instances.
 */
public final class AppSettings {
    // ------------------------------------
    private static final String TAG = "AppSettings";

    // ------------------------------------
    public static final int WriteArea_Height_Max =  520;
    /**
     * Bounds for the write area height; writeHeight itself defaults to 460 when loaded.
     */
    public static final int WriteArea_Height_Min =  240;
    
    // ------------------------------------
    public static final byte LINE_SPACING_NORMAL = 0;
    /**
     * Values of lineSpacingLevel, stored under KEY_LINESPACING_LEVEL; NORMAL is also the load
     * default.
     */
    public static final byte LINE_SPACING_SMALL = 1;
    public static final byte LINE_SPACING_BIG = 2;

    /**
     * Values of paperPattern; DARK2 is used when nothing is stored.
     */
    public static final byte HOME_THEME_DARK1 = 1;
    public static final byte HOME_THEME_LIGHT1 = 2;
    public static final byte HOME_THEME_DARK2 = 3;
    public static final byte HOME_THEME_LIGHT2 = 4;

    /**
     * Values of EditorLayout, read by isEditorTabletLayout; BY_SYSTEM leaves the choice to the
     * screen size.
     */
    public static final byte EDITOR_LAYOUT_BY_SYSTEM = 0;
    public static final byte EDITOR_LAYOUT_USER_PHONE = 1;
    public static final byte EDITOR_LAYOUT_USER_TABLET = 2;
    
    // ------------------------------------
    public static final String EXT_ZGW = "ZGW";
    public static final String EXT_XML = "XML";
    public static final String EXT_PNG = "PNG";
    public static final String EXT_JPG = "JPG";
    public static final String EXT_PDF = "PDF";
    public static final String TMP_EXT_NAME = "TMP";
    
    // ------------------------------------
    public static final String KEY_PROFILE_NAME = "GenialWriting";
    
    // ------------------------------------
    public static final String SHARE_IMAGE_MIMETYPE = "image/jpeg";
    
    // ------------------------------------
    public static final String SAVE_FOLDER_V1 = "GenialWriting";
    public static final String SAVE_FOLDER_V2 = "GenialWriting2";

    // ------------------------------------
    private final static String KEY_OK_REGCODE = "OkRegCode";
    /**
     * Preference keys; renaming one makes the stored value unreachable and the load default
     * applies.
     */
    private final static String KEY_LINESPACING_LEVEL = "LnSpLvl";
    private final static String KEY_KEEP_SCREEN_ON = "KpScrnOn";
    private final static String KEY_AUTO_INPUT_WAIT_SEC = "AutoInputWaitSec";
    private final static String KEY_AUTO_INPUT_TRIGGER = "AutoInputTrigger";
    private final static String KEY_WRITE_MODE_BOTTOM_MARGIN = "WrArBoMr";
    private final static String KEY_WRITE_AREA_HEIGHT = "WrArHeight";
    private final static String KEY_EDITOR_LAYOUT = "EdLayO";
    private final static String KEY_HOME_THEME = "HmTm";
    private final static String KEY_NOTE_LIST_STYLE = "NtLstStyle";
    /**
     * Used with a suffix 1 to 3, one key per pen slot, e.g. "PenColor2" for penColors[1].
     */
    private final static String KEY_PEN_COLOR = "PenColor";
    private final static String KEY_PEN_WIDTH = "PenWidth";
    private final static String KEY_SEL_PEN_COLOR_IDX = "SelPenColorIdx";
    private final static String KEY_SEL_PEN_WIDTH_IDX = "SelPenWidthIdx";
    private final static String KEY_PURCHASE_STATUS = "BiPuSt";
    private final static String KEY_LAST_EXEC_VERSION_CODE = "LaExVeCo";
    private final static String KEY_AD_ByTurns = "AdByTurns";
    private final static String KEY_AD_UpdateOptWeekOfYear = "UpOptWeekOfYear";
    private final static String KEY_AD_SEQUENCE = "AdSequence";
    private final static String KEY_LANGUAGE_TYPE = "LangType";
    private final static String KEY_UPDATE_DB_TIME = "UPDBT";

    // ------------------------------------
    public static String deviceId;
    public static long lUpdateBillDbTimeMillis;
    public static boolean isBillingPurchased;
    public static boolean firstRun;
    public static int lastVersionCode;

    public static int paperPattern;
    public static int EditorLayout;

    public static int writeHeight;
    public static int bottomMargin;

    /**
     * Both indexes are 1-based: 1 selects slot 0 of penColors or penWidths.
     */
    public static int penColorIndex;
    public static int penWidthIndex;
    public static boolean keepScreenOn;
    public static boolean autoHide;
    public static float autoHideDelay;

    public static int lineSpacingLevel;
    public static int languageType;

    public static int listStyle;

    /**
     * Three pen slots, filled by loadSettings from the palette and from 12, 20 and 28 dp.
     */
    public static int[] penColors = new int[3];
    public static int[] penWidths = new int[3];
    
    // ------------------------------------
    public static int adIndex;
    /**
     * Week number of the last successful ad fetch; loadSettings sets -1 when none is stored, so
     * the first setCurrentWeek call always fetches.
     */
    public static int adStatus = 0;
    /**
     * Comma-separated digits from the ad server, or null until one reply was accepted.
     */
    public static String adIds = null;
    
    // ------------------------------------
    public static String productKey = "";

    /**
     * Null until the first loadSettings(Context); its presence is what makes later loads return
     * early.
     */
    private static SharedPreferences m_Preferences;

    private static final String STR_LICENSE_FILE = "GenialWriting.license";

    public static int getSelectPenColor() {
	// Turns the 1-based index into an array slot, e.g. index 2 gives penColors[1]; 0 or anything
	// above 3 falls back to opaque black.
	int nPcIdx = penColorIndex -1;
	if (nPcIdx >= 0 && nPcIdx < 3)
	    return penColors[nPcIdx];
	return 0xff000000;
    }
    


    /**
     * 畫面是否變成 for 平板
     *  1) 螢幕大小 >= 2
     *  2) 手動設定使用平板UI
     */
    public static boolean isEditorTabletLayout() {
	// A size class of 2 or more picks the tablet layout unless the user forced phone or tablet
	// below.
	boolean bUseTabletLayout = UiHelper.sizeClass >= 2;
	switch (EditorLayout) {
	case EDITOR_LAYOUT_USER_PHONE:
	    bUseTabletLayout = false;
	    break;
	case EDITOR_LAYOUT_USER_TABLET:
	    bUseTabletLayout = true;
	    break;
	}
	return bUseTabletLayout;
    }

    // -------------------------------------------------------

    public static void loadSettings(final Context context) {
	// Screen metrics are set first because the pen width defaults below are converted from dp.
	UiHelper.initMetrics(context);
	if (deviceId == null)
	    deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	
	// Preferences are read only once; a repeated call refreshes only the metrics.
	if (null != m_Preferences)
	    return;
	
	m_Preferences = context.getSharedPreferences(KEY_PROFILE_NAME, Context.MODE_PRIVATE);
	Log.v(TAG, "Initialize...");
	
	do {
	    EditorLayout = m_Preferences.getInt(KEY_EDITOR_LAYOUT, AppSettings.EDITOR_LAYOUT_BY_SYSTEM);
	    lastVersionCode = m_Preferences.getInt(KEY_LAST_EXEC_VERSION_CODE, 0);
	    paperPattern = m_Preferences.getInt(KEY_HOME_THEME, AppSettings.HOME_THEME_DARK2);
	    listStyle = m_Preferences.getInt(KEY_NOTE_LIST_STYLE, 0);
	    
	    String str = null;

	    do {
		// A stored version code of 0 means the app never saved one, which counts as the first run.
		if (lastVersionCode == 0)
		    firstRun = true;
		lUpdateBillDbTimeMillis = m_Preferences.getLong(KEY_UPDATE_DB_TIME, 0);
		isBillingPurchased = m_Preferences.getBoolean(KEY_PURCHASE_STATUS, false);

		penColorIndex = m_Preferences.getInt(KEY_SEL_PEN_COLOR_IDX, 1);
		penColors[0] = m_Preferences.getInt(KEY_PEN_COLOR + 1, ZColorPickerDialog.COLOR_PALLET[0]);
		penColors[1] = m_Preferences.getInt(KEY_PEN_COLOR + 2, ZColorPickerDialog.COLOR_PALLET[3]);
		penColors[2] = m_Preferences.getInt(KEY_PEN_COLOR + 3, ZColorPickerDialog.COLOR_PALLET[9]);

		penWidthIndex = m_Preferences.getInt(KEY_SEL_PEN_WIDTH_IDX, 1);
		penWidths[0] = m_Preferences.getInt(KEY_PEN_WIDTH + 1, UiHelper.dpToPx(12));
		penWidths[1] = m_Preferences.getInt(KEY_PEN_WIDTH + 2, UiHelper.dpToPx(20));
		penWidths[2] = m_Preferences.getInt(KEY_PEN_WIDTH + 3, UiHelper.dpToPx(28));

		keepScreenOn = m_Preferences.getBoolean(KEY_KEEP_SCREEN_ON, false);
		autoHide = m_Preferences.getBoolean(KEY_AUTO_INPUT_TRIGGER, true);
		autoHideDelay = m_Preferences.getFloat(KEY_AUTO_INPUT_WAIT_SEC, 0.7f);

		writeHeight = m_Preferences.getInt(KEY_WRITE_AREA_HEIGHT, 460);
		// A negative stored height falls back to the 460 default.
		if (writeHeight < 0)
		    writeHeight = 460;
		bottomMargin = m_Preferences.getInt(KEY_WRITE_MODE_BOTTOM_MARGIN, 70);

		lineSpacingLevel = m_Preferences.getInt(KEY_LINESPACING_LEVEL, 0);

		// 0: not set yet, 1: system language, 2: ja / zh / ko
		languageType = m_Preferences.getInt(KEY_LANGUAGE_TYPE, 0); 
		
		// Detected only while unset; saveSettings always stores the result, so detection happens
		// once per install. E.g. locale "ja_JP" gives 2, "en_US" gives 1.
		if (languageType == 0) {
		    str = context.getResources().getConfiguration().locale.toString();
		    languageType = 1;
		    char[] c_arr = str.toCharArray();
		    if (str.length() >= 2
		    && ((c_arr[0] == 'j' && c_arr[1] == 'a')
		    ||  (c_arr[0] == 'z' && c_arr[1] == 'h')
		    ||  (c_arr[0] == 'k' && c_arr[1] == 'o')) )
		    {
			languageType = 2;
		    }
		}
		
		// Missing ad week loads as -1, which never equals a real week, so setCurrentWeek fetches.
		adStatus = m_Preferences.getInt(KEY_AD_UpdateOptWeekOfYear, -1);
		adIndex = m_Preferences.getInt(KEY_AD_ByTurns, 0);
		adIds = m_Preferences.getString(KEY_AD_SEQUENCE, null);
	    } while (false);

	} while (false);
    }

    public static void saveSettings(boolean saveGeneral, boolean saveAdvanced) {
	Log.v(TAG, "Save changed...");
	// Nothing is written before loadSettings(Context) opened the preferences.
	if (null == m_Preferences) {
	    return;
	}
	SharedPreferences.Editor editor = m_Preferences.edit();

	// Key, billing, ad and language values are written on every call; the two flags add the
	// general and advanced groups.
	editor.putString(KEY_OK_REGCODE, productKey);
	
	editor.putLong(KEY_UPDATE_DB_TIME, lUpdateBillDbTimeMillis);
	editor.putBoolean(KEY_PURCHASE_STATUS, isBillingPurchased);
	

	editor.putInt(KEY_AD_UpdateOptWeekOfYear, adStatus);
	// A null list is skipped so an earlier stored list survives.
	if (null != adIds) {
	    editor.putString(KEY_AD_SEQUENCE, adIds);
	}

	editor.putInt(KEY_LINESPACING_LEVEL, lineSpacingLevel);
	editor.putInt(KEY_LANGUAGE_TYPE, languageType);

	if (saveGeneral) {
	    editor.putInt(KEY_EDITOR_LAYOUT, EditorLayout);
	    editor.putInt(KEY_LAST_EXEC_VERSION_CODE, lastVersionCode);
	    editor.putInt(KEY_HOME_THEME, paperPattern);
	    editor.putInt(KEY_NOTE_LIST_STYLE, listStyle);
	}
	
	if (saveAdvanced) {
	    editor.putInt(KEY_AD_ByTurns, adIndex);
	    
	    editor.putInt(KEY_SEL_PEN_COLOR_IDX, penColorIndex);
	    editor.putInt(KEY_SEL_PEN_WIDTH_IDX, penWidthIndex);
	    for (int i=0; i<3; ++i) {
		editor.putInt(KEY_PEN_COLOR + (i+1), penColors[i]);
		editor.putInt(KEY_PEN_WIDTH + (i+1), penWidths[i]);
	    }

	    editor.putBoolean(KEY_KEEP_SCREEN_ON, keepScreenOn);
	    editor.putFloat(KEY_AUTO_INPUT_WAIT_SEC, autoHideDelay);
	    editor.putBoolean(KEY_AUTO_INPUT_TRIGGER, autoHide);
	    editor.putInt(KEY_WRITE_AREA_HEIGHT, writeHeight);
	    editor.putInt(KEY_WRITE_MODE_BOTTOM_MARGIN, bottomMargin);
	}
	
	// commit() writes synchronously and blocks the caller until the file is stored.
	editor.commit();
	
    }
    
    // save time of last DbUpdate
    public static void setStoredValue(long time) {
	// The field is updated even when preferences are not open yet; only the stored copy is
	// skipped.
	lUpdateBillDbTimeMillis = time;
	if (null != m_Preferences) {
	    m_Preferences.edit().putLong(KEY_UPDATE_DB_TIME, time).commit();
	}
	Log.v(TAG, "saveDbOverdueTime : " + time);
    }
    
    public static void savePurchaseStatus(boolean buyItem) {
	isBillingPurchased = buyItem;
	if (null != m_Preferences) {
	    m_Preferences.edit().putBoolean(KEY_PURCHASE_STATUS, buyItem).commit();	   
	}
	Log.v(TAG, "savePurchaseStatus : " + (buyItem ? "Purchased" : "Not buy"));
    }



    public static String joinPath(final String strPath, final String strFileName) {
	// E.g. ("/sdcard/GenialWriting2", "a.ZGW") gives "/sdcard/GenialWriting2/a.ZGW"; no check for
	// an existing separator.
	return String.format("%s%s%s", strPath, File.separator, strFileName);
    }

    public static String toFileName(final String strFullPath) {
	return FileUtils.lastPathComponent(strFullPath);
    }

    public static String getTempPath(Context context) {
	// The context is not used; the path depends only on LicenseHelper's storage path.
	return String.format("%s%sClipboard.%s", LicenseHelper.getStoragePath(), File.separator, TMP_EXT_NAME);
    }


    // do a HTTP GET request
    public static void setCurrentWeek(Context context, int byPassWeekOfYear) {
	Log.v(TAG, "updateAdOption...");
	
	int nLastWeek = adStatus;
	int nNewWeek = byPassWeekOfYear;
	// Same week as the last successful fetch: no request is made.
	if (nLastWeek == nNewWeek)
	    return;

	String locale = context.getResources().getConfiguration().locale.toString();

	String url = "http://ads.example/ad_query?ad-opt=" + locale;
	try {
	    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
	    // Only the read timeout is set; readLine waits at most 6 s for data.
	    connection.setReadTimeout(6000);
	    BufferedReader bf = new BufferedReader(new InputStreamReader(connection.getInputStream()), 1024);
	    String strReply;
	    try {
		strReply = bf.readLine();
	    } finally {
		bf.close();
		connection.disconnect();
	    }

	    // Only a non-empty reply of digits and commas is kept; otherwise adStatus stays old so the
	    // next call fetches again. The values are not stored until saveSettings.
	    if ((null != strReply && strReply.length() >= 1) && strReply.matches("[0-9,]+")) {
		adIds = strReply;
		adStatus = nNewWeek;
	    }
	} catch (ExceptionInInitializerError e) {
	    e.printStackTrace();
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    // -------------------------------------------------------
    
    protected static boolean settingsExist() {
	// The license file sits at the root of external storage, not in a save folder.
	final String strLicensePathName = Environment.getExternalStorageDirectory().getAbsolutePath()
		+ File.separator + STR_LICENSE_FILE;
	return FileUtils.fileExists(strLicensePathName);
    }

    protected static boolean loadSettings() {
	final String strLicensePathName = Environment.getExternalStorageDirectory().getAbsolutePath()
		+ File.separator + STR_LICENSE_FILE;
	boolean bFoundAndOK = false;
	try {
	    FileReader fin = new FileReader(strLicensePathName);
	    char[] chReginfo = new char[16];
	    // Reads up to 16 characters into the buffer and takes the whole buffer as the key unless
	    // the file was already at its end.
	    if (-1 != fin.read(chReginfo)) {
		productKey = String.valueOf(chReginfo);
		bFoundAndOK = true;
	    }
	    fin.close();
	} catch (FileNotFoundException e) {
	    e.printStackTrace();
	} catch (IOException e) {
	    e.printStackTrace();
	}
	return bFoundAndOK;
    }

    protected static void saveSettings() {
	final String strLicensePathName = Environment.getExternalStorageDirectory().getAbsolutePath()
		+ File.separator + STR_LICENSE_FILE;
	try {
	    // Overwrites the file (append flag false) with the current key.
	    FileWriter fout = new FileWriter(strLicensePathName, false);
	    fout.append(productKey);
	    fout.close();
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    // -------------------------------------------------------
    public static final class ZgwItemFilter implements FileFilter {
	public ZgwItemFilter() {

	}

	@Override
	public boolean accept(File pathname) {
	    String name = pathname.getName();
	    int nFNameLen = name.length();

	    // Folders count only when the name ends in ), ] or } and contains the matching opener,
	    // e.g. "Work(3)" but not "Work".
	    if (pathname.isDirectory()) {
		int c = name.charAt(nFNameLen - 1);
		int nTokIdx = -1;
		switch (c) {
		case ')':
		    nTokIdx = name.lastIndexOf('(');
		    break;
		case ']':
		    nTokIdx = name.lastIndexOf('[');
		    break;
		case '}':
		    nTokIdx = name.lastIndexOf('{');
		    break;
		}
		return (-1 != nTokIdx);
	    } else {
		return AppSettings.isZgwFile(name);
	    }
	}
    };

    // -------------------------------------------------------
    // Counts ZGW files and bracket-named folders in the directory.
    //
    public static int countNotes(String strFileDirPath) {
	File fileDir = new File(strFileDirPath);
	// -------------------------------------------------------------------------------
	File[] allItems = fileDir.listFiles(new ZgwItemFilter());
	if (null != allItems) {
	    return allItems.length;
	} else {
	    return 0;
	}
    }

    /**
     * Files sort before folders; two files or two folders compare equal, so a stable sort keeps
     * their order.
     */
    public static Comparator<File> getSortComparator() {
	return new Comparator<File>() {
	    public int compare(File filea, File fileb) {
		// files before folders, otherwise equal
		final boolean bFileA_isDir = filea.isDirectory();
		final boolean bFileB_isDir = fileb.isDirectory();

		if (bFileA_isDir == bFileB_isDir)
		    return 0;

		return (bFileA_isDir ? 1 : -1);
	    };
	};
    }

    public static boolean isZgwFile(String strFileName) {
	final int nFNameLen = strFileName.length();
	// The name must be longer than ".ZGW" and end with it in any case: "a.zgw" passes, ".zgw"
	// alone does not.
	return (nFNameLen > EXT_ZGW.length() + 1 && 0 == ("." + EXT_ZGW).compareToIgnoreCase(strFileName.substring(nFNameLen - EXT_ZGW.length() - 1)));
    }
}
