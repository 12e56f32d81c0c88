/*
 * Builds a settings panel from an inflated layout stacked over three background strips and a close
 * button, and keeps its controls in step with shared preferences. createView reads the stored
 * values into the controls before attaching listeners. Each listener writes the new choice back
 * under the same keys, and the music choice also starts or stops playback through the audio
 * controller. layoutSubviews places every child from fixed design rectangles converted to screen
 * size. Touches on the backgrounds are consumed, while any touch that reaches the panel itself
 * hides it.
 */
package com.ralnevan.android.d2.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.ralnevan.android.d2.common.GameUtil;
import com.ralnevan.android.sphybrid.GameViewController;
import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;
import com.ralnevan.android.sphybrid.utils.ScreenUtils;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;
import com.ralnevan.android.sphybrid.widgets.WGFImageButton;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;
import com.ralnevan.ww.a819.d2_android.R;

import java.io.IOException;
import java.util.HashMap;

public class SettingView extends WGFAbsoluteLayout {
	/**
	 * Keys naming each child's rectangle in the map built by layoutSubviews.
	 */
	private static String BG_TOP = "topBackground";
	private static String BG_MIDDLE = "middleBackground";
	private static String BG_BOTTOM = "bottomBackground";
	private static String SETTING = "setting";
	private static String CLOSE_BUTTON = "closeButton";
	
	protected GameViewController gameViewController;
	private WGFImageButton closeButton;
	private View settingView;
	private RadioGroup bgmRadioGroup;
	private CheckBox pnTimeCheckBox;
	private RadioGroup pnSoundRadioGroup;
	private RadioGroup pnVibrationRadioGroup;
	private ImageView topBackgroundView;
	private ImageView middleBackgroundView;
	private ImageView bottomBackgroundView;
	
	public SettingView(Context context, GameViewController gameViewController) {
		super(context);
		this.gameViewController = gameViewController;
		createView(context);
	}
	
