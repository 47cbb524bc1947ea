// Stand-in for the host that loads the plug-in: the code generator's database version.
package com.st.microxplorer.codegenerator;

public class CodeGenerator {

	private static String dbVersion = "DB.6.0.0";

	public static void setDBversion(String version) {
		dbVersion = version;
	}

	/** Compares the numbers after "DB." part by part. */
	public static boolean isDBversionOlderThan(String version) {
		String[] current = dbVersion.substring(3).split("\\.");
		String[] other = version.substring(3).split("\\.");
		for (int i = 0; i < Math.max(current.length, other.length); i++) {
			int a = i < current.length ? Integer.parseInt(current[i]) : 0;
			int b = i < other.length ? Integer.parseInt(other[i]) : 0;
			if (a != b) {
				return a < b;
			}
		}
		return false;
	}
}
