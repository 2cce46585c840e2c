/*
 * Renders a saved note document into a bitmap and shows it in home screen app widgets. onUpdate
 * reads each widget's stored path and file name. Unconfigured widgets get a tap that opens
 * HomeActivity. Configured ones go through updateWidget, which sizes the image from the widget
 * info and screen metrics, builds it with createWidgetBitmap and drawNote, saves it under one of
 * two alternating private file names, and shows it with a tap that opens PaperActivity. onDeleted
 * clears the widget's prefs and both image files.
 */
package com.evderex.genialwriting2;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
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

import com.evderex.genialwriting2.cache.CellDocument;
import com.evderex.genialwriting2.cache.LayoutItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

public class NoteWidgetProviderBase extends AppWidgetProvider {
	
	/**
	 * Builds the private file name, e.g. id 7 gives widget_7.png, or widget-7.png when alternate,
	 * so each widget has two distinct file slots.
	 */
	public static String getWidgetImageName(int appWidgetId, boolean isAlternate) {
		return "widget" + (isAlternate ? "-" : "_") + appWidgetId + ".png";
	}
	
	/**
	 * Deletes one of the two slots; a missing file or failed delete is ignored, and only a
	 * SecurityException is caught and printed.
	 */
	public static void deleteWidgetImage(Context context, int appWidgetId, boolean isAlternate) {
		final String fileName = getWidgetImageName(appWidgetId, isAlternate);
		try {
			File file = context.getFileStreamPath(fileName);
			file.delete();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Paints the note card in layers: a blurred shadow, the paper fill, ruling lines and the first
	 * numLines cells in document coordinates, then the logo in image coordinates. The card's top
	 * edge sits at border*2, leaving a band above it.
	 */
	private static void drawNote(Resources res, CellDocument book, Paint paint, int bookWidth, Canvas canvas, 
			int numLines, int width, int height, int border, boolean drawFrame) {
		
		final int realWidth = width - border * 2;
		
		Path rect = new Path();
		// With a frame the outline is a straight-edged path roughened by a DiscretePathEffect;
		// without one it is a rounded rectangle of radius 6.
		if (drawFrame) {
			rect.moveTo(border, border * 2); 
			rect.lineTo(width - border, border * 2); 
			rect.lineTo(width - border, height - border);
			rect.lineTo(border, height - border);
			rect.lineTo(border, border * 2);
			paint.setPathEffect(new DiscretePathEffect(12, 1));
		} else 
			rect.addRoundRect(new RectF(border, border * 2, width - border, height - border), 6, 6, Path.Direction.CW);
		paint.setColor(Color.DKGRAY);
		paint.setMaskFilter(new BlurMaskFilter(border / 2, BlurMaskFilter.Blur.NORMAL));
		// Shifted down 2 px and blurred to form a drop shadow, then moved back so the paper fill
		// lands on the unshifted outline.
		rect.offset(0, 2);
		canvas.drawPath(rect, paint);
		rect.offset(0, -2);
		paint.setMaskFilter(null);
		int paperType = book.getPattern();
		int color = Swatches.getSwatchColor(paperType);
		int[] swatch = new int[1];
		Swatches.resolveSwatch(paperType, swatch);
		Bitmap background = null;
		// Patterns 1 to 7 tile the swatch resource as a bitmap shader; every other pattern uses
		// the swatch value as a solid color.
		switch (paperType) {
			case 1:
			case 2: 
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				background = BitmapFactory.decodeResource(res, swatch[0]);
				paint.setShader(new BitmapShader(background, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)); 
				break;
		    case 8:
		    	paint.setColor(swatch[0]);
		    	break;
		    default:
		    	paint.setColor(swatch[0]);
		    	break;
		}
		canvas.drawPath(rect, paint);
		// Shader and path effect are cleared so the ruling lines and cells are drawn plain; the
		// decoded paper bitmap is freed once painted.
		paint.setShader(null);
		paint.setPathEffect(null);
		if (background != null) background.recycle();
		
		final int lineSpan = UiHelper.scaleForSize(book.getLineSpace(), UiHelper.iconSize);
		int anchor = 0;

		canvas.save();
		// Clipping to the card keeps lines and cells inside it; the later restore removes both
		// this clip and the scaling matrix.
		canvas.clipRect(new RectF(border, border * 2, width - border, height - border));
		
		paint.setColor(color); 
		// The first ruling line is offset per language, e.g. a lineSpan of 60 puts it at 40 for
		// English, 45 for Arabic and 60 otherwise.
		switch (book.getLanguage()) {
			case CellDocument.LANGUAGE_ENGLISH: anchor = lineSpan - lineSpan / 3; break;
			case CellDocument.LANGUAGE_ARABIC: anchor = lineSpan - lineSpan / 4; break;
			default: anchor = lineSpan; break;
		}
		// Maps document pixels to image pixels, e.g. realWidth 406 against bookWidth 1080 gives
		// about 0.376, then shifts to the card's top-left corner.
		float ratio = (float) realWidth / bookWidth;
		Matrix matrix = new Matrix();
		matrix.setScale(ratio, ratio);
		matrix.postTranslate(border, border * 2);
		canvas.setMatrix(matrix);

		final int left = UiHelper.margin, right = bookWidth - UiHelper.margin;
		// The loop limit converts the card's bottom edge back into document units, so the ruling
		// runs down to the bottom of the card.
		for (int i = anchor, maxHeight = (int) ((height - border) / ratio); i < maxHeight; i += lineSpan)
			canvas.drawLine(left, i, right, i, paint);
		final LinkedList<LayoutItem> cells = book.getCells();
		// numLines must be at most the cell count, since get is called for every index from 0 to
		// numLines-1.
		for (int i = 0; i < numLines; i++) cells.get(i).draw(canvas);
		
		canvas.restore();
		Bitmap logo = BitmapFactory.decodeResource(res, R.drawable.hump);
		if (logo != null) {
			int imageWidth = logo.getWidth(), imageHeight = logo.getHeight();
			// Centered across realWidth with its top half above the canvas, so only the lower half
			// is visible.
			canvas.drawBitmap(logo, (realWidth - imageWidth) / 2, -(imageHeight / 2), paint);
			logo.recycle();
		}
	}
	
	/**
	 * Returns null when the document fails to open; the document is released in both cases.
	 */
	private static Bitmap createWidgetBitmap(Context context, String pathName, int imageWidth, int imageHeight, 
			int border, boolean drawFrame, DisplayMetrics dm) {
		
		final CellDocument book = new CellDocument();

		final Resources res = context.getResources();
		Bitmap image = null;
		if (book.open(pathName) >= 0 && (image = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888)) != null) {
			
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			paint.setStrokeWidth(1f);
			
			// The document is laid out at screen width; ratio scales the image height into that
			// width so countFittingLines knows how many lines fit.
			final int bookWidth = dm.widthPixels;
			final float ratio = (float) bookWidth / imageWidth;
			final int numLines = PaperView.countFittingLines(book, bookWidth, (int) (ratio * imageHeight));			
			final Canvas canvas = new Canvas(image);
			drawNote(res, book, paint, bookWidth, canvas, numLines, imageWidth, imageHeight, border, drawFrame);			
		}
		book.release();
		return image;
	}
	
	public static void updateWidget(Context context, int appWidgetId, String path, String fileName, boolean drawFrame) {
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		
		final String pathName = AppSettings.joinPath(path, fileName);
		// When the note file is missing, the widget shows the text_view layout and nothing is
		// drawn.
		if (!FileUtils.fileExists(pathName)) {
			final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.text_view);
			appWidgetManager.updateAppWidget(appWidgetId, views);
			return;
		}
		
		final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		final DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		
		final AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
		final int width = info.minWidth, height = info.minHeight;
		// Widget minimum sizes are in pixels; dividing by density gives dp, rounded up.
		final int widthCellSize = (int) Math.ceil(width / dm.density), heightCellSize = (int) Math.ceil(height / dm.density);
		final int widthStep = 74, heightStep = 74;
		final int portraitWidthStep = 80, portraitHeightStep = 100;
		final int landscapeWidthStep = 106, landscapeHeightStep = 74;
		int imageWidth = 0, imageHeight = 0;
		
		// Cell counts use integer division before scaling, e.g. 294 dp gives (294+2)/74 = 4 cells,
		// so the width is 4*106 dp times density in landscape and 4*80 in portrait.
		if (dm.widthPixels > dm.heightPixels) { //landscape
			imageWidth = (int) ((widthCellSize  + 2) / widthStep * landscapeWidthStep * dm.density);
			imageHeight = (int) ((heightCellSize  + 2) / heightStep * landscapeHeightStep * dm.density);
		} else { //portrait
			imageWidth = (int) ((widthCellSize  + 2) / widthStep * portraitWidthStep * dm.density);
			imageHeight = (int) ((heightCellSize  + 2) / heightStep * portraitHeightStep * dm.density);
		}
		// Resizable widgets on Honeycomb and later are drawn at full screen width, with the height
		// scaled by the same ratio to keep the aspect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& info.resizeMode == AppWidgetProviderInfo.RESIZE_BOTH) {
			// Scale the image up to the full screen width
			float ratio = (float) dm.widthPixels / imageWidth;
			imageWidth = dm.widthPixels;
			imageHeight = (int) (imageHeight * ratio);
		}
		
