/*
 * Unit tests of ADCParamManager, grouped by job: refreshing the view of an ADC and of an SDADC,
 * writing parameters, clock rules, adding and removing ranks, cancel, reset to defaults, mode and
 * value queries, and device rules. Each test builds its IPs from the shared definition builders
 * and Fixture, drives the manager through its public calls, and then checks values on the IP, rows
 * of the manager's view or conditions of the IP's parser. setUp gives every test ADC1 and ADC2 on
 * one microcontroller plus a manager for ADC1. Tests that need a different part call Fixture.mcu
 * again and build their own IP.
 */
package com.st.microxplorer.plugins.ip.adc.model;

import static com.st.microxplorer.plugins.ip.adc.example.HostExample.mode;
import static com.st.microxplorer.plugins.ip.adc.example.HostExample.param;
import static com.st.microxplorer.plugins.ip.adc.example.HostExample.pin;
import static com.st.microxplorer.plugins.ip.adc.example.HostExample.range;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.Mode;
import com.st.microxplorer.mcu.RefMode;
import com.st.microxplorer.plugins.ipmanager.generictreatment.model.Parameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.junit.Before;
import org.junit.Test;

public class ADCParamManagerTest {

	/**
	 * A rank id is the zero-based rank index, a #, then the rank mode name, so rank number 2 has
	 * index 1.
	 */
	private static final String RANK0 = "0#ChannelRegularConversion";
	private static final String RANK1 = "1#ChannelRegularConversion";
	private static final String INJ0 = "0#ChannelInjectedConversion";
	private static final String INJ1 = "1#ChannelInjectedConversion";

	private IP adc1;
	private IP adc2;
	private ADCParamManager manager;

	/**
	 * Runs before each test, so values written in one test never carry into the next; ADC2 gets no
	 * manager here.
	 */
	@Before
	public void setUp() {
		Fixture.mcu("STM32G474RETx", "STM32G4");
		adc1 = Fixture.adc("ADC1", "aditf5_v2_0_Cube");
		adc2 = Fixture.adc("ADC2", "aditf5_v2_0_Cube");
		manager = new ADCParamManager(adc1);
	}

	// Job 1: refresh an ADC's view

	@Test
	public void refreshListsTheFirstRankUnderItsBaseModeWithTheFirstPinChannel() {
		manager.updateIpParameters();

		// The Rank parameter is the rank's row, grouped under its base mode, and the rank's other
		// parameters, Channel and SamplingTime, hang under it in definition order.
		Parameter rank = row(manager, "Rank", RANK0);
		assertEquals("ADC_Regular_ConversionMode", rank.getGroup());
		assertEquals(Arrays.asList("Channel", "SamplingTime"), names(rank.getSubParameters()));
		assertEquals("Channel 1", row(manager, "Channel", RANK0).getCurrentValueComment());
		assertEquals("ADC_CHANNEL_1", adc1.getParameterValue("Channel", RANK0));
		// After one refresh the flag follows the single rank, master becomes 1, and
		// SelectedChannel joins the pin channels with | in pin order.
		assertEquals("1", adc1.getParameterValue("NbrOfConversionFlag", null));
		assertEquals("1", adc1.getParameterValue("master", null));
		assertEquals("ADC_CHANNEL_1|ADC_CHANNEL_2", adc1.getParameterValue("SelectedChannel", null));
	}

	@Test
	public void ranksAreListedByTheNumberBeforeTheirId() {
		// Ids 10 and 9 are added out of order; sorting on the number before # puts 9 first, where
		// a plain text sort would put 10 first.
		adc1.listOfNonPinoutModes.add(new Mode(adc1, "ChannelRegularConversion", "10#ChannelRegularConversion"));
		adc1.listOfNonPinoutModes.add(new Mode(adc1, "ChannelRegularConversion", "9#ChannelRegularConversion"));
		manager.updateIpParameters();

		List<String> rankIds = new ArrayList<>();
		for (Parameter param : manager.getIpParameters()) {
			if (param.getName().equals("Rank")) {
				rankIds.add(param.getId());
			}
		}
		assertEquals(Arrays.asList("9#ChannelRegularConversion", "10#ChannelRegularConversion"), rankIds);
	}

	@Test
	public void aChannelNoPinOffersFallsBackToTheFirstOnlyOnASingleRank() {
		manager.updateIpParameters();
		// No pin offers ADC_CHANNEL_7.
		adc1.setParameterValueNoFire("Channel:" + RANK0, "ADC_CHANNEL_7");
		manager.updateIpParameters();
		// With one rank the refresh replaces the value with the first pin channel.
		assertEquals("ADC_CHANNEL_1", adc1.getParameterValue("Channel", RANK0));

		adc1.setParameterValueNoFire("Channel:" + RANK0, "ADC_CHANNEL_7");
		// With a count of 2, the same unoffered value is kept and the row is marked invalid
		// instead.
		adc1.setParameterValueNoFire("NbrOfConversion", "2");
		manager.updateIpParameters();
		assertEquals("ADC_CHANNEL_7", adc1.getParameterValue("Channel", RANK0));
		assertFalse(row(manager, "Channel", RANK0).isValid());
	}

