/*
 * Plain holder for one slider's range, start value, key step, label and change listener, as read
 * by SliderPopup.
 */
package com.jalnovio.base.controls;

public class SliderValue {
    public interface OnValueChangedListener {
    	void OnValueChanged(int value);
    }
	public SliderValue() {
		super();
	}
	
	public SliderValue(int min, int val, int max, int inc) {
		super();
		this.Min = min;
		this.Val = val;
		this.Max = max;
		this.Inc = inc;
	}
	public String Title;
	public int Min, Max, Val, Inc;
    public OnValueChangedListener	Listener;
}
