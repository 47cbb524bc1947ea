// Stand-in for the host that loads the plug-in: a rule semaphore that is always true.
package com.st.microxplorer.util;

public class SemaphoreTrue {

	private final String name;

	public SemaphoreTrue(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