	@Test
	public void selectedChannelKeepsEveryPinChannelOnceAndDropsChannels15To18OnAFullSequencer() {
		Fixture.mcu("STM32G071RBTx", "STM32G0");
		IP g0 = Fixture.adc("ADC1", "aditf4_v3_0_G0_Cube");
		param(g0, null, "Sequencer", "list", "FULLY_CONFIGURABLE", false);
		// Pins are replaced, so their channels arrive out of order and the IN15 pin offers two
		// channels.
		g0.getModesSet().clear();
		pin(g0, "IN10-Single-Ended", "ADC_CHANNEL_10");
		pin(g0, "IN1-Single-Ended", "ADC_CHANNEL_1");
		pin(g0, "IN15-Single-Ended", "ADC_CHANNEL_15", "ADC_CHANNEL_2");

		new ADCParamManager(g0).updateIpParameters();

		// Expected: channels 10, 1 and 2, in pin order and each once; channel 15 is dropped under
		// a fully configurable sequencer, while channel 2 from the same pin stays.
		assertEquals("ADC_CHANNEL_10|ADC_CHANNEL_1|ADC_CHANNEL_2", g0.getParameterValue("SelectedChannel", null));
	}

	@Test
	public void channelsBankBOffersOnlyTheBankBPins() {
		// Bank B is chosen, and a pin whose name has a b after its number is added.
		param(adc1, null, "ChannelsBank", "list", "ADC_CHANNELS_BANK_B", true);
		pin(adc1, "IN3b-Single-Ended", "ADC_CHANNEL_3");
		manager.updateIpParameters();
		// Under bank B only the b pin's channel is selected; switching to bank A brings back
		// channels 1 and 2.
		assertEquals("ADC_CHANNEL_3", adc1.getParameterValue("SelectedChannel", null));

		adc1.setParameterValueNoFire("ChannelsBank", "ADC_CHANNELS_BANK_A");
		manager.updateIpParameters();
		assertEquals("ADC_CHANNEL_1|ADC_CHANNEL_2", adc1.getParameterValue("SelectedChannel", null));
	}

	@Test
	public void watchdogChannelsComeFromTheRanksAndTheLowThresholdFollowsTheHighOne() {
		watchdog(adc1);
		param(adc1, null, "ChannelForWatchDog", "list", "Regular", false);
		manager.updateIpParameters();
		// A second rank on channel 2 means the watchdog's channel list is built from both ranks.
		manager.addIPMode("ChannelRegularConversion", "ADC_Regular_ConversionMode", 2);
		manager.setParameterValue("Channel", "ADC_CHANNEL_2", RANK1);
		// The test expects the LowThreshold row to be invalid while HighThreshold is 5000 and
		// valid again once it is 4000.
		adc1.setParameterValueNoFire("HighThreshold", "5000");
		manager.updateIpParameters();

		assertEquals(Arrays.asList("ADC_CHANNEL_1", "ADC_CHANNEL_2"),
				row(manager, "WatchdogChannel", null).getPossibleValues());
		assertFalse(row(manager, "LowThreshold", null).isValid());
		adc1.setParameterValueNoFire("HighThreshold", "4000");
		manager.updateIpParameters();
		assertTrue(row(manager, "LowThreshold", null).isValid());
	}

	@Test
	public void watchdogChannelsComeFromThePinsWhenNoRankExists() {
		Fixture.mcu("STM32L152RETx", "STM32L1");
		IP l1 = Fixture.adc("ADC", "aditf4_v2_0_Cube");
		watchdog(l1);
		ADCParamManager l1Manager = new ADCParamManager(l1);
		// This part has no rank for the list to be read from, so both pin channels are offered and
		// the first becomes the watchdog's value.
		l1Manager.updateIpParameters();

		assertEquals(Arrays.asList("ADC_CHANNEL_1", "ADC_CHANNEL_2"),
				row(l1Manager, "WatchdogChannel", null).getPossibleValues());
		assertEquals("ADC_CHANNEL_1", l1.getParameterValue("WatchdogChannel", null));
	}

	@Test
	public void monitoredRanksAndInternalChannelsAreWritten() {
		// Index 3 is ChannelRegularConversion, the fourth mode adc() defines.
		RefMode rank = adc1.getAllRefModes().get(3);
		// Choosing __NULL for MonitoredBy is expected to unconfigure the rank's AWDChannel.
		param(adc1, rank, "MonitoredBy", "list", "ADC_ANALOGWATCHDOG_2", true, "__NULL", "ADC_ANALOGWATCHDOG_2",
				"ADC_ANALOGWATCHDOG_3");
		param(adc1, rank, "AWDChannel", "list", null, false);
		for (String name : new String[] { "ChannelVREF", "ChannelVBAT", "ChannelTS", "CommonPathInternal",
				"WDG2ChannelR1" }) {
			param(adc1, null, name, "String", null, false);
		}
		pin(adc1, "Vrefint Channel", "ADC_CHANNEL_VREFINT");
		manager.updateIpParameters();
		// With rank 0 on channel 1 watched by watchdog 2, that channel lands in WDG2ChannelR1 and
		// in the rank's AWDChannel, and CommonPathInternal stays ADC_INTERNAL_NONE.
		assertEquals("ADC_CHANNEL_1", adc1.getParameterValue("WDG2ChannelR1", null));
		assertEquals("ADC_CHANNEL_1", adc1.getParameterValue("AWDChannel", RANK0));
		assertEquals("ADC_INTERNAL_NONE", adc1.getParameterValue("CommonPathInternal", null));

		manager.setParameterValue("Channel", "ADC_CHANNEL_VREFINT", RANK0);
		manager.setParameterValue("MonitoredBy", "ADC_ANALOGWATCHDOG_3", RANK0);
		manager.updateIpParameters();
		// Moving the rank to watchdog 3 writes WDG3ChannelR1 and unconfigures WDG2ChannelR1; the
		// VREFINT channel is copied into ChannelVREF and CommonPathInternal.
		assertEquals("ADC_CHANNEL_VREFINT", adc1.getParameterValue("WDG3ChannelR1", null));
		assertFalse(adc1.isParameterConfigured("WDG2ChannelR1"));
		assertEquals("ADC_CHANNEL_VREFINT", adc1.getParameterValue("ChannelVREF", null));
		assertEquals("ADC_CHANNEL_VREFINT", adc1.getParameterValue("CommonPathInternal", null));

		manager.setParameterValue("MonitoredBy", "__NULL", RANK0);
		manager.updateIpParameters();
		assertFalse(adc1.isParameterConfigured("AWDChannel"));
	}

