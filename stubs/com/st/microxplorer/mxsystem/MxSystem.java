// Stand-in for the host that loads the plug-in: the tool's system object, holding the current microcontroller.
package com.st.microxplorer.mxsystem;

import com.st.microxplorer.mcu.Mcu;

public class MxSystem {

	private static final MxSystem mxSystem = new MxSystem();
	private static Mcu mcu;
	private boolean refreshing;

	public static Mcu getMxMcu() {
		return mcu;
	}

	/** Host side: the microcontroller the plug-in works on. */
	public static void setMxMcu(Mcu newMcu) {
		mcu = newMcu;
	}

	public static MxSystem getMxSystem() {
		return mxSystem;
	}

	public void refreshing(boolean refreshing) {
		this.refreshing = refreshing;
	}

	/** Nothing listens in the stand-in. */
	public static void MxFirePropertyChange(String event, String source, String value) {
	}
}
