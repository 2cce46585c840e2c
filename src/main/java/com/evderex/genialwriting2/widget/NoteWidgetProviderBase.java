/*
 * Renders a note document into a bitmap and shows it in home-screen app widgets. onUpdate, or
 * onReceive for the sync action, looks up each widget's stored path and filename and either starts
 * UpdateWidgetService or shows a layout whose click opens HomeActivity. updateWidget, run by that
 * service, sizes the image from the widget's minimum size and the display metrics, draws it
 * through renderWidgetBitmap and drawNotePage, saves a PNG under one of two alternating names and
 * sets the bitmap on the RemoteViews. onDeleted clears each widget's prefs and both image files.
 */
package com.evderex.genialwriting2.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DiscretePathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.evderex.genialwriting2.HomeActivity;
import com.evderex.genialwriting2.PaperActivity;
import com.evderex.genialwriting2.PaperView;
import com.evderex.genialwriting2.R;
import com.evderex.genialwriting2.cache.CellDocument;
import com.evderex.genialwriting2.cache.LayoutItem;
import com.evderex.genialwriting2.Swatches;
import com.evderex.genialwriting2.AppSettings;
import com.evderex.genialwriting2.FileUtils;
import com.evderex.genialwriting2.UiHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

public class NoteWidgetProviderBase extends AppWidgetProvider {
	
	/**
	 * Returns null when the document fails to open (negative result) or no bitmap is made; the
	 * do/while(false) breaks still reach doc.release, so the document is released on every path.
	 * The source area is as wide as the display and has the bitmap's aspect ratio.
	 */
	private static Bitmap renderWidgetBitmap(Context context, String path, int reqWidth, int reqHeight, int reqFrameWidth, boolean drawFrame, DisplayMetrics dm) {
		CellDocument doc = new CellDocument();
		Bitmap bitmap = null;
		
		do {
			if (doc.open(path) < 0)
				break;
			
			bitmap = Bitmap.createBitmap(reqWidth, reqHeight, Bitmap.Config.ARGB_8888);
			if (null == bitmap)
				break;
			
			int srcW = dm.widthPixels;
			// Example: display 1080 wide, request 720x360 gives srcH = 1.5 * 360 = 540, the height
			// used to count how many cells fit.
			int srcH = (int) (((float) srcW / reqWidth) * reqHeight);
			
			int numLines = PaperView.countFittingLines(doc, srcW, srcH);
			
			drawNotePage(context.getResources(), doc, srcW, bitmap, numLines, reqWidth, reqHeight, reqFrameWidth, drawFrame);
		} while (false);
		
		doc.release();
		return bitmap;
	}
	