	@Test
	public void aCommonSettingTakenFromThePartnerIsShownAndSurvivesCancel() {
		// Only the partner holds dual mode, yet ADC1's view shows the partner's value.
		adc2.setParameterValueNoFire("Mode", "ADC_DUALMODE_REGSIMULT");
		manager.updateIpParameters();
		assertEquals("ADC_DUALMODE_REGSIMULT", row(manager, "Mode", null).getCurrentValue());

		// A clone followed straight away by a restore must leave both instances in dual mode
		// instead of pushing ADC1's default Mode back out.
		manager.cloneParameters();
		manager.restoreParameters();
		assertEquals("ADC_DUALMODE_REGSIMULT", adc1.getParameterValue("Mode", null));
		assertEquals("ADC_DUALMODE_REGSIMULT", adc2.getParameterValue("Mode", null));
	}

	// Job 2: refresh an SDADC's view

	@Test
	public void sdadcRefreshCreatesTheFirstInjectedRankWithAConfigurationOfItsPinType() {
		IP sdadc = Fixture.sdadc();
		ADCParamManager sdadcManager = new ADCParamManager(sdadc);
		// The refresh is expected to create injected rank 0 with a count of 1: the rank and the
		// selection take SDADC_CHANNEL_4, and only configuration index 0 is offered.
		sdadcManager.updateIpParameters();

		assertEquals("1", sdadc.getParameterValue("InjNumberOfConversion", null));
		assertEquals("SDADC_CHANNEL_4", sdadc.getParameterValue("InjectedChannel", INJ0));
		assertEquals(Arrays.asList("SDADC_CONF_INDEX_0"), row(sdadcManager, "InjectedConfIndex", INJ0).getPossibleValues());
		assertEquals("SDADC_CHANNEL_4", sdadc.getParameterValue("InjectedChannelsSelection", null));
		// checkModes reports the missing conversion configuration for the SDADC and returns null
		// for the plain ADC manager.
		assertEquals("Please select one conversion configuration", sdadcManager.checkModes());
		assertNull(manager.checkModes());
	}

	@Test
	public void sdadcInjectedRanksShareNoChannelAndListEveryChannelOnce() {
		IP sdadc = Fixture.sdadc();
		ADCParamManager sdadcManager = new ADCParamManager(sdadc);
		sdadcManager.updateIpParameters();
		// Rank 0 moves to channel 10, then rank 1 is added on channel 1 and the count is raised to
		// 2.
		sdadcManager.setParameterValue("InjectedChannel", "SDADC_CHANNEL_10", INJ0);
		sdadcManager.addIPMode("ChannelInjectedConversion", "SDADC Injected Conversions Settings", 2);
		sdadcManager.setParameterValue("InjectedChannel", "SDADC_CHANNEL_1", INJ1);
		sdadcManager.setParameterValue("InjNumberOfConversion", "2", null);
		sdadcManager.updateIpParameters();

		assertEquals("SDADC_CHANNEL_10|SDADC_CHANNEL_1", sdadc.getParameterValue("InjectedChannelsSelection", null));
		// Channel 1, held by rank 1, is missing from rank 0's choices; the selection and the
		// configured list show each channel once, in rank order.
		assertEquals(Arrays.asList("SDADC_CHANNEL_4", "SDADC_CHANNEL_10"),
				row(sdadcManager, "InjectedChannel", INJ0).getPossibleValues());
		// Rank 0's configuration index is expected to move from 0 to 1.
		assertEquals("SDADC_CONF_INDEX_1", sdadc.getParameterValue("InjectedConfIndex", INJ0));
		assertEquals(Arrays.asList("SDADC_CHANNEL_10", "SDADC_CHANNEL_1"), sdadcManager.getConfiguredInjectedChannels());
	}

	// Job 3: write a parameter

