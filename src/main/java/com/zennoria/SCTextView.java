/*
 * TextView that can rewrite text as it is set, changing dashed dates to dotted form or converting
 * text through the application's Cyrillic converter. It can also swap in narrow
 * "custom"/"custombold" asset fonts when the app setting enables them. Options come from XML
 * attributes in init. Loaded typefaces sit in a static map shared by every instance.
 */
package com.zennoria;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zennoria.soccer.R;

import java.util.HashMap;

public class SCTextView extends TextView {
    /**
     * Stored as Boolean objects; the getters below treat null as false.
     */
    private Boolean toCyrillic = false;
    private Boolean isDate = false;
    private Boolean shortYear = false;
    private String fontName = "";
    /**
     * Created lazily by getTypeface and keyed by font name without extension.
     */
    private static HashMap<String, Typeface> mTypefaces = null;

    /**
     * True only when both the view flag and the application setting are on.
     */
    public Boolean getToCyrillic() {
        return ((toCyrillic != null && toCyrillic) && Application.getToCyrillic(getContext()));
    }

    public Boolean isDate() {
        return (isDate != null && isDate);
    }

    public Boolean getShortYear() {
        return (shortYear != null && shortYear);
    }

    /**
     * Matches text shaped like "ab-cd-efgh", with dashes at index 2 and index 5 and at least 8
     * characters.
     */
    private Boolean textIsDate(String text) {
        return (text.length() >= 8) && text.charAt(2) == '-' && text.charAt(5) == '-';
    }

    /**
     * Loads "fonts/<name>.ttf" on a cache miss. A load failure yields null, and no asset is loaded
     * at all while Cyrillic conversion is active.
     */
    private Typeface getTypeface(String fontName) {
        Boolean bold = fontName != null && getTypeface() != null && getTypeface().getStyle() == Typeface.BOLD;
        if (fontName == null) {
            fontName = bold ? "custombold" : "custom";
        }
        Typeface typeface = null;
        // The very first call only creates the map, since it is still empty.
        if (mTypefaces == null) {
            mTypefaces = new HashMap<String, Typeface>();
        } else {
            typeface = mTypefaces.get(fontName);
        }
        // No asset font is loaded for Cyrillic text; the null result is cached too
        if (typeface == null) {
            if (!getToCyrillic()) {
                try {
                    typeface = Typeface.createFromAsset(getContext().getAssets(),
                            "fonts/" + fontName + ".ttf");
                } catch (Exception e) {
                    typeface = null;
                }
            }
            mTypefaces.put(fontName, typeface);
        }
        return typeface;
    }

    private Typeface getTypefaceBold() {
        return getTypeface("custombold");
    }

    private Typeface getTypefaceNormal() {
        return getTypeface("custom");
    }

    /**
     * Passing a null typeface lets the narrow-font branch of setTypeface choose the face from the
     * style alone.
     */
    public void setTypefaceStyle(int style) {
        setTypeface(null, style);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // The narrow font replaces the given one only outside edit mode, only when the app setting
        // is on, and only when fontName is null. fontName starts as "", so a view built without
        // attributes keeps the typeface it is given; with XML, fontName is null only when
        // typefaceAsset is absent.
        if (isInEditMode() || fontName != null || !Application.getNarrowFontEnabled(getContext())) {
            super.setTypeface(tf, style);
        } else {
            // Use custom narrow font
            if (style == Typeface.BOLD || (tf != null && tf.getStyle() == Typeface.BOLD)) {
                // Prevent fake bold if using true bold font
                super.setTypeface(getTypefaceBold(), Typeface.BOLD);
            } else {
                // The requested style, such as italic, is still passed to the platform on top of
                // the normal narrow font.
                super.setTypeface(getTypefaceNormal(), style);
            }
        }
    }

    public SCTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public SCTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SCTextView(Context context) {
        super(context);
        init(null);
    }

    /**
     * Runs after the TextView constructor. In edit mode the flags keep their false defaults and
     * fontName stays "".
     */
    private void init(AttributeSet attrs) {
        if ( attrs!=null ) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SCTextView);
            if (!isInEditMode()) {
                toCyrillic = a.getBoolean(R.styleable.SCTextView_toCyrillic, false);
                isDate = a.getBoolean(R.styleable.SCTextView_isDate, false);
                shortYear = a.getBoolean(R.styleable.SCTextView_shortYear, false);
                fontName = a.getString(R.styleable.SCTextView_typefaceAsset);
                // The name comes from typefaceAsset without an extension; getTypeface appends
                // ".ttf".
                if (fontName != null && !getToCyrillic()) setTypeface(getTypeface(fontName));
            }
            a.recycle();
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null or empty text, and any text in edit mode, is passed through unchanged.
        if (text != null && !text.equals("") && !isInEditMode()) {
            String s = "" + text;
            // Date handling takes precedence, so date text is never converted to Cyrillic.
            // Example: "ab-cd-efgh" with shortYear becomes "ab-cd-gh" and then "ab.cd.gh"; the
            // year is shortened only when the text is exactly 10 characters.
            if (isDate() && textIsDate(s)) {
                // Convert date to dotted form
                if (getShortYear() && s.length() == 10) s = s.substring(0, 6) + s.substring(8, 10);
                text = s.replace('-', '.');
            }     // Cyrillic
            else if (getToCyrillic()) text = Application.getConverter(getContext()).convertText("" + text, 1);
        }
        super.setText(text, type);
    }

    /**
     * Sets text without any date or Cyrillic conversion.
     */
    public void setNoConvertText(CharSequence text) {
        super.setText(text, BufferType.NORMAL);
    }
}
