/*
 * A dialog preference that edits one integer through a seek bar and, when a checkbox title is set,
 * one extra boolean stored under its own key. Its settings come from the android namespace and
 * from the SeekBarPreference styleable. onSetInitialValue and onCreateDialogView record the
 * original value and check state. Every seek-bar move persists the progress at once, so the
 * buttons decide the final state: positive keeps it, after an optional VIP check, and negative
 * writes the original back.
 */
package com.kk.xx.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.preference.DialogPreference;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.kk.xx.newplayer.R;

public class SeekBarPreference extends DialogPreference implements
		SeekBar.OnSeekBarChangeListener {
	private Context context;

	private AppCompatSeekBar seekBar;
	private AppCompatTextView valueView;
	private AppCompatTextView messageView;

	private String unit;
	private String dialogMessage;

	private int defaultValue;
	private int maxValue;
	private boolean isSpeed;
	private boolean isPercent;
	private int displayType;
	private int currentValue;

	private int originalValue;

	private String key;
	private String title;
	private AppCompatCheckBox checkBox;
	private boolean defaultChecked = false;
	private boolean checked = false;
	private boolean originalChecked = false;
	private String default_unit;
	private int valueMode;

	private boolean verifyOnConfirm = false;
	private int verifyType = -1;

	public SeekBarPreference(Context context, AttributeSet attr) {
		super(context, attr);
		this.context = context;

		// dialogMessage, text (used as the unit), defaultValue and max are read as raw XML
		// attributes; max defaults to 99 and defaultValue to 0.
		dialogMessage = attr.getAttributeValue(
				"http://schemas.android.com/apk/res/android", "dialogMessage");
		unit = attr.getAttributeValue(
				"http://schemas.android.com/apk/res/android", "text");
		defaultValue = attr.getAttributeIntValue(
				"http://schemas.android.com/apk/res/android", "defaultValue",
				0);
		maxValue = attr.getAttributeIntValue(
				"http://schemas.android.com/apk/res/android", "max", 99);

		TypedArray a = context.obtainStyledAttributes(attr,
				R.styleable.SeekBarPreference);
		valueMode = a.getInt(R.styleable.SeekBarPreference_valueMode, 0);
		isSpeed = a.getBoolean(R.styleable.SeekBarPreference_isSpeed, false);
		isPercent = a.getBoolean(R.styleable.SeekBarPreference_isPercent,
				false);
		// A displayType of -1 matches none of the special types 2, 3 or 4, so isPercent, isSpeed
		// or the plus-one display decides the label.
		displayType = a.getInt(R.styleable.SeekBarPreference_displayType, -1);

		key = a.getString(R.styleable.SeekBarPreference_checkboxKey);
		title = a.getString(R.styleable.SeekBarPreference_checkboxTitle);
		default_unit = a.getString(R.styleable.SeekBarPreference_defaultUnit);

		defaultChecked = a.getBoolean(R.styleable.SeekBarPreference_defaultChecked, false);
		checked = defaultChecked;

		verifyOnConfirm = a.getBoolean(R.styleable.SeekBarPreference_verifyOnConfirm, false);
		// verifyType indexes VipHelper.VipFunction.values(); -1 or any out-of-range value turns
		// the check in onClick off.
		verifyType = a.getInt(R.styleable.SeekBarPreference_verifyType, -1);
		a.recycle();
	}

	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// Because the dialog can't be cancelled, it closes only through a button, and onClick then
		// saves or rolls back the progress that was already persisted.
		builder.setCancelable(false);
		super.onPrepareDialogBuilder(builder);
	}

	protected View onCreateDialogView() {
		LinearLayout.LayoutParams params;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(6, 6, 6, 6);

		messageView = new AppCompatTextView(context);
		if (dialogMessage != null)
			messageView.setText(dialogMessage);
		layout.addView(messageView);

		valueView = new AppCompatTextView(context);
		valueView.setGravity(Gravity.CENTER_HORIZONTAL);
		valueView.setTextSize(32);
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(valueView, params);

		seekBar = new AppCompatSeekBar(context);
		seekBar.setOnSeekBarChangeListener(this);
		layout.addView(seekBar, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// The persisted value is read again each time the view is built and becomes the rollback
		// point for the negative button.
		if (shouldPersist()) {
			currentValue = getPersistedInt(defaultValue);
		}

		originalValue = currentValue;

		seekBar.setMax(maxValue);
		seekBar.setProgress(currentValue);

		LinearLayout layout1 = new LinearLayout(context);
		layout1.setOrientation(LinearLayout.HORIZONTAL);
		layout1.setGravity(Gravity.CENTER_VERTICAL);
		layout1.setPadding(32, 32, 16, 0);

		TextView titleTV = new TextView(context);
		titleTV.setText(title);
		titleTV.setTextSize(16);
		checkBox = new AppCompatCheckBox(context);
		checkBox.setChecked(checked);
		layout1.addView(titleTV);
		layout1.addView(checkBox);
		layout.addView(layout1, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// The checkbox row is always built but shown only when a non-empty checkbox title was
		// given.
		if (title != null && title.length() > 0) {
			layout1.setVisibility(View.VISIBLE);
		} else {
			layout1.setVisibility(View.GONE);
		}

		return layout;
	}

	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		// Max is set before progress because the seek bar clamps progress to its current max.
		seekBar.setMax(maxValue);
		seekBar.setProgress(currentValue);
		updateValueText(currentValue);

		if(key != null && shouldPersist()) {
			// The checkbox state is reread from its own key, so a value saved elsewhere shows up
			// when the dialog opens.
			checked = getSharedPreferences().getBoolean(key, defaultChecked);
		}

		if (checkBox != null) {
			checkBox.setChecked(checked);
		}
	}

	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);
		if (restore) {
			// On restore the persisted value wins; if the preference does not persist, the value
			// starts at 0 rather than at the XML default.
			currentValue = shouldPersist() ? getPersistedInt(this.defaultValue)
					: 0;
			if(key != null && shouldPersist()) {
				checked = getSharedPreferences().getBoolean(key, defaultChecked);
			}
		} else {
			// The cast requires the supplied default to be an Integer.
			currentValue = ((Integer) defaultValue).intValue();
			checked = defaultChecked;
		}

		originalValue = currentValue;
		// The negative button and a denied VIP check both restore these originals.
		originalChecked = checked;
	}

	public void onProgressChanged(SeekBar seekBar, int progress,
								  boolean fromTouch) {
		updateValueText(progress);
		// Because this persists on every change, the stored value follows the thumb while the
		// dialog is open; the change listener is told, but its return value is ignored.
		if (shouldPersist())
			persistInt(progress);

		callChangeListener(progress);
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * displayType is checked before isPercent and isSpeed. Types 2 and 3 show the raw value with
	 * the cache unit, and type 4 shows the raw value with default_unit. Percent shows progress
	 * plus 100 (25 shows "125"), and speed goes through PlayerSettingsDialog.getParamValue. Otherwise progress plus 1 is
	 * shown (0 shows "1").
	 */
	private void updateValueText(final int progress) {
		String valueText;
		// Types 2 and 3 replace unit with the localized cache unit string, overwriting the XML
		// text attribute; progress 30 shows 30 followed by that unit.
		if (displayType == 2 || displayType == 3) {
			valueText = String.valueOf(progress);
			unit = context.getString(R.string.player_setting_video_play_cache_utils);

			valueText = unit != null ? valueText + unit : valueText;
			valueView.setText(valueText);
		} else if (displayType == 4) {
			int num = identity(progress);
			valueText = String.valueOf(num);
			unit = default_unit;
			valueText = unit != null ? valueText + unit : valueText;
			valueView.setText(valueText);
		} else if (isPercent) {
			int num = addHundred(progress);
			valueText = String.valueOf(num);
			unit = default_unit;
			valueText = unit != null ? valueText + unit : valueText;
			valueView.setText(valueText);
		} else if (isSpeed) {
			valueText = String.valueOf(PlayerSettingsDialog.getParamValue(PlayerSettingsDialog.ParamType.SPEED, progress));
			unit = context.getString(R.string.player_setting_video_play_speed_utils);

			valueText = unit != null ? valueText + unit : valueText;

			valueView.setText(valueText);
		} else if (!isSpeed){
			int num = addOne(progress);
			valueText = String.valueOf(num);
			unit = default_unit;
			valueText = unit != null ? valueText + unit : valueText;

			valueView.setText(valueText);
		}
	}

	private void saveValue() {
		// The final progress comes from the seek bar, not from currentValue, which
		// onProgressChanged does not update.
		int progress = seekBar.getProgress();
		if (shouldPersist())
			persistInt(progress);
		callChangeListener(progress);
		// save checkBox value
		if(key != null && shouldPersist()) {
			// The boolean is written with apply, so it is saved asynchronously, and only when a
			// checkbox key is set.
			SharedPreferences.Editor editor = getSharedPreferences().edit();
			editor.putBoolean(key, checkBox.isChecked());
			editor.apply();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			seekBar.getProgress();

			// The VIP check runs only when it is enabled, verifyType indexes a VipFunction and the
			// context is an Activity; otherwise the value is saved directly.
			if (verifyOnConfirm && verifyType >= 0 && verifyType < VipHelper.VipFunction.values().length) {
				// Check vip for function
				if (getContext() instanceof Activity) {
					Activity activity = (Activity) getContext();

					VipHelper.VipFunction vipFunction = VipHelper.VipFunction.values()[verifyType];
					VipHelper.VipFuncCallback callback = new VipHelper.VipFuncCallback() {
						@Override
						public void onAllowed() {
							saveValue();
						}

						@Override
						public void onDenied() {
							// Denial restores the original progress, stored value and checkbox
							// state and reports the original value to the listener; the checkbox
							// key was never written, so it keeps its stored value.
							seekBar.setProgress(originalValue);
							persistInt(originalValue);
							if (checkBox != null) {
								checkBox.setChecked(originalChecked);
							}
							callChangeListener(originalValue);
						}
					};

					VipHelper.checkFunction(activity, new Handler(Looper.getMainLooper()), vipFunction, callback);
				} else {
					saveValue();
				}
			} else {
				saveValue();
			}
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			// Cancelling writes the original value back over whatever onProgressChanged persisted
			// during dragging; the checkbox key was never written, so resetting the box is enough.
			int progress = originalValue;
			if (shouldPersist())
				persistInt(progress);
			// save checkBox value
			if (checkBox != null) {
				checkBox.setChecked(originalChecked);
			}
			callChangeListener(progress);
		}
		// The base class is called last, after the value has been saved or rolled back.
		super.onClick(dialog, which);
	}

	/**
	 * The default display uses this, so progress 0 shows as 1.
	 */
	public static int addOne(int num) {
		return num + 1;
	}


	public static int addHundred(int num) {
		return num + 100;
	}

	public static int identity(int num) {
		return num;
	}
}
