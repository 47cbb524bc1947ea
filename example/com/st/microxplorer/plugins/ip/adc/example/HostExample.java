/*
 * Builds a microcontroller holding two ADC instances out of mode and parameter definitions,
 * registers it with MxSystem, then drives ADCParamManager on ADC1 the way a caller does: refresh,
 * print the view, add a second regular rank, write the rank count and the common Mode, refresh
 * again and print. The static builders mode, param, range, pin and adc each add definitions to an
 * IP and return what they built, so calls nest; the test class reuses them by static import. main
 * builds every definition and adds both ADCs to the Mcu before it creates the manager.
 */
package com.st.microxplorer.plugins.ip.adc.example;

import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mcu.Mode;
import com.st.microxplorer.mcu.RCCService;
import com.st.microxplorer.mcu.RefMode;
import com.st.microxplorer.mcu.RefParameter;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugins.ip.adc.model.ADCParamManager;
import com.st.microxplorer.plugins.ip.adc.model.ADCParameterProperty;
import com.st.microxplorer.plugins.ipmanager.generictreatment.model.Parameter;

/**
 * Plays the host's part, through the stand-in in stubs/: builds a microcontroller with two ADCs,
 * then runs the plug-in on ADC1 as the host does. The definitions are data for the stand-in.
 */
public class HostExample {

	public static void main(String[] args) {
		// Both ADCs get the same version string, so adc() gives them identical definitions.
		Mcu mcu = mcu("STM32G474RETx", "STM32G4");
		IP adc1 = adc(mcu, "ADC1", "aditf5_v2_0_Cube");
		IP adc2 = adc(mcu, "ADC2", "aditf5_v2_0_Cube");
		// Set before the manager exists, so any lookup the manager makes through MxSystem sees
		// this microcontroller with both ADCs already added.
		MxSystem.setMxMcu(mcu);

		// Only ADC1 gets a manager; ADC2 is never edited directly, so its Mode printed at the end
		// shows what writes through ADC1's manager carried over.
		ADCParamManager manager = new ADCParamManager(adc1);
		manager.updateIpParameters();
		print("ADC1 view", manager);

		// The last argument is the rank number: with 2 the tests expect the mode id
		// 1#ChannelRegularConversion and a Rank value of 2.
		manager.addIPMode("ChannelRegularConversion", "ADC_Regular_ConversionMode", 2);
		// The null id addresses a parameter of the IP itself rather than one inside a rank.
		manager.setParameterValue("NbrOfConversion", "2", null);
		manager.setParameterValue("Mode", "ADC_DUALMODE_REGSIMULT", null);
		manager.updateIpParameters();
		print("ADC1 view after adding rank 2 and writing the common Mode", manager);
		System.out.println("ADC2 Mode: " + adc2.getParameterValue("Mode", null));
	}

	/**
	 * Prints one line per row of the manager's view: group, name, rank id in brackets when the row
	 * has one, current value with its comment, validity, and the short description
	 * ADCParameterProperty builds from the row.
	 */
	private static void print(String title, ADCParamManager manager) {
		System.out.println("== " + title);
		for (Parameter param : manager.getIpParameters()) {
			ADCParameterProperty row = new ADCParameterProperty(param);
			// The short description is computed on demand, so it is updated before it is read.
			row.updateShortDescription();
			System.out.println(param.getGroup() + " | " + param.getName() + (param.getId() == null ? "" : " [" + param.getId() + "]")
					+ " = " + param.getCurrentValue() + " (" + param.getCurrentValueComment() + ") "
					+ (param.isValid() ? "valid" : "invalid") + " | " + row.getShortDescription());
		}
	}

	/** A microcontroller with its clock tree. */
	public static Mcu mcu(String name, String family) {
		Mcu mcu = new Mcu(name, family);
		// Each Mcu gets its own new RCCService.
		mcu.setRCCService(new RCCService());
		return mcu;
	}

	/** A mode definition; a non-rank mode is also set on the IP, with no id. */
	public static RefMode mode(IP ip, String name, String baseMode, boolean rank) {
		RefMode refMode = new RefMode(name, baseMode, false);
		// Every mode, rank or not, is registered as a definition on the IP.
		ip.getAllRefModes().add(refMode);
		// Rank modes get no Mode instance here; the tests expect rank instances with ids such as
		// 0#ChannelRegularConversion to appear after a refresh, while a non-rank mode is active at
		// once with a null id.
		if (!rank) {
			ip.listOfNonPinoutModes.add(new Mode(ip, name, null));
		}
		return refMode;
	}

