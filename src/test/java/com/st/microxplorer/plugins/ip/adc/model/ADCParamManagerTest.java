package com.st.microxplorer.plugins.ip.adc.model;

import static org.junit.Assert.assertEquals;

import com.st.microxplorer.mcu.IP;

import org.junit.Before;
import org.junit.Test;

public class ADCParamManagerTest {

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

		assertEquals("ADC_CHANNEL_1", adc1.getParameterValue("Channel", "0#ChannelRegularConversion"));
		assertEquals("1", adc1.getParameterValue("master", null));
	}
}
