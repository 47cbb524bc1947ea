// Stand-in for the host that loads the plug-in: one parameter row of the view, with its current value.
package com.st.microxplorer.plugins.ipmanager.generictreatment.model;

import com.st.microxplorer.mcu.RefParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Parameter implements Cloneable {

	/** A possible value of the row; equal when value and comment are equal. */
	public static class ParamValue extends RefParameter.ParamValue {

		public ParamValue(String value, String comment) {
			super(value, comment);
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof ParamValue && Objects.equals(getValue(), ((ParamValue) other).getValue())
					&& Objects.equals(getComment(), ((ParamValue) other).getComment());
		}

		@Override
		public int hashCode() {
			return Objects.hash(getValue(), getComment());
		}
	}

	private final RefParameter refParameter;
	private final String name;
	private final String comment;
	private String id;
	private String type;
	private String group;
	private String currentValue;
	private String nonValidValueComment;
	private String defaultValue;
	private double min;
	private double max;
	private String separator;
	private int arraySize;
	private String arrayTypeElement;
	private boolean hasCheck = true;
	private boolean valid = true;
	private boolean visible;
	private boolean changed;
	private boolean parentParameter;
	private List<String> dependencies = new ArrayList<>();
	private List<ParamValue> paramValues = new ArrayList<>();
	private List<Parameter> subParameters;

	public Parameter(RefParameter refParameter) {
		this.refParameter = refParameter;
		name = refParameter.getName();
		comment = refParameter.getComment();
		type = refParameter.getType();
		group = refParameter.getGroup();
		defaultValue = refParameter.getDefaultValue();
		visible = refParameter.isVisible();
		min = refParameter.getMin();
		max = refParameter.getMax();
		for (RefParameter.ParamValue possibleValue : refParameter.getPossibleValues()) {
			addValue(possibleValue.getValue(), possibleValue.getComment());
		}
	}

	public RefParameter getRefParameter() {
		return refParameter;
	}

	public String getName() {
		return name;
	}

	public String getComment() {
		return comment;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getCurrentValue() {
		return currentValue;
	}

	public void setCurrentValue(String currentValue) {
		this.currentValue = currentValue;
	}

	public String getCurrentValueString() {
		return currentValue;
	}

	public void setCurrentNonValidValueComment(String nonValidValueComment) {
		this.nonValidValueComment = nonValidValueComment;
	}

	/** The comment of the current value among the possible values, else the non-valid comment, else the value. */
	public String getCurrentValueComment() {
		for (ParamValue paramValue : paramValues) {
			if (paramValue.getValue().equals(currentValue)) {
				return paramValue.getComment();
			}
		}
		return nonValidValueComment != null ? nonValidValueComment : currentValue;
	}

	/** Sets the value whose comment is the one given, else the text itself. */
	public void setCurrentValueFromitsComment(String valueComment) {
		for (ParamValue paramValue : paramValues) {
			if (paramValue.getComment().equals(valueComment)) {
				currentValue = paramValue.getValue();
				return;
			}
		}
		currentValue = valueComment;
	}

	/** The definition's default, until setDefaultValue changes it. */
	public String getResetValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public double getMin() {
		return min;
	}

	public void setMin(double min) {
		this.min = min;
	}

	public double getMax() {
		return max;
	}

	public void setMax(double max) {
		this.max = max;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public void setArraySize(int arraySize) {
		this.arraySize = arraySize;
	}

	public void setArrayTypeElement(String arrayTypeElement) {
		this.arrayTypeElement = arrayTypeElement;
	}

	public boolean getHasCheck() {
		return hasCheck;
	}

	public void setHasCheck(boolean hasCheck) {
		this.hasCheck = hasCheck;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public boolean isParentParameter() {
		return parentParameter;
	}

	public void setParentParameter(boolean parentParameter) {
		this.parentParameter = parentParameter;
	}

	public void setDependencies(List<String> dependencies) {
		this.dependencies = dependencies;
	}

	/** The host's diagnostic texts are not held here. */
	public String getDiagnostic() {
		return null;
	}

	public String getDescription() {
		return null;
	}

	public String getTabName() {
		return "Parameter Settings";
	}

	public List<ParamValue> getParamValues() {
		return paramValues;
	}

	public List<String> getPossibleValues() {
		List<String> result = new ArrayList<>();
		for (ParamValue paramValue : paramValues) {
			result.add(paramValue.getValue());
		}
		return result;
	}

	public void addValue(String value, String valueComment) {
		if (!getPossibleValues().contains(value)) {
			paramValues.add(new ParamValue(value, valueComment));
		}
	}

	public void cleanPossibleValue() {
		paramValues.clear();
	}

	public boolean hasValidValue() {
		if (currentValue == null) {
			return false;
		}
		try {
			switch (type.toLowerCase()) {
			case "list":
				return getPossibleValues().contains(currentValue);
			case "integer":
				return inRange(Long.parseLong(currentValue.trim()));
			case "double":
				return inRange(Double.parseDouble(currentValue.trim()));
			case "hex":
				return inRange(Long.parseLong(currentValue.trim().replaceFirst("^0[xX]", ""), 16));
			default:
				return true;
			}
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private boolean inRange(double value) {
		return value >= min && value <= max;
	}

	/** The number without ".0" when whole. */
	public String getValueUnit(double value) {
		return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
	}

	public String getMinHex() {
		return Long.toHexString((long) min).toUpperCase();
	}

	public String getMaxHex() {
		return Long.toHexString((long) max).toUpperCase();
	}

	public List<Parameter> getSubParameters() {
		return subParameters;
	}

	public void addSubParameter(Parameter subParameter) {
		if (subParameters == null) {
			subParameters = new ArrayList<>();
		}
		subParameters.add(subParameter);
	}

	public String getUniqueId() {
		return id == null ? name : name + ":" + id;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Parameter && getUniqueId().equals(((Parameter) other).getUniqueId());
	}

	@Override
	public int hashCode() {
		return getUniqueId().hashCode();
	}

	@Override
	public Parameter clone() {
		try {
			Parameter copy = (Parameter) super.clone();
			copy.dependencies = new ArrayList<>(dependencies);
			copy.paramValues = new ArrayList<>(paramValues);
			copy.subParameters = subParameters == null ? null : new ArrayList<>(subParameters);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
