// Stand-in for the host that loads the plug-in: a mode's definition and the parameters it shows.
package com.st.microxplorer.mcu;

import java.util.ArrayList;
import java.util.List;

public class RefMode {

	private final String name;
	private final String baseMode;
	private final boolean isAbstract;
	private final List<RefParameter> parameters = new ArrayList<>();

	/** @param baseMode "" when none */
	public RefMode(String name, String baseMode, boolean isAbstract) {
		this.name = name;
		this.baseMode = baseMode;
		this.isAbstract = isAbstract;
	}

	public String getName() {
		return name;
	}

	public String getBaseMode() {
		return baseMode;
	}

	public boolean isAbstract() {
		return isAbstract;
	}

	public boolean isInUse() {
		return true;
	}

	public List<RefParameter> getParameters() {
		return parameters;
	}
}