	/**
	 * Draws in a fixed order: shadow, pattern fill, rule lines, the first numLines cells, then the
	 * hump image. The page rectangle is inset frameWidth on the sides and bottom and twice that on
	 * top.
	 */
	private static void drawNotePage(Resources res, CellDocument doc, int srcWidth, Bitmap dstBitmap,
			int numLines, int bitmapWidth, int bitmapHeight, int frameWidth, boolean drawFrame) {
		int bitmapContentWidth = bitmapWidth - frameWidth * 2;
		Path pageFrame = new Path();
		RectF pageRect = new RectF(frameWidth, 2 * frameWidth, bitmapWidth - frameWidth,
				bitmapHeight - frameWidth);
		// With drawFrame the outline is straight-edged so the DiscretePathEffect can roughen it;
		// otherwise it is a rounded rectangle with 6-pixel corners.
		if (drawFrame) {
			pageFrame.moveTo(pageRect.left, pageRect.top);
			pageFrame.lineTo(pageRect.right, pageRect.top);
			pageFrame.lineTo(pageRect.right, pageRect.bottom);
			pageFrame.lineTo(pageRect.left, pageRect.bottom);
			pageFrame.lineTo(pageRect.left, pageRect.top);
		} else {
			pageFrame.addRoundRect(pageRect, 6, 6, Path.Direction.CW);
		}
		
		Canvas canvas = new Canvas(dstBitmap);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
		
		if (drawFrame) {
			paint.setPathEffect(new DiscretePathEffect(12, 1));
		}
		
		// draw paper shadow
		paint.setColor(Color.DKGRAY);
		paint.setMaskFilter(new BlurMaskFilter(frameWidth / 2, BlurMaskFilter.Blur.NORMAL));
		// The shadow uses the path moved down 2 pixels; moving it back and clearing the mask
		// filter keeps the fill at the page position and unblurred.
		pageFrame.offset(0, 2);
		canvas.drawPath(pageFrame, paint);
		pageFrame.offset(0, -2);
		paint.setMaskFilter(null);
		
		// pattern
		int patternID = doc.getPattern();
		int colorRule = Swatches.getSwatchColor(patternID);
		int bgResId = 0;
		int[] swatch = new int[] {bgResId};
		// resolveSwatch hands its value back through the one-element array, and the return value
		// chooses how swatch[0] is read.
		int patternType = Swatches.resolveSwatch(patternID, swatch);
		bgResId = swatch[0];
		
		Bitmap patternBm = null;
		// type 1 is a bitmap pattern, otherwise the value is a solid color
		if (1 == patternType) {
			patternBm = BitmapFactory.decodeResource(res, bgResId);
			paint.setShader(new BitmapShader(patternBm, Shader.TileMode.REPEAT,
					Shader.TileMode.REPEAT));
		} else {
			paint.setColor(bgResId);
		}
		canvas.drawPath(pageFrame, paint);
		paint.setShader(null);
		// Clearing the shader and path effect keeps the rule lines and text from being tiled or
		// jittered.
		paint.setPathEffect(null);
		
		if (null != patternBm) {
			patternBm.recycle();
		}
		
		int lineSpan = doc.getLineSpace();
		lineSpan = UiHelper.scaleForSize(lineSpan, UiHelper.iconSize);
		int desiredContentHeight = bitmapHeight - frameWidth;
		canvas.save();
		
		// The clip is set before the matrix, so pageRect is in bitmap pixels; restore() later
		// drops both clip and matrix before the hump is drawn.
		canvas.clipRect(pageRect);
		
		paint.setColor(colorRule);
		int y = lineSpan;
		// Language 2 puts the first rule a full lineSpan down; any other raises it by a quarter,
		// so lineSpan 40 gives y = 30.
		if (2 != doc.getLanguage()) {
			y -= (lineSpan / 4);
		}
		
		// Everything drawn after this is in source coordinates. Example: srcWidth 1080, bitmap 732
		// wide, frame 6 gives content width 720 and scale 0.667; the translation moves the origin
		// to the page's top-left corner.
		float scale = (float) bitmapContentWidth / srcWidth;
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate(frameWidth, frameWidth * 2);
		canvas.setMatrix(matrix);
		
		final int margin = UiHelper.margin;
		int x1 = margin;
		int x2 = srcWidth - margin;
		// Converts the bitmap-space height to source units: 354 / 0.667 is about 531, so rules are
		// drawn down to the bottom of the page.
		int yEnd = (int) (desiredContentHeight / scale);
		for (; y < yEnd; y += lineSpan) {
			canvas.drawLine(x1, y, x2, y, paint);
		}
		
		// draw text
		LinkedList<LayoutItem> list = doc.getCells();
		// Requires the cell list to hold at least numLines items.
		for (int i = 0; i < numLines; ++i) {
			list.get(i).draw(canvas);
		}
		canvas.restore();
		
		do {
			Bitmap hump = BitmapFactory.decodeResource(res,
					R.drawable.hump);
			if (null == hump)
				break;
			
			int humpW = hump.getWidth();
			int humpH = hump.getHeight();
			// Centres the hump within bitmapContentWidth measured from the bitmap's left edge;
			// humpY puts half its height above the top edge, so only the lower half is drawn.
			int x = (bitmapContentWidth - humpW) / 2;
			int humpY = -(humpH / 2);
			canvas.drawBitmap(hump, x, humpY, paint);
			hump.recycle();
		} while (false);
	}
	