	@Test
	public void writingACommonSettingReachesThePartnerOnlyAndAGroupSettingEveryInstance() {
		IP adc3 = Fixture.adc("ADC3", "aditf5_v2_0_Cube");
		for (IP adc : Arrays.asList(adc1, adc2, adc3)) {
			// Each of the three ADCs gets an ADCsgroup mode holding Oversampling.
			param(adc, mode(adc, "ADCsgroup", "", false), "Oversampling", "list", "DISABLE", true, "ENABLE", "DISABLE");
		}
		manager.setParameterValue("Mode", "ADC_DUALMODE_REGSIMULT", null);
		manager.setParameterValue("Oversampling", "ENABLE", null);

		// Mode, a common setting, reaches ADC2 but not ADC3, while the ADCsgroup setting reaches
		// ADC3 as well.
		assertEquals("ADC_DUALMODE_REGSIMULT", adc2.getParameterValue("Mode", null));
		assertEquals("ADC_MODE_INDEPENDENT", adc3.getParameterValue("Mode", null));
		assertEquals("ENABLE", adc3.getParameterValue("Oversampling", null));
	}

	@Test
	public void theNoCheckFlagFollowsTheParameter() {
		// setParameter carries the row's hasCheck flag to the IP as a no-check mark and clears the
		// mark when the flag is set again.
		Parameter nbr = manager.getParam("NbrOfConversion");
		nbr.setHasCheck(false);
		manager.setParameter(nbr);
		assertTrue(adc1.isAParameterWithoutCheck("NbrOfConversion", null));

		nbr.setHasCheck(true);
		manager.setParameter(nbr);
		assertFalse(adc1.isAParameterWithoutCheck("NbrOfConversion", null));

		// For a String-typed row, the existing no-check mark is expected to be cleared even though
		// the row's flag is false.
		adc1.setNoCheckForParameter("ClockPrescaler", null);
		Parameter text = manager.getParam("ClockPrescaler");
		text.setType("String");
		text.setHasCheck(false);
		manager.setParameter(text);
		assertFalse(adc1.isAParameterWithoutCheck("ClockPrescaler", null));
	}

	@Test
	public void aRankIsCopiedToRankArgWithItsVersionsPrefix() {
		// Each case pairs a version with the RankArg text expected after rank 0 is set to 3; null
		// means no RankArg value is written for that version.
		String[][] cases = { { "aditf4_v4_U5_Cube", "ADC4_REGULAR_RANK_3" }, { "aditf4_v3_U0_Cube", "ADC_REGULAR_RANK_3" },
				{ "aditf5_v1_0_WB0x_Cube", "ADC_RANK_3" }, { "aditf5_v2_0_Cube", null } };
		for (String[] versionAndRankArg : cases) {
			Fixture.mcu("MCU", "FAMILY");
			IP adc = Fixture.adc("ADC1", versionAndRankArg[0]);
			param(adc, adc.getAllRefModes().get(3), "RankArg", "String", null, false);
			new ADCParamManager(adc).setParameterValue("Rank", "3", RANK0);
			// The version is the assertion message, so a failure names its case.
			assertEquals(versionAndRankArg[0], versionAndRankArg[1], adc.getCurrentParameterValues().get("RankArg:" + RANK0));
		}
	}

	@Test
	public void anInjectedChannelIsCopiedToItsRanksChannel() {
		IP sdadc = Fixture.sdadc();
		// Rank1_Channel is expected to receive rank 0's injected channel: the name counts ranks
		// from 1, the id from 0.
		param(sdadc, null, "Rank1_Channel", "String", null, false);
		new ADCParamManager(sdadc).updateIpParameters();
		assertEquals("SDADC_CHANNEL_4", sdadc.getParameterValue("Rank1_Channel", null));
	}

	// Job 4: clock rules

	@Test
	public void prescalersOutsideTheClockConstraintRaiseTheirSemaphore() {
		// FadcConstraint bounds the ADC clock at 0.14 to 60 MHz.
		range(param(adc1, null, "FadcConstraint", "double", null, false), 0.14e6, 60e6);
		Fixture.rcc.setAdcFrequency("synch", "ADC1", 170e6);
		Fixture.rcc.setAdcFrequency("asynch", "ADC1", 100e6);

		// Worked example: async /1 gives 100 MHz, above 60 MHz, so its condition is raised; async
		// /8 gives 12.5 MHz and sync PCLK /4 gives 170 / 4 = 42.5 MHz, both inside, so neither is
		// raised.
		assertTrue(manager.checkClockPrescalerCondition());
		assertTrue(adc1.parser.checkCondition("ADC_CLOCK_ASYNC_DIV1_ADC1"));
		assertFalse(adc1.parser.checkCondition("ADC_CLOCK_ASYNC_DIV8_ADC1"));
		assertFalse(adc1.parser.checkCondition("ADC_CLOCK_SYNC_PCLK_DIV4_ADC1"));

		// At 50 MHz async /1 falls inside the bound, and a new check clears its condition.
		Fixture.rcc.setAdcFrequency("asynch", "ADC1", 50e6);
		manager.checkClockPrescalerCondition();
		assertFalse(adc1.parser.checkCondition("ADC_CLOCK_ASYNC_DIV1_ADC1"));
	}

