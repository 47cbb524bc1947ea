// Stand-in for the host that loads the plug-in: a mode set on one IP instance.
package com.st.microxplorer.mcu;

public class Mode {

	private final String name;
	private final String id;
	private boolean enable = true;

	/** @param id null for a mode that has one instance, "<n>#<name>" for a rank mode */
	public Mode(IP ip, String name, String id) {
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getInternalName() {
		return name;
	}

	public String getExactId() {
		return id;
	}

	public String getId() {
		return id == null ? name : id;
	}

	public boolean isSet() {
		return true;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public boolean isEnable() {
		return enable;
	}
}
