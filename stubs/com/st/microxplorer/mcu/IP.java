// Stand-in for the host that loads the plug-in: one peripheral instance, its definitions and its stored values.
package com.st.microxplorer.mcu;

import com.st.microxplorer.util.ConditionParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IP {

	public List<Mode> listOfNonPinoutModes = new ArrayList<>();
	public final ConditionParser parser = new ConditionParser();

	private final String name;
	private final String instanceName;
	private final String version;
	private boolean used = true;
	private final List<RefMode> refModes = new ArrayList<>();
	private final List<RefParameter> refParameters = new ArrayList<>();
	private final List<Mode> modesSet = new ArrayList<>();
	/** Stored values by key(name, id): no defaults here. */
	private final Map<String, String> values = new HashMap<>();
	private final Set<String> withoutCheck = new HashSet<>();

	public IP(String name, String instanceName, String version) {
		this.name = name;
		this.instanceName = instanceName;
		this.version = version;
	}

	private static String key(String name, String id) {
		return id == null ? name : name + ":" + id;
	}

	public void setUsed(boolean used) {
		this.used = used;
	}

	public String getName() {
		return name;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public String getVersion() {
		return version;
	}

	public boolean isUsed() {
		return used;
	}

	public List<RefMode> getAllRefModes() {
		return refModes;
	}

	/** Every parameter the IP knows by name. */
	public List<RefParameter> getAllRequiredRefParameters() {
		return refParameters;
	}

	public List<RefParameter> getAllRequiredRefParametersVariable() {
		return refParameters;
	}

	/** Pin modes, such as "IN1-Single-Ended". */
	public List<Mode> getModesSet() {
		return modesSet;
	}

	public List<Mode> getListOfNonPinoutModes() {
		return listOfNonPinoutModes;
	}

	public Mode getMode(String modeName) {
		for (Mode mode : modesSet) {
			if (mode.getName().equals(modeName)) {
				return mode;
			}
		}
		for (Mode mode : listOfNonPinoutModes) {
			if (mode.getName().equals(modeName)) {
				return mode;
			}
		}
		return null;
	}

	public RefParameter getParameter(String paramName) {
		for (RefParameter refParameter : refParameters) {
			if (refParameter.getName().equals(paramName)) {
				return refParameter;
			}
		}
		return null;
	}

	public RefParameter getParameter(String paramName, String id) {
		return getParameter(paramName);
	}

	public RefParameter getRefParameter(String paramName) {
		return getParameter(paramName);
	}

	public RefParameter getRefParameterWithoutDependencyCheck(String paramName, String group) {
		return getParameter(paramName);
	}

	public List<RefParameter> getOnlyRefParameters(Mode mode) {
		return getRefParameters(mode.getName(), mode.getExactId());
	}

	public List<RefParameter> getRefParameters(String modeName, String id) {
		for (RefMode refMode : refModes) {
			if (refMode.getName().equals(modeName)) {
				return refMode.getParameters();
			}
		}
		return new ArrayList<>();
	}

	public List<String> getParameterPossibleValues(String modeName, String paramName) {
		List<String> result = new ArrayList<>();
		for (RefParameter refParameter : getRefParameters(modeName, null)) {
			if (refParameter.getName().equals(paramName)) {
				for (RefParameter.ParamValue possibleValue : refParameter.getPossibleValues()) {
					result.add(possibleValue.getValue());
				}
			}
		}
		return result;
	}

	/** No cache in the stand-in. */
	public void clearRefParameterCache() {
	}

	public Map<String, String> getCurrentParameterValues() {
		return values;
	}

	/** The stored value, else the parameter's default, else "". */
	public String getParameterValue(String paramName, String id) {
		String value = values.get(key(paramName, id));
		if (value != null) {
			return value;
		}
		RefParameter refParameter = getParameter(paramName);
		if (refParameter != null && refParameter.getDefaultValue() != null) {
			return refParameter.getDefaultValue();
		}
		return "";
	}

	public String getParameterValue(RefParameter refParameter) {
		return refParameter == null ? "" : getParameterValue(refParameter.getName(), refParameter.getId());
	}

	public String getParameterValue(RefParameter refParameter, String id) {
		return refParameter == null ? "" : getParameterValue(refParameter.getName(), id);
	}

	public String getParameterDisplayValue(RefParameter refParameter) {
		return refParameter == null ? null : getParameterValue(refParameter);
	}

	public String getParameterDisplayValue(RefParameter refParameter, String id) {
		return refParameter == null ? null : getParameterValue(refParameter, id);
	}

	private void store(String key, String value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	public void setParameterValue(RefParameter refParameter, String value, String id) {
		if (refParameter != null) {
			store(key(refParameter.getName(), id), value);
		}
	}

	public void setParameterValueNoCheckOnDefault(RefParameter refParameter, String value, String id) {
		setParameterValue(refParameter, value, id);
	}

	/** @return true when the IP has a parameter of that name */
	public boolean setParameterDisplayValue(String paramName, String id, String value) {
		store(key(paramName, id), value);
		return getParameter(paramName) != null;
	}

	public boolean setParameterDisplayValueNoCheckOnDefault(String paramName, String id, String value) {
		return setParameterDisplayValue(paramName, id, value);
	}

	public void setParameterValueNoFire(String paramName, String value) {
		store(paramName, value);
	}

	public void removeParameterValue(RefParameter refParameter) {
		if (refParameter != null) {
			values.remove(key(refParameter.getName(), refParameter.getId()));
		}
	}

	/** A value is stored for that name, with or without an id. */
	public boolean isParameterConfigured(String paramName) {
		for (String key : values.keySet()) {
			if (key.equals(paramName) || key.startsWith(paramName + ":")) {
				return true;
			}
		}
		return false;
	}

	public boolean isAParameterWithoutCheck(String paramName, String id) {
		return withoutCheck.contains(key(paramName, id));
	}

	public void setNoCheckForParameter(String paramName, String id) {
		withoutCheck.add(key(paramName, id));
	}

	public void removeNoCheckForParameter(String paramName, String id) {
		withoutCheck.remove(key(paramName, id));
	}

	/** The comment of that possible value of the parameter, else the value. */
	public String getComment(String paramName, String value) {
		RefParameter refParameter = getParameter(paramName);
		if (refParameter != null) {
			for (RefParameter.ParamValue possibleValue : refParameter.getPossibleValues()) {
				if (possibleValue.getValue().equals(value)) {
					return possibleValue.getComment();
				}
			}
		}
		return value;
	}

	/** One above the highest number before '#' in the exact ids of the non-pinout modes, 0 when there is none. */
	public int generateNewModeId() {
		int newId = 0;
		for (Mode mode : listOfNonPinoutModes) {
			String id = mode.getExactId();
			if (id != null && id.contains("#")) {
				newId = Math.max(newId, Integer.parseInt(id.substring(0, id.indexOf('#'))) + 1);
			}
		}
		return newId;
	}
}
