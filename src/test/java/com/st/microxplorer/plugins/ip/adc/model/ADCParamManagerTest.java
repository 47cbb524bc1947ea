package com.st.microxplorer.plugins.ip.adc.model;

import static com.st.microxplorer.plugins.ip.adc.example.HostExample.param;
import static com.st.microxplorer.plugins.ip.adc.example.HostExample.pin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.plugins.ipmanager.generictreatment.model.Parameter;

import java.util.Arrays;
import java.util.Objects;

import org.junit.Before;
import org.junit.Test;

public class ADCParamManagerTest {

	private static final String RANK0 = "0#ChannelRegularConversion";
	private static final String INJ0 = "0#ChannelInjectedConversion";
	private static final String INJ1 = "1#ChannelInjectedConversion";

	private IP adc1;
	private IP adc2;

	@Before
	public void setUp() {
		Fixture.mcu("STM32G474RETx", "STM32G4");
		adc1 = Fixture.adc("ADC1", "aditf5_v2_0_Cube");
		adc2 = Fixture.adc("ADC2", "aditf5_v2_0_Cube");
	}

	@Test
	public void refreshListsTheFirstRankWithTheFirstPinChannel() {
		ADCParamManager manager = new ADCParamManager(adc1);
		manager.updateIpParameters();

		assertEquals("ADC_CHANNEL_1", adc1.getParameterValue("Channel", RANK0));
		assertEquals("1", adc1.getParameterValue("master", null));
		assertTrue(manager.isModeUsed(RANK0));
	}

	@Test
	public void selectedChannelKeepsEveryPinChannelOnceAndDropsChannels15To18OnAFullSequencer() {
		Fixture.mcu("STM32G071RBTx", "STM32G0");
		IP g0 = Fixture.adc("ADC1", "aditf4_v3_0_G0_Cube");
		param(g0, null, "Sequencer", "list", "FULLY_CONFIGURABLE", false);
		g0.getModesSet().clear();
		pin(g0, "IN10-Single-Ended", "ADC_CHANNEL_10");
		pin(g0, "IN1-Single-Ended", "ADC_CHANNEL_1");
		pin(g0, "IN15-Single-Ended", "ADC_CHANNEL_15", "ADC_CHANNEL_2");

		new ADCParamManager(g0).updateIpParameters();

		assertEquals("ADC_CHANNEL_10|ADC_CHANNEL_1|ADC_CHANNEL_2", g0.getParameterValue("SelectedChannel", null));
	}

	@Test
	public void aMissingResolutionForbidsInjectedConversions() {
		adc1.getAllRequiredRefParameters().remove(adc1.getParameter("Resolution"));
		adc1.setParameterValueNoFire("ClockPrescaler", "ADC_CLOCK_ASYNC_DIV1");
		Fixture.rcc.setAdcFrequency("asynch", "ADC1", 40e6);
		Fixture.rcc.setBusFrequency("AHB", 170e6);

		assertTrue(new ADCParamManager(adc1).checkClockConditionForInjectedConversion());
		assertTrue(adc1.parser.checkCondition("InjConv_areNotAllowed"));
	}

	@Test
	public void firstChannelConversionIsAddedBehindSingleInstanceModes() {
		ADCParamManager manager = new ADCParamManager(adc1);
		manager.addFirstChannelConversion();

		assertEquals("ADC_CHANNEL_1", adc1.getParameterValue("Channel", RANK0));
		assertEquals("1", adc1.getParameterValue("NbrOfConversionFlag", null));
		assertEquals(1, manager.getNewAddedParameter().stream().filter(p -> p.getName().equals("Rank")).count());
	}

	@Test
	public void lowFrequencySemaphoresFollowTheDividedClock() {
		Fixture.mcu("STM32L152RETx", "STM32L1");
		IP l1 = Fixture.adc("ADC", "aditf4_v2_0_Cube");
		l1.setParameterValueNoFire("ClockPrescaler", "ADC_CLOCK_ASYNC_DIV8");
		Fixture.rcc.setAdcFrequency("asynch", "ADC", 16e6);
		ADCParamManager manager = new ADCParamManager(l1);

		manager.updateIpParameters();
		assertTrue(l1.parser.checkCondition("SEM_ADC_LOW_FREQ_2_8MHZ"));
		assertTrue(l1.parser.checkCondition("SEM_ADC_LOW_FREQ_3_5MHZ"));

		l1.setParameterValueNoFire("ClockPrescaler", "ADC_CLOCK_ASYNC");
		manager.updateIpParameters();
		assertFalse(l1.parser.checkCondition("SEM_ADC_LOW_FREQ_2_8MHZ"));
		assertFalse(l1.parser.checkCondition("SEM_ADC_LOW_FREQ_3_5MHZ"));
	}

	@Test
	public void sdadcInjectedRanksShareNoChannelAndListEveryChannelOnce() {
		IP sdadc = Fixture.sdadc();
		ADCParamManager manager = new ADCParamManager(sdadc);
		manager.updateIpParameters();
		manager.setParameterValue("InjectedChannel", "SDADC_CHANNEL_10", INJ0);
		manager.addIPMode("ChannelInjectedConversion", "SDADC Injected Conversions Settings", 2);
		manager.setParameterValue("InjectedChannel", "SDADC_CHANNEL_1", INJ1);
		manager.setParameterValue("InjNumberOfConversion", "2", null);

		manager.updateIpParameters();

		assertEquals("SDADC_CHANNEL_10|SDADC_CHANNEL_1", sdadc.getParameterValue("InjectedChannelsSelection", null));
		assertEquals(Arrays.asList("SDADC_CHANNEL_4", "SDADC_CHANNEL_10"),
				row(manager, "InjectedChannel", INJ0).getPossibleValues());
	}

	/** The row of the view with that name and mode id. */
	private static Parameter row(ADCParamManager manager, String name, String id) {
		for (Parameter param : manager.getIpParameters()) {
			if (param.getName().equals(name) && Objects.equals(id, param.getId())) {
				return param;
			}
		}
		return null;
	}
}
