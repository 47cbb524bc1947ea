// Stand-in for the host that loads the plug-in: a microcontroller with its peripheral instances and clock tree.
package com.st.microxplorer.mcu;

import java.util.ArrayList;
import java.util.List;

public class Mcu {

	private final String name;
	private final String family;
	private final List<IP> ips = new ArrayList<>();
	private RCCService rccService;

	public Mcu(String name, String family) {
		this.name = name;
		this.family = family;
	}

	public void addIP(IP ip) {
		ips.add(ip);
	}

	public void setRCCService(RCCService rccService) {
		this.rccService = rccService;
	}

	public String getName() {
		return name;
	}

	public String getFamily() {
		return family;
	}

	public RCCService getRCCService() {
		return rccService;
	}

	public IP getIP(String instanceName) {
		for (IP ip : ips) {
			if (ip.getInstanceName().equals(instanceName)) {
				return ip;
			}
		}
		return null;
	}

	public List<IP> getInUseIPs() {
		List<IP> result = new ArrayList<>();
		for (IP ip : ips) {
			if (ip.isUsed()) {
				result.add(ip);
			}
		}
		return result;
	}
}
