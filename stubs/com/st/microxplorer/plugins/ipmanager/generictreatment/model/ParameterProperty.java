// Stand-in for the host that loads the plug-in: one row of the property sheet.
package com.st.microxplorer.plugins.ipmanager.generictreatment.model;

import com.st.microxplorer.plugins.ipmanager.generictreatment.gui.cellprocessing.NumberEditor;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorSupport;

import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class ParameterProperty {

	protected Parameter correspondingParameter;
	private Object value;
	private boolean editable = true;
	private String shortDescription;

	public ParameterProperty(Parameter correspondingParameter) {
		this.correspondingParameter = correspondingParameter;
		this.value = correspondingParameter.getCurrentValue();
	}

	public String getName() {
		return correspondingParameter.getComment();
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public boolean isChangedDueToDependency() {
		return correspondingParameter.isChanged();
	}

	public PropertyEditor getPropertyEditor() {
		return new PropertyEditorSupport();
	}

	public TableCellRenderer getTableCellRenderer() {
		return new DefaultTableCellRenderer();
	}

	public void updateShortDescription() {
		setShortDescription(getName());
	}

	public void updatePopupMenu(String value, NumberEditor editor) {
		editor.setValue(value);
	}

	public void updateParamValue() {
		correspondingParameter.setCurrentValue(getValue().toString());
	}
}
