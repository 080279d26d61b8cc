/*
 * Draws one square per character of a results string, coloured by theme attributes: 'W', 'D', 'L'
 * and 'X' each get their own colour, and any other character is drawn black. The number of squares
 * that fit is set by the view height and the spacing. When the string is longer, only its last
 * characters are shown; when shorter, the remaining slots are filled with the empty colour.
 * Squares run from the left edge, or from the right edge in right-to-left mode.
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
import com.zennoria.soccer.util.SoccerUtils;

public class WDLView extends View {
    /**
     * Gap in pixels between squares; the default of 2 applies when there is no attribute.
     */
    private int mDividerWidth = 2;
	/**
	 * One density-independent pixel in pixels, computed in init; the 2 is only the value before
	 * init runs.
	 */
	private int mOneDp = 2;
    private Boolean mRightToLeft = false;
    private int mColorW = 0;
    private int mColorD = 0;
    private int mColorL = 0;
    private int mColorX = 0;
    private int mColorEmpty = 0;

    /**
     * A null string means nothing is drawn. mWDLArray holds the same characters.
     */
    private String mWDL;
    private char[] mWDLArray;
    private Paint mPaint;
    private RectF mRect = new RectF();

    public WDLView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public WDLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public WDLView(Context context) {
        super(context);
        init(null);
    }

    /**
     * Colours are read only when attributes are given, so a view built in code keeps colour 0,
     * which is fully transparent.
     */
    private void init(AttributeSet attrs) {
        if ( attrs!=null ) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.WDLView);

            mRightToLeft = a.getBoolean(R.styleable.WDLView_wdl_rightToleft, false);
            mWDL = a.getString(R.styleable.WDLView_wdl_string);
            if (mWDL != null) {
                mWDLArray = mWDL.toCharArray();
            }
			mDividerWidth =  a.getDimensionPixelSize(R.styleable.WDLView_wdl_DividerWidth, 2);
            mColorW = SoccerUtils.getThemeColor(getContext(), R.attr.wdl_w);
            mColorD = SoccerUtils.getThemeColor(getContext(), R.attr.wdl_d);
            mColorL = SoccerUtils.getThemeColor(getContext(), R.attr.wdl_l);
            mColorX = SoccerUtils.getThemeColor(getContext(), R.attr.wdl_live);
            mColorEmpty = SoccerUtils.getThemeColor(getContext(), R.attr.bar_background);

            a.recycle();
        }
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
		// Converts 1 dp to pixels and truncates; on a density of 3 this gives 3.
		mOneDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getContext().getResources().getDisplayMetrics());
    }

    /**
     * Redraws only when the value actually changes. Setting null draws nothing, because onDraw
     * checks mWDL.
     */
    public void setWDL(String wdl) {
        if (wdl == null && this.mWDL != null || (wdl != null && !wdl.equals(this.mWDL))) {
            this.mWDL = wdl;
            if (this.mWDL != null) {
                mWDLArray = this.mWDL.toCharArray();
            } else {
                mWDLArray = new char[]{};
            }
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mWDL != null) {
            int h = getHeight();
            // The step is the square side (the view height), plus the divider, plus 1 dp. Example:
            // h 30, divider 2 and 1 dp of 3 give a step of 35.
            int step = (h + mDividerWidth + mOneDp);
            int i;
            // Integer division already truncates, so floor changes nothing. Example: width 200
            // with step 35 gives 5 squares.
            int count = (int) Math.floor(getWidth() / step);
            // Example: 8 results with 5 slots give offset 3, so indices 3 to 7, the most recent
            // five, are drawn.
            int offset = mWDLArray.length <= count ? 0 : mWDLArray.length - count;
            int x;
            if (!mRightToLeft) {
                // Leaves a 1-pixel margin at the left edge.
                x = 1;
                for (i = offset; i < offset + count; i++) {
                    // Reached only when there are fewer results than slots; those trailing slots
                    // get the empty colour.
                    if (i >= mWDLArray.length) {
                        mPaint.setColor(mColorEmpty);
                    } else {
                        int color;
                            color = (mWDLArray[i] == 'W') ? mColorW :
                                    (mWDLArray[i] == 'D') ? mColorD :
                                            (mWDLArray[i] == 'L') ? mColorL :
                                                    (mWDLArray[i] == 'X') ? mColorX : Color.BLACK;
                        mPaint.setColor(color);
                    }
                    // Each square spans h pixels across and runs from y 1 to h, so it is one pixel
                    // shorter than it is wide.
                    mRect.set(x, 1, x + h, h);
                    canvas.drawRect(mRect, mPaint);
                    x += step;
                }
            } else {
                // Mirrors the layout: the first shown result sits at the right edge and later ones
                // move leftwards.
                x = getWidth() - 1;
                for (i = offset; i < offset + count; i++) {
                    if (i >= mWDLArray.length) {
                        mPaint.setColor(mColorEmpty);
                    } else {
                        int color;
                            color = (mWDLArray[i] == 'W') ? mColorW :
                                    (mWDLArray[i] == 'D') ? mColorD :
                                            (mWDLArray[i] == 'L') ? mColorL :
                                                    (mWDLArray[i] == 'X') ? mColorX : Color.BLACK;
                            mPaint.setColor(color);
                    }
                    // The rectangle's right edge is x, so the first square stops 1 pixel inside
                    // the view's right edge.
                    mRect.set(x - h, 1, x, h);
                    canvas.drawRect(mRect, mPaint);
                    x -= step;
                }
            }
        }
    }
}
