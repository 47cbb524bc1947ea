// Stand-in for the host that loads the plug-in: a parameter's definition.
package com.st.microxplorer.mcu;

import java.util.ArrayList;
import java.util.List;

public class RefParameter {

	public static class ParamValue {
		private final String value;
		private final String comment;

		public ParamValue(String value, String comment) {
			this.value = value;
			this.comment = comment;
		}

		public String getValue() {
			return value;
		}

		public String getComment() {
			return comment;
		}
	}

	private final String name;
	private final String type;
	private final String defaultValue;
	private final String group;
	private final boolean visible;
	private double min;
	private double max;
	private String id;
	private final List<ParamValue> possibleValues = new ArrayList<>();

	/** @param group "" when none */
	public RefParameter(String name, String type, String defaultValue, String group, boolean visible) {
		this.name = name;
		this.type = type;
		this.defaultValue = defaultValue;
		this.group = group;
		this.visible = visible;
	}

	public void setMin(double min) {
		this.min = min;
	}

	public void setMax(double max) {
		this.max = max;
	}

	public void addPossibleValue(String value, String comment) {
		possibleValues.add(new ParamValue(value, comment));
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getGroup() {
		return group;
	}

	public boolean isVisible() {
		return visible;
	}

	public String getComment() {
		return name;
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	public double getDisplayMin() {
		return min;
	}

	public double getDisplayMax() {
		return max;
	}

	public String getSeparator() {
		return null;
	}

	public int getArraySize() {
		return 0;
	}

	public String getArrayTypeElement() {
		return null;
	}

	public List<String> getRefDependencies() {
		return new ArrayList<>();
	}

	public List<ParamValue> getPossibleValues() {
		return possibleValues;
	}

	public boolean isPossibleValue(String value) {
		for (ParamValue possibleValue : possibleValues) {
			if (possibleValue.getValue().equals(value)) {
				return true;
			}
		}
		return false;
	}

	/** The mode id the plug-in stamps on the definition. */
	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