	@Test
	public void anAsynchronousClockTooFastForTheBusForbidsResolutionsOrInjectedConversions() {
		// Async /1 at 100 MHz against a 20 MHz AHB bus forbids injected conversions.
		adc1.setParameterValueNoFire("ClockPrescaler", "ADC_CLOCK_ASYNC_DIV1");
		Fixture.rcc.setAdcFrequency("asynch", "ADC1", 100e6);
		Fixture.rcc.setBusFrequency("AHB", 20e6);
		assertTrue(manager.checkClockConditionForInjectedConversion());
		assertTrue(adc1.parser.checkCondition("InjConv_areNotAllowed"));

		// With InjNumberOfConversion defined and a 30 MHz bus, injected conversions are allowed
		// but 8-bit and 6-bit resolutions are forbidden, while 12 and 10 bits stay allowed.
		param(adc1, null, "InjNumberOfConversion", "integer", "1", true);
		Fixture.rcc.setBusFrequency("AHB", 30e6);
		manager.checkClockConditionForInjectedConversion();
		assertFalse(adc1.parser.checkCondition("InjConv_areNotAllowed"));
		assertFalse(adc1.parser.checkCondition("isNotAllowed_12b10b"));
		assertTrue(adc1.parser.checkCondition("isNotAllowed_8b"));
		assertTrue(adc1.parser.checkCondition("isNotAllowed_6b"));

		// A synchronous prescaler clears the resolution bans.
		adc1.setParameterValueNoFire("ClockPrescaler", "ADC_CLOCK_SYNC_PCLK_DIV4");
		manager.checkClockConditionForInjectedConversion();
		assertFalse(adc1.parser.checkCondition("isNotAllowed_8b"));
		assertFalse(adc1.parser.checkCondition("isNotAllowed_6b"));
	}

	@Test
	public void aMissingResolutionForbidsInjectedConversions() {
		// With Resolution removed from the definitions, injected conversions are forbidden even
		// though the 170 MHz bus is well above the 40 MHz ADC clock.
		adc1.getAllRequiredRefParameters().remove(adc1.getParameter("Resolution"));
		adc1.setParameterValueNoFire("ClockPrescaler", "ADC_CLOCK_ASYNC_DIV1");
		Fixture.rcc.setAdcFrequency("asynch", "ADC1", 40e6);
		Fixture.rcc.setBusFrequency("AHB", 170e6);

		assertTrue(manager.checkClockConditionForInjectedConversion());
		assertTrue(adc1.parser.checkCondition("InjConv_areNotAllowed"));
	}

	@Test
	public void lowFrequencySemaphoresFollowTheDividedClock() {
		Fixture.mcu("STM32L152RETx", "STM32L1");
		IP l1 = Fixture.adc("ADC", "aditf4_v2_0_Cube");
		// 16 MHz divided by 8 gives 2 MHz, and both low-frequency conditions are expected to be
		// raised; with ADC_CLOCK_ASYNC instead both are cleared.
		l1.setParameterValueNoFire("ClockPrescaler", "ADC_CLOCK_ASYNC_DIV8");
		Fixture.rcc.setAdcFrequency("asynch", "ADC", 16e6);
		ADCParamManager l1Manager = new ADCParamManager(l1);

		l1Manager.updateIpParameters();
		assertTrue(l1.parser.checkCondition("SEM_ADC_LOW_FREQ_2_8MHZ"));
		assertTrue(l1.parser.checkCondition("SEM_ADC_LOW_FREQ_3_5MHZ"));

		l1.setParameterValueNoFire("ClockPrescaler", "ADC_CLOCK_ASYNC");
		l1Manager.updateIpParameters();
		assertFalse(l1.parser.checkCondition("SEM_ADC_LOW_FREQ_2_8MHZ"));
		assertFalse(l1.parser.checkCondition("SEM_ADC_LOW_FREQ_3_5MHZ"));
	}

	@Test
	public void anInjectedQueueContextEnablesTheQueueMode() {
		param(adc1, null, "QueueInjectedContext", "list", "ENABLE", true);
		param(adc1, null, "InjectedQueueMode", "list", "DISABLE", true);
		// An enabled queue context is expected to turn the queue mode from DISABLE to ENABLE.
		manager.fixQueueEnable();
		assertEquals("ENABLE", adc1.getParameterValue("InjectedQueueMode", null));
	}

	// Job 5: add a rank

	@Test
	public void anAddedRankIsPinnedAndItsChannelIsTheFirstAvailable() {
		manager.updateIpParameters();
		manager.addIPMode("ChannelRegularConversion", "ADC_Regular_ConversionMode", 2);

		// The added rank gets id 1#ChannelRegularConversion and a Rank row pinned to 2 by both
		// bounds; it counts as newly added until clearNewAddedParameter is called, and its channel
		// is the first pin channel.
		assertTrue(manager.isModeUsed(RANK1));
		Parameter rank = manager.getNewAddedParameter().get(0);
		assertEquals(RANK1, rank.getId());
		assertEquals(2.0, rank.getMin(), 0);
		assertEquals(2.0, rank.getMax(), 0);
		assertTrue(manager.isNewParamAdded(rank));
		assertEquals("2", adc1.getParameterValue("Rank", RANK1));
		assertEquals("ADC_CHANNEL_1", adc1.getParameterValue("Channel", RANK1));
		manager.clearNewAddedParameter();
		assertFalse(manager.isNewParamAdded(rank));

		// With every pin removed there is no channel to choose, and the test expects the value
		// channel.
		adc1.getModesSet().clear();
		manager.addIPMode("ChannelRegularConversion", "ADC_Regular_ConversionMode", 3);
		assertEquals("channel", adc1.getParameterValue("Channel", "2#ChannelRegularConversion"));
	}

