package com.st.microxplorer.plugins.ip.adc.model;

import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mcu.Mode;
import com.st.microxplorer.mcu.RCCService;
import com.st.microxplorer.mcu.RefMode;
import com.st.microxplorer.mcu.RefParameter;
import com.st.microxplorer.mxsystem.MxSystem;

/** Builds, on the host stand-in, the microcontrollers the tests run the plug-in on. */
final class Fixture {

	static Mcu mcu;
	static RCCService rcc;

	/** A new microcontroller with a clock tree, made current as the host does. */
	static void mcu(String name, String family) {
		mcu = new Mcu(name, family);
		rcc = new RCCService();
		mcu.setRCCService(rcc);
		MxSystem.setMxMcu(mcu);
	}

	/** A mode definition; a non-rank mode is also set on the IP, with no id. */
	static RefMode mode(IP ip, String name, String baseMode, boolean rank) {
		RefMode refMode = new RefMode(name, baseMode, false);
		ip.getAllRefModes().add(refMode);
		if (!rank) {
			ip.listOfNonPinoutModes.add(new Mode(ip, name, null));
		}
		return refMode;
	}

	/** A parameter of the mode (of the IP alone when mode is null); values are "value" or "value=comment". */
	static RefParameter param(IP ip, RefMode mode, String name, String type, String defaultValue,
			boolean visible, String... values) {
		RefParameter refParameter = new RefParameter(name, type, defaultValue, mode == null ? "" : mode.getName(),
				visible);
		for (String value : values) {
			String[] valueAndComment = value.split("=", 2);
			refParameter.addPossibleValue(valueAndComment[0], valueAndComment[valueAndComment.length - 1]);
		}
		if (mode != null) {
			mode.getParameters().add(refParameter);
		}
		ip.getAllRequiredRefParameters().add(refParameter);
		return refParameter;
	}

	static RefParameter range(RefParameter refParameter, double min, double max) {
		refParameter.setMin(min);
		refParameter.setMax(max);
		return refParameter;
	}

	/** A pin mode such as "IN1-Single-Ended", offering its channels. */
	static void pin(IP ip, String pinMode, String... channels) {
		RefMode refMode = new RefMode(pinMode, "", false);
		RefParameter channelParam = new RefParameter("Channel", "list", channels[0], "", true);
		for (String channel : channels) {
			channelParam.addPossibleValue(channel, channel);
		}
		refMode.getParameters().add(channelParam);
		ip.getAllRefModes().add(refMode);
		ip.getModesSet().add(new Mode(ip, pinMode, null));
	}

	/** An ADC instance with common settings, regular ranks and pins IN1 and IN2, added to the microcontroller. */
	static IP adc(String instanceName, String version) {
		IP ip = new IP("ADC", instanceName, version);
		RefMode common = mode(ip, "ADCs_Common_Settings", "", false);
		param(ip, common, "Mode", "list", "ADC_MODE_INDEPENDENT", true, "ADC_MODE_INDEPENDENT=Independent mode",
				"ADC_DUALMODE_REGSIMULT=Dual regular simultaneous mode");
		param(ip, common, "ClockPrescaler", "list", "ADC_CLOCK_SYNC_PCLK_DIV4", true, "ADC_CLOCK_SYNC_PCLK_DIV4",
				"ADC_CLOCK_ASYNC_DIV1", "ADC_CLOCK_ASYNC_DIV8");
		RefMode settings = mode(ip, "ADC_Settings", "", false);
		param(ip, settings, "Resolution", "list", "ADC_RESOLUTION_12B", true, "ADC_RESOLUTION_12B",
				"ADC_RESOLUTION_8B", "ADC_RESOLUTION_6B");
		RefMode regular = mode(ip, "ADC_Regular_ConversionMode", "", false);
		param(ip, regular, "EnableRegularConversion", "list", "ENABLE", true, "ENABLE", "DISABLE");
		range(param(ip, regular, "NbrOfConversion", "integer", "1", true), 1, 16);
		param(ip, regular, "NbrOfConversionFlag", "integer", "0", false);
		RefMode rank = mode(ip, "ChannelRegularConversion", "ADC_Regular_ConversionMode", true);
		range(param(ip, rank, "Rank", "integer", "1", true), 1, 16);
		param(ip, rank, "Channel", "list", "ADC_CHANNEL_1", true, "ADC_CHANNEL_1", "ADC_CHANNEL_2");
		param(ip, rank, "SamplingTime", "list", "ADC_SAMPLETIME_2CYCLES_5", true, "ADC_SAMPLETIME_2CYCLES_5",
				"ADC_SAMPLETIME_640CYCLES_5");
		param(ip, null, "AllChannels", "list", null, false, "ADC_CHANNEL_1=Channel 1", "ADC_CHANNEL_2=Channel 2",
				"ADC_CHANNEL_10=Channel 10", "ADC_CHANNEL_15=Channel 15", "ADC_CHANNEL_VREFINT=Vrefint Channel");
		param(ip, null, "master", "integer", "0", false);
		param(ip, null, "SelectedChannel", "list", null, false);
		pin(ip, "IN1-Single-Ended", "ADC_CHANNEL_1");
		pin(ip, "IN2-Single-Ended", "ADC_CHANNEL_2");
		mcu.addIP(ip);
		return ip;
	}

	/** An SDADC with two conversion configurations (differential, single-ended offset) and injected ranks. */
	static IP sdadc() {
		IP ip = new IP("SDADC", "SDADC1", "sdadc_v1_0");
		for (int i = 0; i < 2; i++) {
			param(ip, mode(ip, "Conversion Configuration " + i, "", false), "InputMode" + i, "list",
					i == 0 ? "SDADC_INPUT_MODE_DIFF" : "SDADC_INPUT_MODE_SE_OFFSET", true,
					"SDADC_INPUT_MODE_DIFF=Differential mode", "SDADC_INPUT_MODE_SE_OFFSET=Single-ended offset mode");
		}
		RefMode injected = mode(ip, "SDADC Injected Conversions Settings", "", false);
		param(ip, injected, "EnableInjectedConversion", "list", "ENABLE", true, "ENABLE", "DISABLE");
		range(param(ip, injected, "InjNumberOfConversion", "integer", "0", true), 0, 3);
		param(ip, injected, "InjectedChannelsSelection", "String", null, false);
		RefMode rank = mode(ip, "ChannelInjectedConversion", "SDADC Injected Conversions Settings", true);
		range(param(ip, rank, "InjectedRank", "integer", "1", true), 1, 3);
		param(ip, rank, "InjectedChannel", "list", null, true);
		param(ip, rank, "InjectedConfIndex", "list", null, true);
		String[] channels = { "SDADC_CHANNEL_4", "SDADC_CHANNEL_10", "SDADC_CHANNEL_1" };
		param(ip, null, "AllChannels", "list", null, false, channels);
		param(ip, null, "AnalogWDChannel", "list", null, false, channels);
		pin(ip, "IN4-Differential", channels[0]);
		pin(ip, "IN10-Single-Ended", channels[1]);
		pin(ip, "IN1-Single-Ended", channels[2]);
		mcu.addIP(ip);
		return ip;
	}
}