		// A 6 dp border in pixels, used for the card inset and, halved, for the shadow blur
		// radius.
		final int border = (int) (6 * dm.density);
				
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        
        Intent intent = new Intent(context, PaperActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Using the widget id as request code keeps each widget's PendingIntent distinct, since
        // intents differing only in extras would otherwise resolve to the same one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, 0);
        views.setOnClickPendingIntent(R.id.widget_image, pendingIntent);
        
        final Bitmap image = createWidgetBitmap(context, pathName, imageWidth, imageHeight, border, drawFrame, dm);
    	Uri imageUri = null;
    	if (image != null) {
    		// Alternate between two file names on each update
    		String imageFileName = getWidgetImageName(appWidgetId, false);
    		String alternateFileName = getWidgetImageName(appWidgetId, true);
    		// If widget_N.png exists, the new image goes to widget-N.png and widget_N.png is
    		// deleted; otherwise it goes to widget_N.png and widget-N.png is deleted.
    		final boolean oldFileExists = context.getFileStreamPath(imageFileName).exists();
    		if (oldFileExists) imageFileName = alternateFileName;
    		deleteWidgetImage(context, appWidgetId, !oldFileExists);
    		try {
	    		FileOutputStream fos = context.openFileOutput(imageFileName, Context.MODE_PRIVATE);
	    		image.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();
	    		imageUri = Uri.fromFile(context.getFileStreamPath(imageFileName));
			} catch (IOException e) {
				Log.e("G-Widget", String.format("Save [%s] error!", imageFileName));
			}
    	}
		// The file stays private to this app: the widget host gets the image itself.
		if (imageUri != null) views.setImageViewBitmap(R.id.widget_image, image);
		appWidgetManager.updateAppWidget(appWidgetId, views);
		// Recycled only after updateAppWidget has been given the views that reference it.
		if (image != null) image.recycle();
	}
	
	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		// Settings are loaded before any path lookup or drawing.
		AppSettings.loadSettings(context);
		
