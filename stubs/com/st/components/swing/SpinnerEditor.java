// Stand-in for the host that loads the plug-in: a property editor holding a number spinner.
package com.st.components.swing;

import java.beans.PropertyEditorSupport;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class SpinnerEditor extends PropertyEditorSupport {

	private final JSpinner spinner;

	/** The model refuses a value outside [min, max]. */
	public SpinnerEditor(int min, int max, int value, int step) {
		spinner = new JSpinner(new SpinnerNumberModel(value, min, max, step));
	}

	public JSpinner getSpinner() {
		return spinner;
	}

	@Override
	public Object getValue() {
		return spinner.getValue();
	}
}