	@Test
	public void firstChannelConversionIsAddedBehindSingleInstanceModesOnlyOnce() {
		// Called twice, it must create rank 0 only once.
		manager.addFirstChannelConversion();
		manager.addFirstChannelConversion();

		assertEquals("ADC_CHANNEL_1", adc1.getParameterValue("Channel", RANK0));
		assertEquals("1", adc1.getParameterValue("NbrOfConversionFlag", null));
		assertFalse(manager.isModeUsed(RANK1));
	}

	// Job 6: remove ranks

	@Test
	public void deletedRanksLoseTheirModeAndValues() {
		manager.updateIpParameters();
		manager.addIPMode("ChannelRegularConversion", "ADC_Regular_ConversionMode", 2);
		// A rank can be deleted by id or by its Mode; deleting both also unconfigures Rank and
		// Channel.
		manager.deleteMode(RANK1);
		manager.deleteMode(manager.getIpMode(RANK0));

		assertFalse(manager.isModeUsed(RANK0));
		assertFalse(manager.isModeUsed(RANK1));
		assertFalse(adc1.isParameterConfigured("Rank"));
		assertFalse(adc1.isParameterConfigured("Channel"));
	}

	@Test
	public void disablingRegularConversionRemovesEveryRankAndResetsTheCount() {
		manager.updateIpParameters();
		manager.addIPMode("ChannelRegularConversion", "ADC_Regular_ConversionMode", 2);
		// Disabling regular conversion removes both ranks, sets the flag to 0 and resets
		// NbrOfConversion from 2 to 1.
		adc1.setParameterValueNoFire("NbrOfConversion", "2");
		adc1.setParameterValueNoFire("EnableRegularConversion", "DISABLE");
		manager.updateIpParameters();

		assertFalse(manager.isModeUsed(RANK0));
		assertFalse(manager.isModeUsed(RANK1));
		assertEquals("0", adc1.getParameterValue("NbrOfConversionFlag", null));
		assertEquals("1", adc1.getParameterValue("NbrOfConversion", null));
	}

	@Test
	public void aSequencerNotFullyConfigurableRemovesTheRanks() {
		Fixture.mcu("STM32G071RBTx", "STM32G0");
		IP g0 = Fixture.adc("ADC1", "aditf4_v3_0_G0_Cube");
		param(g0, null, "Sequencer", "list", "FULLY_CONFIGURABLE", false);
		ADCParamManager g0Manager = new ADCParamManager(g0);
		g0Manager.updateIpParameters();
		assertTrue(g0Manager.isModeUsed(RANK0));

		// A sequencer that is not fully configurable removes rank 0 and sets the flag to 0.
		g0.setParameterValueNoFire("Sequencer", "NOT_FULLY_CONFIGURABLE");
		g0Manager.updateIpParameters();
		assertFalse(g0Manager.isModeUsed(RANK0));
		assertEquals("0", g0.getParameterValue("NbrOfConversionFlag", null));
	}

	@Test
	public void disablingInjectedConversionRemovesTheInjectedRanks() {
		IP sdadc = Fixture.sdadc();
		ADCParamManager sdadcManager = new ADCParamManager(sdadc);
		sdadcManager.updateIpParameters();
		sdadc.setParameterValueNoFire("EnableInjectedConversion", "DISABLE");
		// With injected conversion disabled, the call is expected to return true, remove injected
		// rank 0 and unconfigure its channel.
		assertTrue(sdadcManager.removeInjectedChannelConversionMode());
		assertFalse(sdadcManager.isModeUsed(INJ0));
		assertFalse(sdadc.isParameterConfigured("InjectedChannel"));
	}

	// Job 7: cancel

	@Test
	public void restoreBringsBackTheValuesTheRanksAndThePartnersCommonSettings() {
		manager.updateIpParameters();
		// The clone comes after the refresh, so restore undoes the resolution, the common Mode on
		// both instances and the added rank 1, while rank 0 stays.
		manager.cloneParameters();
		manager.setParameterValue("Resolution", "ADC_RESOLUTION_8B", null);
		manager.setParameterValue("Mode", "ADC_DUALMODE_REGSIMULT", null);
		manager.addIPMode("ChannelRegularConversion", "ADC_Regular_ConversionMode", 2);

		manager.restoreParameters();

		assertEquals("ADC_RESOLUTION_12B", adc1.getParameterValue("Resolution", null));
		assertFalse(manager.isModeUsed(RANK1));
		assertTrue(manager.isModeUsed(RANK0));
		assertEquals("ADC_MODE_INDEPENDENT", adc1.getParameterValue("Mode", null));
		assertEquals("ADC_MODE_INDEPENDENT", adc2.getParameterValue("Mode", null));
	}

	// Job 8: reset to defaults

