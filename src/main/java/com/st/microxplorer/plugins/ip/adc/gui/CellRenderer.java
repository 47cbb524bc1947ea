package com.st.microxplorer.plugins.ip.adc.gui;

import com.st.microxplorer.plugins.ipmanager.generictreatment.model.Parameter;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a parameter's current value comment in a read-only or warned cell; the caller sets its
 * tooltip.
 */
public class CellRenderer extends DefaultTableCellRenderer {

	private final Parameter parameter;

	public CellRenderer(Parameter parameter) {
		this.parameter = parameter;
	}

	/**
	 * Ignores the value from the table model and always shows the comment of the parameter given
	 * at construction.
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		return super.getTableCellRendererComponent(table, parameter.getCurrentValueComment(), isSelected,
				hasFocus, row, column);
	}
}
