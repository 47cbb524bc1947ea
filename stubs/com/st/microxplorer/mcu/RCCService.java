// Stand-in for the host that loads the plug-in: the clock tree, holding the frequencies the host has set.
package com.st.microxplorer.mcu;

import java.util.HashMap;
import java.util.Map;

public class RCCService {

	private final Map<String, Double> frequencies = new HashMap<>();

	public void setAdcFrequency(String mode, String instanceName, double hz) {
		frequencies.put(mode + ":" + instanceName, hz);
	}

	public void setBusFrequency(String bus, double hz) {
		frequencies.put(bus, hz);
	}

	/** @param mode "synch" or "asynch"; -1 when no frequency was set */
	public double getAdcFrequency(String mode, String instanceName) {
		return frequencies.getOrDefault(mode + ":" + instanceName, -1.0);
	}

	public double getBusFrequency(String bus) {
		return frequencies.getOrDefault(bus, -1.0);
	}
}
