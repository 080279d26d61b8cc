/*
 * EditText that applies a typefaceAsset font from the app assets. When the back key is released
 * while the current chat fragment is in write mode, it switches that fragment back to read mode
 * 250 ms later.
 */
package com.zennoria;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.zennoria.soccer.R;
import com.zennoria.soccer.util.SoccerFragmentActivity;

public class SCEditText extends EditText {

    public SCEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public SCEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SCEditText(Context context) {
        super(context);
        init(null);
    }

    /**
     * onKeyPreIme sees the back key before the input method consumes it. That lets the chat mode
     * change even while the keyboard is open.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event){
        // Acts only on the key release, so one back press triggers at most one mode change.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (getContext() instanceof SoccerFragmentActivity) {
                Fragment curFragment = ((SoccerFragmentActivity) getContext()).getCurrentFragment();
                if (curFragment instanceof SoccerFragmentActivity.FragmentChat) {
                    final SoccerFragmentActivity.FragmentChat chat = (SoccerFragmentActivity.FragmentChat) curFragment;
                    if (chat.mode == SoccerFragmentActivity.FragmentChat.CHAT_MODE_WRITE) {
                        // The Handler posts to the current thread's looper, so the mode change
                        // runs after key handling finishes instead of during it.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                chat.setChatMode(SoccerFragmentActivity.FragmentChat.CHAT_MODE_READ);
                            }
                        }, 250);
                        // Returning false lets the back event continue to the input method, which
                        // then still handles it.
                        return false;
                    }
                }
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Reads the typefaceAsset attribute from the SCTextView styleable. Without attributes, or
     * without that attribute, the default typeface is kept.
     */
    private void init(AttributeSet attrs) {
        if (attrs!=null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SCTextView);
            String fontName = a.getString(R.styleable.SCTextView_typefaceAsset);
            if (fontName != null) {
                AssetManager am = getContext().getAssets();
                // The asset path is used exactly as given, so the attribute value must include its
                // extension, unlike SCTextView, which appends ".ttf". An exception from
                // createFromAsset is not caught here.
                Typeface myTypeface = Typeface.createFromAsset(am,  "fonts/" + (fontName != null ? fontName : "custom.ttf"));
                setTypeface(myTypeface);
            }
            a.recycle();
        }
    }
}
