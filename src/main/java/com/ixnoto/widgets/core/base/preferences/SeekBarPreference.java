/*
 * Dialog preference showing a large number label above a slider. The constructor reads
 * dialogMessage, a text suffix, defaultValue and max from the android attribute namespace,
 * defaulting both numbers to 255. onCreateDialogView builds the view, reloads the persisted value
 * and syncs the slider. Every progress change updates the label, persists the value and notifies
 * the change listener, so values are saved live instead of on dialog OK.
 */
package com.ixnoto.widgets.core.base.preferences;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

@SuppressWarnings("deprecation")
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    private SeekBar slider;
    private TextView configValue;
    private Context context;

    private String dialogMessage, suffix;
  
    /**
     * value starts at 0 and is replaced by setCurrentValue, onSetInitialValue or the persisted
     * value.
     */
    private int defaultValue, max, value = 0;
    
    public SeekBarPreference(Context context, AttributeSet attrs) {
	super(context, attrs);
	
	this.context = context;
	
	dialogMessage = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "dialogMessage");
	suffix = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
	defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 255);
	max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 255);
    }
    
    public void setCurrentValue(int newValue){
    	value = newValue;

    	// Before the first dialog no slider exists, so only value is kept for later.
    	if(this.slider != null)
    		this.slider.setProgress(newValue);
    }
    
    @Override
    protected void onBindDialogView(View v) {
	super.onBindDialogView(v);
	// Re-applies max and value each time the dialog view is bound.
	slider.setMax(max);
	slider.setProgress(value);
    }
    
    @Override
    protected View onCreateDialogView() {
	LinearLayout.LayoutParams params;
	LinearLayout layout = new LinearLayout(context);
	layout.setOrientation(LinearLayout.VERTICAL);
	layout.setPadding(6, 6, 6, 6);
	
	TextView splashText = new TextView(context);
	if (dialogMessage != null)
	    splashText.setText(dialogMessage);
	layout.addView(splashText);

	configValue = new TextView(context);
	configValue.setGravity(Gravity.CENTER_HORIZONTAL);
	configValue.setTextSize(32);
	params = new LinearLayout.LayoutParams(
		LinearLayout.LayoutParams.FILL_PARENT,
		LinearLayout.LayoutParams.WRAP_CONTENT);
	layout.addView(configValue, params);

	slider = new SeekBar(context);
	slider.setOnSeekBarChangeListener(this);
	layout.addView(slider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	
	// When persisting, the stored value overrides anything set earlier through setCurrentValue.
	if (shouldPersist())
	    value = getPersistedInt(defaultValue);

	slider.setMax(max);
	slider.setProgress(value);
	
	return layout;
    }

    @Override
    public void onProgressChanged(SeekBar slider, int progress, boolean fromUser) {
	String t = String.valueOf(progress);
	// The label shows the raw number plus the suffix, e.g. progress 128 with suffix "%" reads
	// "128%".
	configValue.setText(suffix == null? t : t.concat(suffix));
	// The value is persisted before the listener runs, and the listener's return value is ignored.
	if (shouldPersist())
	    persistInt(progress);
	callChangeListener(new Integer(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar slider) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar slider) {
    }
   
    @Override 
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
	super.onSetInitialValue(restore, defaultValue);
	// When restoring, an unpersisted preference falls back to 0; otherwise the given default is
	// cast to Integer.
	if (restore) 
	    value = shouldPersist() ? getPersistedInt(this.defaultValue) : 0; 
	else 
	    value = (Integer)defaultValue;
    }
}
