package com.st.microxplorer.plugins.ip.adc.gui;

import com.st.components.swing.SpinnerEditor;

/**
 * The spinner editor of the ADC conversion counts.
 */
public class SpinnerEditorADC extends SpinnerEditor {

	/**
	 * Passes min, max, value and step to SpinnerEditor unchanged.
	 */
	public SpinnerEditorADC(int min, int max, int value, int step) {
		super(min, max, value, step);
	}
}
