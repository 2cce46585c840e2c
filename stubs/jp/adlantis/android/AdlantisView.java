// Stand-in for the Adlantis ad SDK (jp.adlantis.android), which no Maven registry serves.
// A plain view that shows it is an ad placeholder: a grey box with the text "Ad". Nothing is fetched.
package jp.adlantis.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class AdlantisView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AdlantisView(Context context) {
		super(context);
		setBackgroundColor(Color.LTGRAY);
		setContentDescription("Ad");
	}

	public void setPublisherID(String publisherId) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(getHeight() / 2f);
		canvas.drawText("Ad", getWidth() / 2f, getHeight() * 0.68f, paint);
	}
}