	@Test
	public void resetGivesEveryDefaultAndReachesThePartnersFromTheMaster() {
		// MasterList naming ADC1 is what makes this manager the master in these tests.
		param(adc1, null, "MasterList", "String", "ADC1", false);
		manager.updateIpParameters();
		manager.cloneParameters();
		manager.setParameterValue("Resolution", "ADC_RESOLUTION_8B", null);
		manager.setParameterValue("Mode", "ADC_DUALMODE_REGSIMULT", null);
		manager.updateIpParameters();

		// Reset brings back the defaults on ADC1, on the partner's common Mode, and in the rows of
		// the view.
		manager.restoreDefaultValuesParameters();

		assertEquals("ADC_RESOLUTION_12B", adc1.getParameterValue("Resolution", null));
		assertEquals("ADC_MODE_INDEPENDENT", adc2.getParameterValue("Mode", null));
		assertEquals("ADC_RESOLUTION_12B", row(manager, "Resolution", null).getCurrentValue());
	}

	@Test
	public void aNonMasterResetReachesThePartnersOnlyForTheClockPrescaler() {
		ADCParamManager adc2Manager = new ADCParamManager(adc2);
		adc2Manager.updateIpParameters();
		adc2Manager.cloneParameters();
		adc2Manager.setParameterValue("Mode", "ADC_DUALMODE_REGSIMULT", null);
		adc2Manager.setParameterValue("ClockPrescaler", "ADC_CLOCK_ASYNC_DIV8", null);

		// From ADC2, reset leaves ADC1's Mode as written but brings ADC1's ClockPrescaler back to
		// its default.
		adc2Manager.restoreDefaultValuesParameters();

		assertEquals("ADC_DUALMODE_REGSIMULT", adc1.getParameterValue("Mode", null));
		assertEquals("ADC_CLOCK_SYNC_PCLK_DIV4", adc1.getParameterValue("ClockPrescaler", null));
	}

	// Job 9: mode and value queries

	@Test
	public void watchdogModesAreEnabledFromTheirOwnSetting() {
		watchdog(adc1);
		// Each Analog Watchdog n is enabled by its own EnableAnalogWatchDogn default, and only the
		// second defaults to true.
		for (int i = 1; i <= 3; i++) {
			param(adc1, mode(adc1, "Analog Watchdog " + i, "", false), "EnableAnalogWatchDog" + i, "list",
					i == 2 ? "true" : "false", true);
		}
		// WatchDog follows EnableAnalogWatchDog, set to false; rank modes do not appear in the
		// non-pinout list.
		adc1.setParameterValueNoFire("EnableAnalogWatchDog", "false");
		manager.setListOfNonPinoutModes();

		StringBuilder enabled = new StringBuilder();
		for (Mode mode : adc1.listOfNonPinoutModes) {
			enabled.append(mode.getName()).append('=').append(mode.isEnable()).append(' ');
		}
		assertEquals("ADCs_Common_Settings=true ADC_Settings=true ADC_Regular_ConversionMode=true WatchDog=false "
				+ "Analog Watchdog 1=false Analog Watchdog 2=true Analog Watchdog 3=false ", enabled.toString());
	}

	@Test
	public void modeQueriesFollowTheDefinitions() {
		manager.updateIpParameters();
		Mode rank = manager.getIpMode(RANK0);

		// ADC_Regular_ConversionMode has one rank mode, and ADC_Settings has an empty base mode,
		// so modeHasBaseMode is false for it.
		assertEquals(Arrays.asList("ChannelRegularConversion"), manager.getRefModeOfBaseMode("ADC_Regular_ConversionMode"));
		assertEquals("ADC_Regular_ConversionMode", manager.getBaseModeOfMode(rank));
		assertTrue(manager.modeHasBaseMode(rank));
		assertFalse(manager.modeHasBaseMode(manager.getIpMode("ADC_Settings")));
		assertFalse(manager.isModeUsed(RANK1));
	}

	@Test
	public void valueQueriesReadTheDefinitionsAndThePartners() {
		ADCParamManager adc3Manager = new ADCParamManager(Fixture.adc("ADC3", "aditf5_v2_0_Cube"));
		adc1.setParameterValueNoFire("Resolution", "ADC_RESOLUTION_6B");
		adc2.setParameterValueNoFire("Mode", "ADC_DUALMODE_REGSIMULT");
		param(adc1, null, "MasterList", "String", "ADC1", false);
		param(adc2, null, "MasterList", "String", "ADC1", false);
		manager.updateIpParameters();

		// The third argument sets the row's group.
		Parameter mode = manager.getParam("Mode", null, "Group");
		assertEquals("Group", mode.getGroup());
		assertEquals(Arrays.asList("ADC_MODE_INDEPENDENT", "ADC_DUALMODE_REGSIMULT"), mode.getPossibleValues());
		assertEquals("640.5 Cycles", manager.getComment(adc1.getParameter("SamplingTime"), "ADC_SAMPLETIME_640CYCLES_5"));
		// A value with no comment of its own is returned as its own comment.
		assertEquals("OTHER", manager.getComment(adc1.getParameter("SamplingTime"), "OTHER"));
		assertTrue(manager.isMaster());
		assertFalse(new ADCParamManager(adc2).isMaster());
		// The master-slave lookup finds ADC2's Mode for ADC1 but gives an empty string for ADC3,
		// which is outside the ADC1 and ADC2 pair; the all-instances lookup finds ADC1's 6-bit
		// resolution from ADC3.
		assertEquals("ADC_DUALMODE_REGSIMULT", manager.getcommonParamCurrentValueMasterSlave("Mode", null));
		assertEquals("", adc3Manager.getcommonParamCurrentValueMasterSlave("Mode", null));
		assertEquals("ADC_RESOLUTION_6B", adc3Manager.getcommonParamCurrentValueAllInstances("Resolution", null));
	}

