// Stand-in for the host that loads the plug-in: the base of an IP's parameter view.
package com.st.microxplorer.plugins.ipmanager.generictreatment.model;

import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.RefParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ParamManager {

	protected List<String> tabNames;
	private final IP ip;
	private final List<Parameter> ipParameters = new ArrayList<>();
	private final List<String> groups = new ArrayList<>();
	private Map<String, String> ipInitialParamValues;
	private boolean refParamUptodate;

	public ParamManager(IP ip) {
		this.ip = ip;
	}

	public List<Parameter> getIpParameters() {
		return ipParameters;
	}

	public abstract void updateIpParameters();

	public Parameter getParam(String paramName) {
		return getParam(ip.getParameter(paramName));
	}

	public Parameter getParam(RefParameter refParameter) {
		if (refParameter == null) {
			return null;
		}
		Parameter param = new Parameter(refParameter);
		param.setId(refParameter.getId());
		param.setCurrentValue(ip.getParameterValue(refParameter.getName(), refParameter.getId()));
		return param;
	}

	/** Keeps name to current value of each parameter of the view. */
	public void cloneParameters() {
		ipInitialParamValues = new HashMap<>();
		for (Parameter param : getIpParameters()) {
			ipInitialParamValues.put(param.getName(), param.getCurrentValue());
		}
	}

	public Map<String, String> getIpInitialParamValues() {
		return ipInitialParamValues;
	}

	/** Rebuilds the view, so that it shows the restored values. */
	public void restoreParameters() {
		updateIpParameters();
	}

	/** Keeps the distinct groups of the view, in order, as the sheet's sections. */
	public void updateGroups() {
		groups.clear();
		for (Parameter param : getIpParameters()) {
			if (!groups.contains(param.getGroup())) {
				groups.add(param.getGroup());
			}
		}
	}

	public boolean isRefParamUpdateControlled() {
		return false;
	}

	public void setRefParamUptodate(boolean refParamUptodate) {
		this.refParamUptodate = refParamUptodate;
	}
}
