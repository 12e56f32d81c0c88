/*
 * Places the balance button at the lower right of the frame view, sized from the frame's current
 * width and height, then calls updateBalanceButton.
 */
package com.ralnevan.android.sphybrid.command;

import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.util.Map;

/**
 *   Shows balance button on the bottom right 
 *
 */
public class ShowBalanceButtonCommand implements Command {

	/**
	 * @see Command#getName()
	 */
	@Override
	public String getName() {
		return "/show_balance_button";
	}

	/**
	 * @see Command#execute(WebGameFrameworkActivity, Map<String, String>)
	 */
	@Override
	public void execute(WebGameFrameworkActivity activity, Map<String, String> params) {
		int windowWidth = activity.getGameViewController().getFrameView().getWidth();
		int windowHeight = activity.getGameViewController().getFrameView().getHeight();
		
		int width = (int) (windowWidth * 0.38);
		int height = (int) (windowHeight * 0.1);
		
		double margin = windowHeight * 0.1;
		
		int x = windowWidth - width;
		// For a 1000x1600 frame, width is 380, height 160, margin 160.0, x 620 and y 1600-160-160
		// = 1280. The button touches the right edge and sits one margin above the bottom.
		int y = (int) (windowHeight - height - margin);
		
		activity.getGameViewController().showBalanceButton(new WGFViewRect(x,y,width,height));
		
		activity.getGameViewController().updateBalanceButton();
	}

}