        for (int widgetId : appWidgetIds) {
        	final String path = HomeActivity.getWidgetPath(context, widgetId);
        	final String fileName = HomeActivity.getWidgetFilename(context, widgetId);
        	// A widget with neither path nor file name stored is unconfigured; tapping it opens
        	// HomeActivity with its id, and FLAG_UPDATE_CURRENT refreshes that extra on an
        	// existing PendingIntent.
        	if (path == null && fileName == null) { //new widgets
        		Intent intent = new Intent(context, HomeActivity.class);
            	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            	final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            	views.setOnClickPendingIntent(R.id.widget_image, 
            			PendingIntent.getActivity(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            	appWidgetManager.updateAppWidget(widgetId, views);
        	} else {
	            // The stored is-directory flag is passed on as drawFrame.
	            updateWidget(context, widgetId, path, fileName, HomeActivity.getWidgetIsDirectory(context, widgetId));
        	}
        }
    }
    
   @Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Both file names are deleted because either one may hold the latest image.
		for (int appWidgetId : appWidgetIds) {
			HomeActivity.clearWidgetPrefs(context, appWidgetId);
			deleteWidgetImage(context, appWidgetId, false);
			deleteWidgetImage(context, appWidgetId, true);
		}
		super.onDeleted(context, appWidgetIds);
	}
}
