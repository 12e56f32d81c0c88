/*
 * Finds the text colors the device uses in its default notification layout, so custom notification
 * views can match them. The constructor renders a notification carrying marker strings, built with
 * setLatestEventInfo, into a throwaway LinearLayout. detectColors then walks that view tree for
 * the TextViews showing those markers and reads their default colors. Any exception sets both
 * colors to black, and each getter returns black for a color that was not found.
 */
package com.ralnevan.global.android.c2dm;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.logging.Logger;

@PrivateAPI
public class NotificationStyleDiscover {

  // Fields.
  private Context context = null;
  private Integer titleColor = null;
  private Integer textColor = null;

  // Constructor
  NotificationStyleDiscover(Context context) {
    this.context = context;

    // textColor is always null at this point in a new object, so detection runs every time an
    // instance is created.
    if (textColor == null) {
      try {
        Notification notification = new Notification();
        notification.setLatestEventInfo(this.context, "SearchForTitle",
            "SearchForText", null);

        LinearLayout ll = new LinearLayout(this.context);
        ViewGroup localView = (ViewGroup) notification.contentView.apply(
            this.context, ll);

        detectColors(localView);

        ll.removeAllViews();
      } catch (Exception e) {
        Logger.warn("NotificationStyleDiscover", "Caught exception while detecting device's default color. Using black color instead.");
        textColor = Color.BLACK;
        titleColor = Color.BLACK;
      }
    }
  }

  // Methods

  /**
   * @return Color.BLACK if no color was detected.
   */
  public int getTitleColor() {
    return titleColor != null ? titleColor : Color.BLACK;
  }

  /**
   * @return Color.BLACK if no color was detected.
   */
  public int getTextColor() {
    return textColor != null ? textColor : Color.BLACK;
  }

  private boolean detectColors(ViewGroup localView) {
    // Depth-first: TextViews at this level are checked in order and nested groups are searched
    // recursively. It returns true as soon as both colors are known, so the outer calls stop as
    // well.
    for (int i = 0, N = localView.getChildCount(); i < N; i++) {
      if (localView.getChildAt(i) instanceof TextView) {
        TextView textView = (TextView) localView.getChildAt(i);
        String value = textView.getText().toString();

        // Only marker texts count: "SearchForText" sets the text color, and any other text
        // starting with "SearchFor" (here "SearchForTitle") sets the title color.
        if (value.startsWith("SearchFor")) {
          DisplayMetrics displaymetrics = new DisplayMetrics();
          ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
          .getDefaultDisplay().getMetrics(displaymetrics);

          if (value.equals("SearchForText")) {
            textColor = textView.getTextColors().getDefaultColor();
          } else {
            titleColor = textView.getTextColors().getDefaultColor();
          }

          if (textColor != null && titleColor != null) {
            return true;
          }
        }
      } else if (localView.getChildAt(i) instanceof ViewGroup) {
        if (detectColors((ViewGroup) localView.getChildAt(i))) {
          return true;
        }
      }
    }

    // false means this subtree did not complete both colors; a color found in it stays set.
    return false;
  }
}
