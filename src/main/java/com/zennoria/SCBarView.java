/*
 * Draws a horizontal bar as two filled rectangles, one over the other, whose widths are value1 and
 * value2 scaled against max. The rectangles start at the left edge, or at the right edge when
 * reversed. Attributes are read once in the constructor, and each setter triggers a redraw only
 * when its value actually changes.
 */
package com.zennoria;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.zennoria.soccer.R;
import com.zennoria.soccer.ViewStyles;

/**
 * Horizontal progress bar implementation class
 */
public class SCBarView extends View {
	private Paint paint;
	private Boolean reversed = false;
	private int dpUnit = 2;
	private int value1 = 0;
	private int value2 = 0;
	private int overColor = 0;
	private int max = 100;
	private int color1 = 0;
	private int color2 = 0;
	private RectF barRect = new RectF();
	
	/**
	 * Class constructor used when the view is inflated from XML.
	 * 
	 * @param context
	 * @param attrs
	 */
	public SCBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}	
	
	private void readAttributes(AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, ViewStyles.SC_BAR_VIEW);
			reversed = a.getBoolean(R.styleable.SCBarView_barReversed, false);
			value1 = a.getInteger(R.styleable.SCBarView_barValue1, 0);
			// When the attribute is absent, value2 defaults to -1, which marks "no second value"
			// for the over-colour check in onDraw. A view built without attributes keeps the field
			// default of 0 instead.
			value2 = a.getInteger(R.styleable.SCBarView_barValue2, -1);
			overColor = a.getInteger(R.styleable.SCBarView_barColorOver, Color.RED);
			max = a.getInt(R.styleable.SCBarView_barMax, 100);
			color1 = a.getColor(R.styleable.SCBarView_barColor1, Color.RED);
			color2 = a.getColor(R.styleable.SCBarView_barColor2, Color.GREEN);
			a.recycle();
		}

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);

		// One density-independent pixel converted to pixels and truncated to an int.
		dpUnit = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				1, getContext().getResources().getDisplayMetrics());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int w = getWidth();
		int h = getHeight();
		int width1, width2;
		
		// The int multiplication and division run before Math.floor, so the floor has nothing left
		// to round. Example: value1=30, max=100, w=200 gives 6000/100 = 60 px. Any value at or
		// above max fills the full width.
		width1 = (value1 >= max) ? w : (int) Math.floor(value1 * w / max);
		width2 = (value2 >= max) ? w : (int) Math.floor(value2 * w / max);
		
		// The first bar switches to overColor only when there is no second value (value2 < 0) and
		// value1 has reached max.
		paint.setColor((value2 < 0 && value1 >= max) ? overColor : color1);
		if (reversed) {
			// Reversed bars grow leftward from the right edge, covering w - width1 to w.
			barRect.set(w - width1, 0, w, h);
		} else { 
			barRect.set(0, 0, width1, h);
		}
		canvas.drawRect(barRect, paint);
		
		// The second bar is drawn after the first, so it covers it wherever the two overlap.
		paint.setColor( (value2 >= max) ? overColor : color2);
		if (reversed) {
			barRect.set(w - width2, 0, w, h);
		} else { 
			barRect.set(0, 0, width2, h);
		}
		canvas.drawRect(barRect, paint);

		
	}

	public void setMax(int max) {
		if (max != this.max) {
			this.max = max;
			invalidate();
		}
	}

	public void setValue1(int v1) {
		if (v1 != value1) {
			value1 = v1;
			invalidate();
		}
	}

	public void setValue2(int v2) {
		if (v2 != value2) {
			value2 = v2;
			invalidate();
		}
	}
}