	/**
	 * A missing file gives the plain text_view layout and no image.
	 */
	public static void updateWidget(Context context, int appWidgetId, String path, String filename, boolean drawFrame) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		String filepath = AppSettings.joinPath(path, filename);
		if (!FileUtils.fileExists(filepath)) {
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.text_view);
			appWidgetManager.updateAppWidget(appWidgetId, views);
			return;
		}
		
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		
		// Get the layout for the App Widget and attach an on-click listener
		// to the image
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget_layout);
		
		Intent startPaperActivity = new Intent(context, PaperActivity.class);
		startPaperActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
			Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startPaperActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Using appWidgetId as the request code keeps each widget's PendingIntent separate.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				appWidgetId, startPaperActivity, 0);
		views.setOnClickPendingIntent(R.id.widget_image, pendingIntent);
		
		int imageSizeW = 0;
		int imageSizeH = 0;
		
		do {
			AppWidgetProviderInfo appWidgetInfo = appWidgetManager
					.getAppWidgetInfo(appWidgetId);
			int minWidthDp = appWidgetInfo.minWidth;
			int minHeightDp = appWidgetInfo.minHeight;
			
			// number of home screen cells covered by the widget
			int cols = ((int) Math.ceil(minWidthDp / displayMetrics.density) + 2) / 74;
			int rows = ((int) Math.ceil(minHeightDp / displayMetrics.density) + 2) / 74;
			
			if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
				// landscape
				imageSizeW = (int) (cols * 106 * displayMetrics.density);
				imageSizeH = (int) (rows * 74 * displayMetrics.density);
			} else {
				// portrait
				imageSizeW = (int) (cols * 80 * displayMetrics.density);
				imageSizeH = (int) (rows * 100 * displayMetrics.density);
			}
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
					&& appWidgetInfo.resizeMode == AppWidgetProviderInfo.RESIZE_BOTH) {
				// For widgets resizable both ways the width becomes the display width and the
				// height keeps the aspect: 480 to 1080 is ratio 2.25, so a height of 400 becomes
				// 900.
				float ratio = (float) displayMetrics.widthPixels / imageSizeW;
				imageSizeW = displayMetrics.widthPixels;
				imageSizeH = (int) (imageSizeH * ratio);
			}
		} while (false);
		
		// The frame is 6 dp converted to pixels.
		int frameSize = (int) (6 * displayMetrics.density);
		Bitmap image = renderWidgetBitmap(context, filepath, imageSizeW, imageSizeH,
				frameSize, drawFrame, displayMetrics);
		
		if (null != image) {
			// Save the image to a private file in the app's files directory (deleting
			// the old one) and, once saved, hand the image itself to the RemoteViews:
			// the widget host cannot read a private file.
			String widgetImageFilename = getWidgetImageName(appWidgetId, false);
			String widgetImageFilenameAlt = getWidgetImageName(appWidgetId, true);
			FileOutputStream fo;
			Uri widgetImageUri = null;
			boolean oldFileExists = context.getFileStreamPath(
					widgetImageFilename).exists();
			// Each update flips the name: if the underscore file exists the hyphen file is written
			// and the underscore one deleted, and the other way round otherwise.
			if (oldFileExists)
				widgetImageFilename = widgetImageFilenameAlt;
			try {
				deleteWidgetImage(context, appWidgetId, !oldFileExists);
			
				fo = context.openFileOutput(widgetImageFilename,
							Context.MODE_PRIVATE);
				image.compress(Bitmap.CompressFormat.PNG, 100, fo);
				fo.close();
				widgetImageUri = Uri.fromFile(context
						.getFileStreamPath(widgetImageFilename));
			} catch (IOException e) {
				Log.e("ZpGwW", String.format("Save [%s] error!",
						widgetImageFilename));
			}
			
			// The bitmap is set only when the PNG was saved; otherwise the widget is updated
			// without an image.
			if (null != widgetImageUri) {
				views.setImageViewBitmap(R.id.widget_image, image);
			}
		}
		
		// Tell the AppWidgetManager to perform an update on the current app
		// widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
		// The image is recycled only after updateAppWidget has taken the views.
		if (null != image) {
			image.recycle();
		}
	}
	
	public static String getWidgetImageName(int appWidgetId, boolean alternative) {
		// Example: id 7 gives "widget_7.png", or "widget-7.png" for the alternative name.
		return "widget" + (alternative ? "-" : "_") + String.valueOf(appWidgetId) + ".png";
	}
	
	public static void deleteWidgetImage(Context context, int appWidgetId, boolean alternative) {
		String widgetImageFilename = getWidgetImageName(appWidgetId, alternative);
		// A SecurityException is printed and swallowed; a missing file just makes delete return
		// false.
		try {
			File f = context.getFileStreamPath(widgetImageFilename);
			f.delete();
		} catch (SecurityException ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    // getClass() limits the refresh to widgets of the concrete size subclass that got the
	    // broadcast; any other action goes to the default dispatch.
	    if (intent.getAction().equals("com.evderex.genialwriting2.UpdateBySync")) {
	    	AppWidgetManager manager = AppWidgetManager.getInstance(context);
	    	int ids[] = manager.getAppWidgetIds(new ComponentName(context, getClass()));
	    	onUpdate(context, manager, ids);
	    } else {
	        super.onReceive(context, intent);
	    }
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		// Settings are loaded before any widget path is read.
		AppSettings.loadSettings(context);
		
		for (int i = 0; i < appWidgetIds.length; ++i) {
			int appWidgetId = appWidgetIds[i];
			
			String filepath = HomeActivity.getWidgetPath(context, appWidgetId);
			String filename = HomeActivity
					.getWidgetFilename(context, appWidgetId);
			
			// Either value being non-null is enough to start the render service.
			if (null != filepath || null != filename) {
				// has a valid path
				Intent serviceIntent = new Intent(context, UpdateWidgetService.class);
				
				serviceIntent.putExtra("AppWidgetId", appWidgetId);
				serviceIntent.putExtra("Path", filepath);
				serviceIntent.putExtra("FileName", filename);
				// This flag reaches updateWidget as drawFrame.
				serviceIntent.putExtra("UseFreeStyleFrame", HomeActivity.getWidgetIsDirectory(context, appWidgetId));
				context.startService(serviceIntent);
				
			} else {
				// Widgets without a stored note get a click that opens HomeActivity with their id.
				Intent intent = new Intent(context, HomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				RemoteViews views = new RemoteViews(context.getPackageName(),
						R.layout.widget_layout);
				views.setOnClickPendingIntent(R.id.widget_image, PendingIntent.getActivity(
						context, appWidgetId, intent,
						PendingIntent.FLAG_UPDATE_CURRENT));
				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
		}
	}
	
	@Override
	public void onDeleted (Context context, int[] appWidgetIds) {
		for (int id : appWidgetIds) {
			HomeActivity.clearWidgetPrefs(context, id);
			// Both names are deleted because either may hold the current image.
			deleteWidgetImage(context, id, false);
			deleteWidgetImage(context, id, true);
		}
		super.onDeleted(context, appWidgetIds);
	}
	
}
