/*
 * Builds the microcontrollers and peripheral instances the plug-in tests run on and keeps the
 * current microcontroller and its clock service in static fields. mcu must run first: adc and
 * sdadc both add their instance to the microcontroller held in the mcu field, and mcu also makes
 * that microcontroller the tool's current one. sdadc assembles an SDADC instance by hand. It has
 * two conversion configurations, an injected-conversion mode with a rank mode, channel lists and
 * three pins whose channels follow one array's order.
 */
package com.st.microxplorer.plugins.ip.adc.model;

import static com.st.microxplorer.plugins.ip.adc.example.HostExample.mode;
import static com.st.microxplorer.plugins.ip.adc.example.HostExample.param;
import static com.st.microxplorer.plugins.ip.adc.example.HostExample.pin;
import static com.st.microxplorer.plugins.ip.adc.example.HostExample.range;

import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mcu.RCCService;
import com.st.microxplorer.mcu.RefMode;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugins.ip.adc.example.HostExample;

/** The microcontrollers the tests run the plug-in on, built as the example's host builds them. */
final class Fixture {

	/**
	 * Replaced by every call to mcu; until the first call it is null, and sdadc would then throw a
	 * NullPointerException at addIP.
	 */
	static Mcu mcu;
	/**
	 * Taken from the microcontroller once, inside mcu, so it follows the latest call.
	 */
	static RCCService rcc;

	/** A new microcontroller, made current as the host does. */
	static void mcu(String name, String family) {
		mcu = HostExample.mcu(name, family);
		rcc = mcu.getRCCService();
		MxSystem.setMxMcu(mcu);
	}

	static IP adc(String instanceName, String version) {
		return HostExample.adc(mcu, instanceName, version);
	}

	/** An SDADC with two conversion configurations (differential, single-ended offset) and injected ranks. */
	static IP sdadc() {
		IP ip = new IP("SDADC", "SDADC1", "sdadc_v1_0");
		// Two passes. i = 0 builds "Conversion Configuration 0" with InputMode0 defaulting to
		// differential. i = 1 builds InputMode1 defaulting to single-ended offset. Both offer the
		// same two values.
		for (int i = 0; i < 2; i++) {
			param(ip, mode(ip, "Conversion Configuration " + i, "", false), "InputMode" + i, "list",
					i == 0 ? "SDADC_INPUT_MODE_DIFF" : "SDADC_INPUT_MODE_SE_OFFSET", true,
					"SDADC_INPUT_MODE_DIFF=Differential mode", "SDADC_INPUT_MODE_SE_OFFSET=Single-ended offset mode");
		}
		RefMode injected = mode(ip, "SDADC Injected Conversions Settings", "", false);
		param(ip, injected, "EnableInjectedConversion", "list", "ENABLE", true, "ENABLE", "DISABLE");
		// At most three injected conversions, matching the three channels below; the count starts
		// at 0.
		range(param(ip, injected, "InjNumberOfConversion", "integer", "0", true), 0, 3);
		param(ip, injected, "InjectedChannelsSelection", "String", null, false);
		RefMode rank = mode(ip, "ChannelInjectedConversion", "SDADC Injected Conversions Settings", true);
		// Injected ranks run 1..3, one for each channel.
		range(param(ip, rank, "InjectedRank", "integer", "1", true), 1, 3);
		param(ip, rank, "InjectedChannel", "list", null, true);
		param(ip, rank, "InjectedConfIndex", "list", null, true);
		// The order matters: the pins below map IN4, IN10 and IN1 to entries 0, 1 and 2, and both
		// channel lists use the same array.
		String[] channels = { "SDADC_CHANNEL_4", "SDADC_CHANNEL_10", "SDADC_CHANNEL_1" };
		param(ip, null, "AllChannels", "list", null, false, channels);
		param(ip, null, "AnalogWDChannel", "list", null, false, channels);
		pin(ip, "IN4-Differential", channels[0]);
		pin(ip, "IN10-Single-Ended", channels[1]);
		pin(ip, "IN1-Single-Ended", channels[2]);
		// Added to the current microcontroller, so a lookup of "SDADC1" by instance name finds it.
		mcu.addIP(ip);
		return ip;
	}
}