	/** A parameter of the mode (of the IP alone when mode is null); values are "value" or "value=comment". */
	public static RefParameter param(IP ip, RefMode mode, String name, String type, String defaultValue,
			boolean visible, String... values) {
		// A null mode gives an empty mode name, marking a parameter of the IP itself.
		RefParameter refParameter = new RefParameter(name, type, defaultValue, mode == null ? "" : mode.getName(),
				visible);
		for (String value : values) {
			// The limit of 2 keeps any later = inside the comment; with no = the array has one
			// element, so length - 1 is 0 and the value doubles as its comment. Example:
			// ADC_MODE_INDEPENDENT=Independent mode yields value ADC_MODE_INDEPENDENT with comment
			// Independent mode, while ADC_RESOLUTION_8B yields that same text for both.
			String[] valueAndComment = value.split("=", 2);
			refParameter.addPossibleValue(valueAndComment[0], valueAndComment[valueAndComment.length - 1]);
		}
		// Only mode parameters are listed under their mode; every parameter, with or without a
		// mode, also goes into the IP's required list.
		if (mode != null) {
			mode.getParameters().add(refParameter);
		}
		ip.getAllRequiredRefParameters().add(refParameter);
		return refParameter;
	}

	/**
	 * Sets both bounds and returns the same object, so it can wrap a param call.
	 */
	public static RefParameter range(RefParameter refParameter, double min, double max) {
		refParameter.setMin(min);
		refParameter.setMax(max);
		return refParameter;
	}

	/** A pin mode such as "IN1-Single-Ended", offering its channels. */
	public static void pin(IP ip, String pinMode, String... channels) {
		// The pin mode carries one visible Channel list whose default is the first channel given;
		// calling with no channels throws ArrayIndexOutOfBoundsException at channels[0].
		RefMode refMode = new RefMode(pinMode, "", false);
		RefParameter channelParam = new RefParameter("Channel", "list", channels[0], "", true);
		for (String channel : channels) {
			channelParam.addPossibleValue(channel, channel);
		}
		refMode.getParameters().add(channelParam);
		ip.getAllRefModes().add(refMode);
		// Unlike mode(), the pin's Mode goes into the modes set rather than the non-pinout list;
		// clearing that set removes every pin.
		ip.getModesSet().add(new Mode(ip, pinMode, null));
	}

	/** An ADC with common settings, regular ranks and pins IN1 and IN2, added to the microcontroller. */
	public static IP adc(Mcu mcu, String instanceName, String version) {
		// Modes are added in a fixed order: the tests fetch the rank mode with
		// getAllRefModes().get(3), which depends on the common settings, ADC settings and
		// regular-conversion modes coming first.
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
		// The only rank mode; its base mode ties it to ADC_Regular_ConversionMode.
		RefMode rank = mode(ip, "ChannelRegularConversion", "ADC_Regular_ConversionMode", true);
		range(param(ip, rank, "Rank", "integer", "1", true), 1, 16);
		// Channel has no possible values of its own; the tests expect its comment, such as Channel
		// 1, to match the AllChannels entry.
		param(ip, rank, "Channel", "list", "ADC_CHANNEL_1", true);
		param(ip, rank, "SamplingTime", "list", "ADC_SAMPLETIME_2CYCLES_5", true,
				"ADC_SAMPLETIME_2CYCLES_5=2.5 Cycles", "ADC_SAMPLETIME_640CYCLES_5=640.5 Cycles");
		// AllChannels is hidden, has no default, and lists channels 1 to 18 plus VREFINT, each
		// with a readable comment.
		RefParameter allChannels = param(ip, null, "AllChannels", "list", null, false);
		for (int i = 1; i <= 18; i++) {
			allChannels.addPossibleValue("ADC_CHANNEL_" + i, "Channel " + i);
		}
		allChannels.addPossibleValue("ADC_CHANNEL_VREFINT", "Channel Vrefint");
		// The tests expect a refresh to set master to 1 and SelectedChannel to the pin channels
		// joined with |.
		param(ip, null, "master", "integer", "0", false);
		param(ip, null, "SelectedChannel", "list", null, false);
		// Two pins, so a fresh ADC offers exactly channels 1 and 2 to its ranks.
		pin(ip, "IN1-Single-Ended", "ADC_CHANNEL_1");
		pin(ip, "IN2-Single-Ended", "ADC_CHANNEL_2");
		// Added to the Mcu only once every definition is in place.
		mcu.addIP(ip);
		return ip;
	}
}
