/*
 * Plays a show or hide transition for an overlay and its panel: the overlay fades while the panel
 * slides vertically by its own measured height. When showing a ScrollView overlay, it also
 * attaches a one-shot scroll listener that hides the panel once the overlay is scrolled back to
 * the top. Clicking the panel always hides it.
 */
package com.zennoria;

import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

import com.zennoria.soccer.R;

public class HabiMaterial {
	public static void revealMaterialOverlay(final View materialOverlay, final View materialFragment, final boolean show) {
		// SET THIS BEFORE PLAYING ANIMATIONS!!!
		materialFragment.measure(0, 0);
		// measure(0, 0) passes unspecified specs, so the height is the panel's natural height,
		// even before layout.
		int pixelsToMove = materialFragment.getMeasuredHeight();	

		// Showing slides from pixelsToMove down to 0, i.e. up into place; hiding reverses it.
		final Animation animSlide = new TranslateAnimation(0.0f, 0.0f, (show? pixelsToMove:0.0f), (show? 0.0f:pixelsToMove));
		animSlide.setInterpolator(new AccelerateDecelerateInterpolator());
		animSlide.setDuration(500);			

		final Animation animFade = new AlphaAnimation((show? 0.0f:1.0f), (show? 1.0f:0.0f));
		animFade.setInterpolator(new AccelerateDecelerateInterpolator());
		animFade.setDuration(500);
		// The slide starts inside onAnimationStart, so it begins together with the fade, after
		// this 100 ms offset.
		animFade.setStartOffset(100);			
		animFade.setAnimationListener( new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {			
				if (show){
					materialOverlay.setVisibility(View.VISIBLE);
				}
				if(materialOverlay instanceof ScrollView){
					((ScrollView)materialOverlay).smoothScrollTo(0, 0);
				}
				// NOTE THAT MOVEMENT ANIMATION IS PLAYED IN onAnimationStart
				materialFragment.startAnimation(animSlide);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (!show){
					materialOverlay.setVisibility(View.GONE);
				}
			}			
		});			
		materialOverlay.startAnimation(animFade);
		materialFragment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				revealMaterialOverlay(materialOverlay, materialFragment, false);
			}			
		});

		// BEGIN close on scroll down
		if (show && materialOverlay instanceof ScrollView && materialOverlay.getTag(R.integer.tagHasScrollListener) == null) {
			materialOverlay.setTag(R.integer.tagHasScrollListener, "S");
			materialOverlay.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
				private int y = 0;

				@Override
				public void onScrollChanged() {
					int nY = materialOverlay.getScrollY();
					// Hides only when the scroll lands at 0 coming from a larger offset. Example:
					// y=120 and nY=0 closes the panel, removes the listener and clears the tag so
					// a later show can attach a new one.
					if (nY == 0 && y - nY > 0) {						
						HabiMaterial.revealMaterialOverlay(materialOverlay, materialFragment, false);					
						materialOverlay.getViewTreeObserver().removeOnScrollChangedListener(this);
						materialOverlay.setTag(R.integer.tagHasScrollListener, null);
					} else {
						y = nY;
					}
				}
			});
		}
		// END close on scroll down		
	}
}
