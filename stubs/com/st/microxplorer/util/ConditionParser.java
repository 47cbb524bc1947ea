// Stand-in for the host that loads the plug-in: the rule parser, reduced to its semaphores by name.
package com.st.microxplorer.util;

import com.st.microxplorer.mcu.IP;

import java.util.HashMap;
import java.util.Map;

public class ConditionParser {

	private final Map<String, SemaphoreTrue> semaphores = new HashMap<>();

	/** True when a semaphore of that name is present. */
	public boolean checkCondition(String name) {
		return semaphores.containsKey(name);
	}

	public void addSemaphore(String name, SemaphoreTrue semaphore) {
		semaphores.put(name, semaphore);
	}

	public void addSemaphoreWithOwner(String name, SemaphoreTrue semaphore, IP owner) {
		semaphores.put(name, semaphore);
	}

	public void removeSemaphore(String name) {
		semaphores.remove(name);
	}
}
