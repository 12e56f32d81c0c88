/*
 * Builds a small square with a flat translucent fill and a rotating loading icon. The constructor
 * creates the icon, its rotation animation and the background. layoutWidgets must then be called
 * to size and center the frame using the portrait screen size less the status bar height. show and
 * hide change visibility and start or clear the spin.
 */
package com.ralnevan.android.d2.view;

import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;
import com.ralnevan.ww.a819.d2_android.R;

public class ProgressView extends WGFAbsoluteLayout {
	private final WebGameFrameworkActivity activity;
	private ImageView progressImage;
	private Animation progressAnimation;
	
	public ProgressView(WebGameFrameworkActivity activity) {
		super(activity);
		this.activity = activity;
		createSubViews();
	}
	
	// Create a child view.
	private void createSubViews() {
		progressImage = new ImageView(activity);
		progressImage.setImageResource(R.drawable.load_icon);
		
		progressAnimation = AnimationUtils.loadAnimation(activity, R.anim.loading_rotate);
		progressAnimation.setInterpolator(new LinearInterpolator());
		
		addView(progressImage);
		
		// Set background
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x66000000, 0x66000000});
		gd.setCornerRadius(4f);
		this.setBackgroundDrawable(gd);
	}
	
	// layout a child views.
	public void layoutWidgets() {
		Display display = activity.getWindowManager().getDefaultDisplay(); 
	    int width = display.getWidth();
	    int height = display.getHeight();
	    int statusBarHeight = 0;
	    int screenWidth = 0;
	    int screenHeight = 0;
	    // Swapping puts the shorter side in screenWidth, so placement uses portrait dimensions
	    // even when the display reports landscape.
	    if (height < width) {
	    	screenHeight = width;
			screenWidth = height;
	    } else {
	    	screenWidth = width;
	    	screenHeight = height;
	    }

	    Rect visibleFrame= new Rect();
	    Window window= activity.getWindow();
	    window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
	    // Status bar height is the full height minus the visible window frame; a 720x1280 display
	    // with a 1230-pixel frame gives 50, so left is (720-60)/2 = 330 and top is (1280-50-60)/2
	    // = 585.
	    statusBarHeight = screenHeight - visibleFrame.height();
	    
		int progressViewWidth = 60;
		int progressViewHeight = 60;
		int progressViewLeft = (screenWidth - progressViewWidth) / 2;
		int progressViewTop = (screenHeight - statusBarHeight - progressViewHeight) / 2;
		setLayoutFrame(progressViewLeft, progressViewTop, progressViewWidth, progressViewHeight);

		// layout child views
		int margin = 4;
		// The icon is inset 4 pixels on each side, filling 52x52 of the 60x60 frame.
		progressImage.setLayoutParams(new LayoutParams(margin, margin, progressViewWidth - margin * 2, progressViewHeight - margin * 2));

	}
	
	public void show() {
		setVisibility(View.VISIBLE);
		progressImage.startAnimation(progressAnimation);
	}
	
	public void hide() {
		// INVISIBLE keeps the view's space; clearing the animation stops the spin so the next show
		// restarts it.
		setVisibility(View.INVISIBLE);
		progressImage.clearAnimation();
	}
}
