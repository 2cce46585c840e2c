/*
 * Custom view that draws every UiHelper.colorPalette entry as a rounded swatch in a four-column
 * grid and reports a tap on a swatch as a click. onSizeChanged lays out the cell rectangles and
 * the shading gradient that onDraw and onTouchEvent read, so both rely on a size change having
 * happened first. onMeasure asks for a height of three rows. The selected colour waits in a field
 * for the dialog to read, and release drops the drawing state, after which the view can no longer
 * draw or take touches.
 */
package com.evderex.genialwriting2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

final class ColorPalette extends View
{
  private final int colorCount;
  private RectF[] cellRects;
  
  private Paint paint;
  private LinearGradient gradient;
  /**
   * 0 means the last touch hit no swatch; before any touch it holds the first palette colour.
   */
  private int selectedColor = 0;
  
  /**
   * Makes cells 70% as tall as they are wide; onMeasure and onSizeChanged both read it, so it must
   * be set before the view is measured.
   */
  public boolean smallCells = false;
  
  View.OnClickListener clickListener;
  final NotebookNameDialog dialog;
  
  public ColorPalette(NotebookNameDialog dialog, Context context)
  {
    super(context);
    this.dialog = dialog;
    
    colorCount = UiHelper.colorPalette.length;
    cellRects = new RectF[colorCount];
    paint = new Paint();
    selectedColor = UiHelper.colorPalette[0];
  }
  
  public int getSelectedColor()
  {
    return selectedColor;
  }
  
  @Override
  protected void onDraw(Canvas canvas)
  {
    RectF[] cellRects = this.cellRects;
    final float radius = UiHelper.swatchCornerRadius;
    final int count = colorCount;
    Paint paint = this.paint;
    final int[] colors = UiHelper.colorPalette;
    final LinearGradient gradient = this.gradient;
    
    for (int i = 0; i < count; ++i)
    {
      paint.setColor(colors[i]);
      canvas.drawRoundRect(cellRects[i], radius, radius, paint);        
      // The second pass lays the gradient over the solid fill to shade it, then a grey outline is
      // stroked; shader and style are reset each time so the next cell starts from a plain fill.
      paint.setShader(gradient);
      canvas.drawRoundRect(cellRects[i], radius, radius, paint);
      paint.setShader(null);
      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(0xff888888);
      canvas.drawRoundRect(cellRects[i], radius, radius, paint);
      paint.setStyle(Paint.Style.FILL);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
    int measuredHeight;
    
    final int spacing = UiHelper.leftPadding;
    // Four columns and five gaps: e.g. width 500 and spacing 20 give (500 - 100) / 4 = 100 px per
    // cell.
    int width = (measuredWidth - spacing * 5) / 4;
    
    if (width > 0)
    {
      int height = smallCells ? (int)(width * 0.7) : width;
      // Room for three rows: 100 px cells give (100 + 20) * 3 = 360, or 270 with smallCells and
      // its 70 px rows.
      measuredHeight = (height + spacing) * 3;
  
      setMeasuredDimension(measuredWidth, measuredHeight);
    }
    else
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight)
  {
    final int spacing = UiHelper.leftPadding;
    int width = (newWidth - spacing * 5) / 4;
    int height = smallCells ? (int)(width * 0.7) : width;
    // Runs from transparent to gradientColor and repeats every row step of height plus spacing, so
    // each row of swatches is shaded in the same way.
    gradient = new LinearGradient(0, 0, 0, height + spacing, 
        0, UiHelper.gradientColor, Shader.TileMode.REPEAT);
    
    // Rows start half a spacing from the top and then advance by height plus spacing, matching the
    // height onMeasure asked for.
    int y = spacing / 2;
    int x = spacing;
    final int count = colorCount;
    RectF[] cellRects = this.cellRects;
    for (int i = 0; i < count; ++i)
    {
      RectF rect = new RectF(x, y, x + width, y + height);
      cellRects[i] = rect;
      if (i % 4 == 3) // last column
      {
        // After the fourth cell of a row, e.g. i = 3, the next cell goes back to the left edge one
        // row lower.
        x = spacing;
        y += height + spacing;
      }
      else
        x += width + spacing;
    }
    
    super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    switch (event.getAction())
    {
    case MotionEvent.ACTION_DOWN:
      final int count = colorCount;
      // Reset first so a touch that misses every cell leaves 0 selected; the listener is called
      // only on a hit.
      selectedColor = 0;
      for (int i = 0; i < count; ++i)
      {
        if (cellRects[i].contains(event.getX(), event.getY()))
        {
          selectedColor = UiHelper.colorPalette[i];
          if (clickListener != null)
            clickListener.onClick(this);
          break;
        }
      }
      break;
    }
    // Claims every event so the view keeps receiving the rest of the gesture; only ACTION_DOWN
    // selects a colour.
    return true;
  }

  @Override
  public void setOnClickListener(View.OnClickListener listener)
  {
    // Kept here and not handed to View, so clicks come only from the hit test in onTouchEvent.
    clickListener = listener;
  }
  
  public void release()
  {
    // After this, onDraw and onTouchEvent would reach null fields, so it belongs after the view is
    // no longer shown.
    cellRects = null;
    gradient = null;
    paint = null;
    clickListener = null;
  }
}
