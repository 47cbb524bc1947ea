/*
 * Tests how ADCParameterProperty turns one ADC parameter row into a property-sheet entry: which
 * editor it offers (a bounded ADC spinner, the host's plain spinner, or none for a read-only row),
 * its short description, its popup value, its tooltip renderer and how an edited value is written
 * back to the row. Before each test, setUp makes an STM32G474RETx the current microcontroller,
 * adds ADC1 to it and builds a fresh ADCParamManager. The tests then wrap rows taken from that
 * manager, either by name with row or from a definition with the property helper. Flags such as
 * master, ADC3 master, injected conversion and all-watchdogs-used are set on the property itself,
 * and the tests check the editor again after each change.
 */
package com.st.microxplorer.plugins.ip.adc.model;

import static com.st.microxplorer.plugins.ip.adc.example.HostExample.param;
import static com.st.microxplorer.plugins.ip.adc.example.HostExample.range;
import static com.st.microxplorer.plugins.ip.adc.model.ADCParamManagerTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.st.components.swing.SpinnerEditor;
import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.RefParameter;
import com.st.microxplorer.plugins.ip.adc.gui.CellRenderer;
import com.st.microxplorer.plugins.ip.adc.gui.SpinnerEditorADC;
import com.st.microxplorer.plugins.ipmanager.generictreatment.gui.cellprocessing.NumberEditor;
import com.st.microxplorer.plugins.ipmanager.generictreatment.model.Parameter;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.junit.Before;
import org.junit.Test;

public class ADCParameterPropertyTest {

	/**
	 * Rebuilt in setUp for every test, so flags and values set in one test do not reach the next.
	 */
	private IP adc1;
	private ADCParamManager manager;

	@Before
	public void setUp() {
		Fixture.mcu("STM32G474RETx", "STM32G4");
		// Fixture.adc adds the instance to the microcontroller made by the line above, so this
		// order is required.
		adc1 = Fixture.adc("ADC1", "aditf5_v2_0_Cube");
		manager = new ADCParamManager(adc1);
		// Builds the manager's rows before any test looks one up through row.
		manager.updateIpParameters();
	}

	@Test
	public void conversionCountRowsGetABoundedSpinnerAndARangeDescription() {
		ADCParameterProperty count = new ADCParameterProperty(row(manager, "NbrOfConversion", null));

		JSpinner spinner = ((SpinnerEditorADC) count.getPropertyEditor()).getSpinner();
		SpinnerNumberModel model = (SpinnerNumberModel) spinner.getModel();
		// NbrOfConversion is bounded to 1..16 and starts at 1; the description below repeats the
		// same two bounds in bold.
		assertEquals(1, model.getMinimum());
		assertEquals(16, model.getMaximum());
		assertEquals(1, spinner.getValue());
		count.updateShortDescription();
		assertEquals("<html>NbrOfConversion must be between<b> 1</b> and <b>16</b>.</html>", count.getShortDescription());

		NumberEditor popup = new NumberEditor();
		// A spinner row leaves the popup's value unset, so it stays null; the list row on the next
		// line puts its chosen value into the popup.
		count.updatePopupMenu("1", popup);
		assertNull(popup.getValue());
		new ADCParameterProperty(row(manager, "Resolution", null)).updatePopupMenu("ADC_RESOLUTION_8B", popup);
		assertEquals("ADC_RESOLUTION_8B", popup.getValue());
	}

	@Test
	public void editorsFollowTheRowsKindAndFlags() {
		// Integer definition with default "2" and range 0..3. It gets the host's SpinnerEditor
		// rather than the ADC subclass, holding the stored value 2.
		ADCParameterProperty used = property(range(param(adc1, null, "WatchdogUsedNumber", "integer", "2", true), 0, 3));
		assertFalse(used.getPropertyEditor() instanceof SpinnerEditorADC);
		assertEquals(2, ((SpinnerEditor) used.getPropertyEditor()).getValue());
		// A rank row, whose id has the form "<n>#<mode>", gets no editor here.
		assertNull(new ADCParameterProperty(row(manager, "Rank", "0#ChannelRegularConversion")).getPropertyEditor());

		ADCParameterProperty awd = property(param(adc1, null, "WatchdogNumber", "list", "1", true, "1", "2"));
		assertNotNull(awd.getPropertyEditor());
		// Once every analog watchdog is in use, the watchdog number row becomes read-only (null
		// editor).
		awd.setAllAWDused(true);
		assertNull(awd.getPropertyEditor());

		ADCParameterProperty injected = property(param(adc1, null, "EnableInjConv", "list", "ENABLE", true));
		assertNull(injected.getPropertyEditor());
		// The injected-enable row stays read-only until injected conversion is switched on. The
		// tooltip checked below is read after that switch.
		injected.setInjectedConversion(true);
		assertNotNull(injected.getPropertyEditor());
		assertTrue(((CellRenderer) injected.getTableCellRenderer()).getToolTipText().contains("injected group"));
	}

	@Test
	public void commonSettingsAreReadOnlyOnANonMasterWhileTheMasterIsUsed() {
		// adc1 is used and not marked as master, so Mode is read-only and its tooltip points to
		// ADC1 as the master.
		ADCParameterProperty mode = property(adc1.getParameter("Mode"));
		assertNull(mode.getPropertyEditor());
		assertEquals("This parameter could be modified only from the master ADC1.",
				((CellRenderer) mode.getTableCellRenderer()).getToolTipText());

		mode.setMaster(true);
		assertNotNull(mode.getPropertyEditor());
		// A master row gets an editor and a renderer other than CellRenderer, so it carries no
		// read-only tooltip.
		assertFalse(mode.getTableCellRenderer() instanceof CellRenderer);

		mode.setMaster(false);
		// With adc1 neither master nor used, Mode is editable again, until an ADC3 master is set;
		// the tooltip then names ADC3.
		adc1.setUsed(false);
		assertNotNull(mode.getPropertyEditor());
		mode.setADC3master(true);
		assertNull(mode.getPropertyEditor());
		assertEquals("This parameter could be modified only from the master ADC3.",
				((CellRenderer) mode.getTableCellRenderer()).getToolTipText());
	}

	@Test
	public void spinnerRowsStoreTheirValueThroughItsComment() {
		Parameter rank = row(manager, "Rank", "0#ChannelRegularConversion");
		// Adds the pair value "2", comment "Second". The property is given the comment, and
		// updateParamValue stores "2" in the row.
		rank.addValue("2", "Second");
		ADCParameterProperty rankRow = new ADCParameterProperty(rank);
		rankRow.setValue("Second");
		rankRow.updateParamValue();
		assertEquals("2", rank.getCurrentValue());

		// A null value leaves the row's stored value unchanged: it is still "2".
		rankRow.setValue(null);
		rankRow.updateParamValue();
		assertEquals("2", rank.getCurrentValue());

		// The changed flag adds a closing notice that the value changed automatically after the
		// user's last edit.
		rank.setChanged(true);
		rankRow.updateShortDescription();
		assertTrue(rankRow.getShortDescription().endsWith("has automatically changed</b> after your last modification.</font><br></html>"));
	}

	/**
	 * Wraps the manager's row for a definition the test built itself, with values read from adc1.
	 */
	private ADCParameterProperty property(RefParameter refParameter) {
		return new ADCParameterProperty(manager.getParam(refParameter));
	}
}