	// Job 10: device rules

	@Test
	public void theSubFamilyIsTakenFromThePartName() {
		IP g4 = Fixture.adc("ADC3", "aditf5_v1_1_Cube");
		param(g4, null, "SubFamily", "list", "STM32G474xB", true, "STM32G474xB", "STM32G474xE");
		// Only constructing the manager is expected to set SubFamily, picking the xE entry over
		// the xB default according to setUp's part name.
		new ADCParamManager(g4);
		assertEquals("STM32G474xE", g4.getParameterValue("SubFamily", null));
	}

	@Test
	public void aChannelMovingIntoTheOpampSetKeepsItsSamplingTime() {
		Fixture.mcu("STM32G474RETx", "STM32G4");
		IP adc = Fixture.adc("ADC1", "aditf5_v1_1_Cube");
		RefMode rank = adc.getAllRefModes().get(3);
		// Built with a null mode so that param() does not append it; it is inserted at index 2,
		// between Channel and SamplingTime.
		rank.getParameters().add(2, param(adc, null, "SamplingTimeOPAMP", "list", "ADC_SAMPLETIME_2CYCLES_5", true,
				"ADC_SAMPLETIME_2CYCLES_5", "ADC_SAMPLETIME_640CYCLES_5"));
		adc.getParameter("AllChannels").addPossibleValue("ADC_CHANNEL_VOPAMP1", "OPAMP1 Channel");
		pin(adc, "VOPAMP1-Channel", "ADC_CHANNEL_VOPAMP1");
		ADCParamManager opampManager = new ADCParamManager(adc);
		opampManager.updateIpParameters();
		// While the rank uses a pin channel, the OPAMP sampling row is hidden; once the rank moves
		// to the OPAMP channel, the 640.5-cycle value chosen earlier carries into
		// SamplingTimeOPAMP and the plain SamplingTime row is hidden.
		assertNull(row(opampManager, "SamplingTimeOPAMP", RANK0));

		opampManager.setParameterValue("SamplingTime", "ADC_SAMPLETIME_640CYCLES_5", RANK0);
		opampManager.setParameterValue("Channel", "ADC_CHANNEL_VOPAMP1", RANK0);
		opampManager.updateIpParameters();
		assertEquals("ADC_SAMPLETIME_640CYCLES_5", adc.getParameterValue("SamplingTimeOPAMP", RANK0));
		assertNull(row(opampManager, "SamplingTime", RANK0));
	}

	@Test
	public void gainAndOffsetFollowTheChosenCalibrationPoint() {
		Fixture.mcu("STM32WB09KEVx", "STM32WB0");
		IP adc = Fixture.adc("ADC1", "aditf5_v2_0_Cube");
		RefMode calibration = mode(adc, "Calibration", "", false);
		param(adc, calibration, "Number", "list", "ADC_CALIB_POINT_2", true, "ADC_CALIB_NONE", "ADC_CALIB_POINT_2");
		param(adc, calibration, "Gain", "String", "0", true);
		param(adc, calibration, "Offset", "String", "0", true);
		param(adc, null, "Gain2", "String", "1234", false);
		param(adc, null, "Offset2", "String", "-7", false);
		ADCParamManager wb0Manager = new ADCParamManager(adc);
		wb0Manager.updateIpParameters();
		// With calibration point 2 chosen, Gain and Offset copy Gain2 and Offset2.
		assertEquals("1234", adc.getParameterValue("Gain", null));
		assertEquals("-7", adc.getParameterValue("Offset", null));

		// With ADC_CALIB_NONE, a changed Gain2 of 99 is not copied and Gain keeps 1234.
		adc.setParameterValueNoFire("Number", "ADC_CALIB_NONE");
		adc.setParameterValueNoFire("Gain2", "99");
		wb0Manager.updateIpParameters();
		assertEquals("1234", adc.getParameterValue("Gain", null));
	}

	/** A watchdog mode, enabled, whose high threshold bounds the low one. */
	private static void watchdog(IP adc) {
		RefMode watchDog = mode(adc, "WatchDog", "", false);
		param(adc, watchDog, "EnableAnalogWatchDog", "list", "true", true, "true", "false");
		param(adc, watchDog, "WatchdogChannel", "list", null, true);
		// Both thresholds span 0 to 4095; the high one defaults to the top and the low one to the
		// bottom.
		range(param(adc, watchDog, "HighThreshold", "integer", "4095", true), 0, 4095);
		range(param(adc, watchDog, "LowThreshold", "integer", "0", true), 0, 4095);
	}

	/** The row of the view with that name and mode id. */
	static Parameter row(ADCParamManager manager, String name, String id) {
		for (Parameter param : manager.getIpParameters()) {
			// Returns the first match, or null when there is none; a null id matches only rows
			// without an id.
			if (param.getName().equals(name) && Objects.equals(id, param.getId())) {
				return param;
			}
		}
		return null;
	}

	private static List<String> names(List<Parameter> params) {
		List<String> names = new ArrayList<>();
		for (Parameter param : params) {
			names.add(param.getName());
		}
		return names;
	}
}