	protected void createView(Context context) {
		topBackgroundView = new ImageView(context);
		middleBackgroundView = new ImageView(context);
		bottomBackgroundView = new ImageView(context);
		topBackgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
		middleBackgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
		bottomBackgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a null parent drops the layout root's own layout params; layoutSubviews
		// assigns them later.
		settingView = inflater.inflate(R.layout.setting, null);
		bgmRadioGroup = (RadioGroup)settingView.findViewById(R.id.bgmRadioGroup);
		pnTimeCheckBox = (CheckBox)settingView.findViewById(R.id.pnTimeCheckBox);
		pnSoundRadioGroup = (RadioGroup)settingView.findViewById(R.id.pnSoundRadioGroup);
		pnVibrationRadioGroup = (RadioGroup)settingView.findViewById(R.id.pnVibrationRadioGroup);
		closeButton = new WGFImageButton(context);
		// All five images load in one try block, so a failure on one skips the loads after it and
		// leaves those views blank, while the panel is still built.
		try {
			GameUtil.loadImage(context, topBackgroundView, "menu_bg_01.png");
			GameUtil.loadImage(context, middleBackgroundView, "menu_bg_03.png");
			GameUtil.loadImage(context, bottomBackgroundView, "menu_bg_02.png");
			closeButton.loadImage("close_btn.png", WGFImageButton.State.Normal);
			closeButton.loadImage("close_btn_on.png", WGFImageButton.State.Pressed);
		} catch (WGFImageButton.UnsupportedStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Stored values are applied before listeners are attached, so restoring them does not fire
		// the handlers, rewrite the preferences or restart music.
		initializeRadioButtons();
		setCustomEventHandlers();
		// Children added later draw on top, so the backgrounds sit beneath the settings layout and
		// the close button.
		this.addView(topBackgroundView);
		this.addView(middleBackgroundView);
		this.addView(bottomBackgroundView);
		this.addView(settingView);
		this.addView(closeButton);
	}
	
	public void layoutSubviews() {
		@SuppressWarnings("serial")
		HashMap<String, WGFViewRect> LAYOUT_RECTS = new HashMap<String, WGFViewRect>() {
			{
				// Design coordinates: the three strips stack without gaps, 120+35 = 155 and
				// 155+475 = 630, ending at 687. The settings layout covers the middle strip's
				// rows, inset 25 on each side, and the close button overlaps the top strip's right
				// corner.
				put(BG_TOP, new WGFViewRect(15, 120, 450, 35));
				put(BG_MIDDLE, new WGFViewRect(15, 155, 450, 475));
				put(BG_BOTTOM, new WGFViewRect(15, 630, 450, 57));
				put(SETTING, new WGFViewRect(40, 155, 400, 475));
				put(CLOSE_BUTTON, new WGFViewRect(402, 112, 64, 64));
			}
		};
		// Each child takes the layout params of its rectangle from the converted map, looked up by
		// the same key.
		HashMap<String, WGFViewRect> rects = ScreenUtils.convertRectsToScreenSize(LAYOUT_RECTS);
		topBackgroundView.setLayoutParams(rects.get(BG_TOP).getLayoutParams());
		middleBackgroundView.setLayoutParams(rects.get(BG_MIDDLE).getLayoutParams());
		bottomBackgroundView.setLayoutParams(rects.get(BG_BOTTOM).getLayoutParams());
		settingView.setLayoutParams(rects.get(SETTING).getLayoutParams());
		closeButton.setLayoutParams(rects.get(CLOSE_BUTTON).getLayoutParams());
	}
	
	private void initializeRadioButtons() {
		SharedPreferences pref;
		String value;
		// This preference file name must match the one the listeners write to.
		pref = getContext().getSharedPreferences("com.ralnevan.android.d2", Context.MODE_PRIVATE);
		
		// BGM
		value = pref.getString("settign_bgm", null);
		if ("off".equals(value)) {
			bgmRadioGroup.check(R.id.bgmOffRadio);
		}
		
		// Push Notification Daytime Only
		value = pref.getString("setting_pn", null);
		// Any value other than daytime, including none stored, leaves the checkbox unchecked.
		if ("daytime".equals(value)) {
			pnTimeCheckBox.setChecked(true);
		} else {
			pnTimeCheckBox.setChecked(false);
		}
		
		// Push Notification Sound
		value = pref.getString("setting_pn_sound", null);
		if ("off".equals(value)) {
			pnSoundRadioGroup.check(R.id.pnSoundOffRadio);
		}
		
		// Push Notification Vibration
		value = pref.getString("setting_pn_vibration", null);
		if ("off".equals(value)) {
			pnVibrationRadioGroup.check(R.id.pnVibrationOffRadio);
		}
	}

	
	private void setCustomEventHandlers() {
		// The context is cast to the framework activity, so the view must be constructed with one;
		// otherwise creation fails with a ClassCastException.
		final WebGameFrameworkActivity activity = (WebGameFrameworkActivity) getContext();
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		
		// BGM
		bgmRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				SharedPreferences pref = activity.getSharedPreferences("com.ralnevan.android.d2", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				if (checkedId == R.id.bgmOnRadio) {
					editor.putString("settign_bgm", "on");
					// commit writes synchronously, so the stored choice is saved before the audio
					// controller replays or stops the music.
					editor.commit();
					activity.getGameViewController().getAudioController().replayMusic();
				} else if (checkedId == R.id.bgmOffRadio) {
					editor.putString("settign_bgm", "off");
					editor.commit();
					activity.getGameViewController().getAudioController().stopMusic();
				}
			}
		});
		
		// Push Notification Daytime Only
		pnTimeCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SharedPreferences pref = activity.getSharedPreferences("com.ralnevan.android.d2", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				if (pnTimeCheckBox.isChecked()) {
					editor.putString("setting_pn", "daytime");
				} else {
					editor.putString("setting_pn", "alltime");
				}
				editor.commit();
			}
		});
		
		// Push Notification Sound
		pnSoundRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				SharedPreferences pref = activity.getSharedPreferences("com.ralnevan.android.d2", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				// An id matching neither radio, such as -1 after the group is cleared, reaches
				// commit with nothing changed.
				if (checkedId == R.id.pnSoundOnRadio) {
					editor.putString("setting_pn_sound", "on");
				} else if (checkedId == R.id.pnSoundOffRadio) {
					editor.putString("setting_pn_sound", "off");
				}
				editor.commit();
			}
		});
		
		// Push Notification Vibration
		pnVibrationRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				SharedPreferences pref = activity.getSharedPreferences("com.ralnevan.android.d2", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				if (checkedId == R.id.pnVibrationOnRadio) {
					editor.putString("setting_pn_vibration", "on");
				} else if (checkedId == R.id.pnVibrationOffRadio) {
					editor.putString("setting_pn_vibration", "off");
				}
				editor.commit();
			}
		});
		
		// Consuming touches on the backgrounds keeps them from reaching onTouchEvent, so taps
		// inside the panel do not close it.
		topBackgroundView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		middleBackgroundView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		bottomBackgroundView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only touches that no child consumed arrive here, so tapping outside the panel hides it.
		hide();
		return true;
	}
	
	public void show() {
		setVisibility(View.VISIBLE);
	}
	
	public void hide() {
		// GONE also drops the panel out of layout until show makes it visible again.
		setVisibility(View.GONE);
	}
}
