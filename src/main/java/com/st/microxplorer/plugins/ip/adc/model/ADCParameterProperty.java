/*
 * Decides how each ADC parameter is edited and shown in the settings table, and builds its tooltip
 * text. Integer parameters named NbrOfConversion, InjNumberOfConversion, WatchdogUsedNumber, Rank
 * and InjectedRank are handled apart from the base class: they get a spinner or no editor, a
 * range-only short description, no popup menu, and value updates through
 * setCurrentValueFromitsComment. The flags master, ADC3master, AllAWDused and isInjectedConversion
 * are set by callers and read each time getPropertyEditor or getTableCellRenderer runs. Settings
 * in the ADCs_Common_Settings group on a non-master ADC are locked, with a tooltip naming the
 * master, when ADC1 is in use or ADC3 is master.
 */
package com.st.microxplorer.plugins.ip.adc.model;

import com.st.components.swing.SpinnerEditor;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugins.ip.adc.gui.CellRenderer;
import com.st.microxplorer.plugins.ip.adc.gui.SpinnerEditorADC;
import com.st.microxplorer.plugins.ipmanager.generictreatment.gui.cellprocessing.NumberEditor;
import com.st.microxplorer.plugins.ipmanager.generictreatment.model.Parameter;
import com.st.microxplorer.plugins.ipmanager.generictreatment.model.ParameterProperty;

import java.beans.PropertyEditor;

import javax.swing.table.TableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class extend the original ParameterProperty class to be able to specified
 * the editor of the parameter.
 */
public class ADCParameterProperty extends ParameterProperty {

    /** static object log */
    static final Logger log=LogManager.getLogger(ADCParameterProperty.class.getName());

    /**
     * When true, common-settings parameters keep the base editor and renderer whatever the state
     * of ADC1.
     */
    private boolean master = false;
    /**
     * When true and master is false, common-settings parameters get no editor and a tooltip
     * pointing to ADC3; this wins over the ADC1 message.
     */
    private boolean ADC3master=false;
    /**
     * When true, the WatchdogNumber list parameter gets no editor.
     */
    private boolean AllAWDused=false;
    /**
     * When false, EnableInjConv gets no editor; when true, every parameter outside the common
     * group gets the injected-group clock tooltip.
     */
    private boolean isInjectedConversion;
    
    /**
     * Rebuilt by updateRangeShortDescription, then handed to setShortDescription.
     */
    private String propertyShortDescription;

    public ADCParameterProperty(Parameter correspondingParameter) {
	super(correspondingParameter);

    }

    public boolean isMaster() {
	return master;
    }

    public void setMaster(boolean master) {
	this.master = master;
    }

    @Override
    public PropertyEditor getPropertyEditor() {

	// Branches are tested in order, so a name match here wins over the common-settings check
	// further down; a null return means the property offers no editor.
	if (correspondingParameter.getType().equalsIgnoreCase("integer")
		&& (correspondingParameter.getName().equals("NbrOfConversion")|| correspondingParameter.getName().equals("InjNumberOfConversion"))) {
	 // Bounds are min and max cast to int with step 1, so min 1, max 16 and current "3" give a
	 // spinner from 1 to 16 starting at 3. Integer.parseInt throws NumberFormatException if the
	 // current value is not a decimal integer, and nothing here catches it.
	 SpinnerEditorADC spinnerEditor = new SpinnerEditorADC((int)correspondingParameter.getMin(),(int)correspondingParameter.getMax(),
			 Integer.parseInt(correspondingParameter.getCurrentValue()), 1);
		spinnerEditor.getSpinner().setSize(50, 19);
		return spinnerEditor;
	}
	
	 else if (correspondingParameter.getType().equalsIgnoreCase("integer")
			 && (correspondingParameter.getName().equals("WatchdogUsedNumber")  )) {
		 // Same bounds and step as above, but built with the generic SpinnerEditor instead of the
		 // ADC one.
		 SpinnerEditor spinnerEditor = new SpinnerEditor((int)correspondingParameter.getMin(),(int)correspondingParameter.getMax(),
				 Integer.parseInt(correspondingParameter.getCurrentValue()), 1);
		return spinnerEditor;
	}
	
	 else if (correspondingParameter.getType().equalsIgnoreCase("integer")
			 && (correspondingParameter.getName().equals("Rank")|| correspondingParameter.getName().equals("InjectedRank"))   ) {
		 // Rank and InjectedRank never get an editor from this property.
		 return null;
	}
	
	 else if (correspondingParameter.getType().equalsIgnoreCase("list")
			 && (correspondingParameter.getName().equals("WatchdogNumber")) && AllAWDused  ) {
		
		 // WatchdogNumber is locked only once AllAWDused is set.
		 return null;
	}
	
	 else if (correspondingParameter.getType().equalsIgnoreCase("list")
			 && (correspondingParameter.getName().equals("EnableInjConv"))&& !isInjectedConversion  ) {
		
		 return null;
	}

	else

	if (correspondingParameter.getGroup().equals("ADCs_Common_Settings")
		&& !master) {
		// The null check skips isUsed on an MCU with no ADC1 IP, which then counts as not in use.
		boolean isInuseADC1 = false;
		if (MxSystem.getMxMcu().getIP("ADC1") != null)
			isInuseADC1 = MxSystem.getMxMcu().getIP("ADC1").isUsed();

		if (isInuseADC1 || ADC3master)
			return null;
		else
			return super.getPropertyEditor();
	} else
	{ 
		return super.getPropertyEditor();
		}

    }

    @Override
    public TableCellRenderer getTableCellRenderer() {

	// Uses the same lock test as getPropertyEditor, so a cell without an editor also shows why.
	if (correspondingParameter.getGroup().equals("ADCs_Common_Settings")
		&& !master) {
		boolean isInuseADC1 = false;
		if (MxSystem.getMxMcu().getIP("ADC1") != null)
			isInuseADC1 = MxSystem.getMxMcu().getIP("ADC1").isUsed();

		if (isInuseADC1 || ADC3master) {
		    CellRenderer render = new CellRenderer(correspondingParameter);
		   if( ADC3master)
			   render.setToolTipText("This parameter could be modified only from the master ADC3.");
		   else
		    render.setToolTipText("This parameter could be modified only from the master ADC1.");
		    return render;
		}
		else
		return super.getTableCellRenderer();
	} 
	
	else
	if(isInjectedConversion)
	{ 	    
		// This branch runs for any parameter outside the common group, not only injected ones,
		// once the flag is set.
		CellRenderer render = new CellRenderer(correspondingParameter);
	    render.setToolTipText("<html>In case of usage of channels on injected group, ADC frequency should be low than AHB clock frequency /4 for resolution<br>12 or 10 bits, AHB clock frequency /3 for resolution 8 bits, AHB clock frequency /2 for resolution 6 bits.</html>");
	    return render;
	}
	else
	return super.getTableCellRenderer();
    }

   

 public boolean isAllAWDused() {
		return AllAWDused;
	}

	public void setAllAWDused(boolean allAWDused) {
		AllAWDused = allAWDused;
	}

	/**
	 * Sets the ADC3 master flag used by the editor and renderer checks.
	 */
	public void setADC3master(boolean adc3master) {
		 ADC3master = adc3master;
	}
 
	public void setInjectedConversion(boolean injectedConversion)
	{
		this.isInjectedConversion=injectedConversion;
	}
	@Override
	public void updateShortDescription() {

		String type = correspondingParameter.getType();
		// The same five names as in getPropertyEditor show only the range text; all other
		// parameters use the base description.
		if(type.equalsIgnoreCase("integer") && (correspondingParameter.getName().equals("NbrOfConversion")|| correspondingParameter.getName().equals("InjNumberOfConversion")))
			updateRangeShortDescription();
	  else if (type.equalsIgnoreCase("integer")&& correspondingParameter.getName().equals("WatchdogUsedNumber" ))
			updateRangeShortDescription();
			else if (type.equalsIgnoreCase("integer")&& (correspondingParameter.getName().equals("Rank")|| correspondingParameter.getName().equals("InjectedRank") ))
				updateRangeShortDescription();
	else
		super.updateShortDescription();
		}
	
	
	
    public void updateRangeShortDescription() {
    	
 		String type = correspondingParameter.getType();
 		// With min 1 and max 16, the text starts as "<html>Name must be between<b> 1</b> and
 		// <b>16</b>.</html>", each number passed through getValueUnit.
 		if (type.equalsIgnoreCase("integer")
 				|| type.equalsIgnoreCase("double")) {
 			propertyShortDescription = "<html>" + super.getName()
 					+ " must be between<b> " + correspondingParameter.getValueUnit(correspondingParameter.getMin()); 
 					propertyShortDescription+= "</b> and <b>"
 							+ correspondingParameter.getValueUnit(correspondingParameter.getMax()) + "</b>.</html>";

 		}
 		else if (type.equalsIgnoreCase("hex")) {
 			propertyShortDescription = "<html>" + super.getName()
 					+ " must be between<b> 0x" + correspondingParameter.getMinHex() + "</b> and <b> 0x"
 					+ correspondingParameter.getMaxHex() + "</b>.</html>";

 		} else
 			propertyShortDescription = super.getName();

 		// The dependency note is inserted before the closing tag so the tag still ends the text.
 		if (super.isChangedDueToDependency()) {
 			if (propertyShortDescription.endsWith("</html>")) {
 				// Seven is the length of "</html>".
 				propertyShortDescription = propertyShortDescription.substring(0,
 						propertyShortDescription.length() - 7);
 			}

 			propertyShortDescription += "<br><font color=\"blue\"><b>*</b> This parameter<b> has automatically changed</b> after your last modification.</font><br>";
 			propertyShortDescription += "</html>";
 		}

 		// The text always ends with "</html>" at this point; it is stripped again so diagnostic
 		// and description can be appended, and the last append closes it once at the end.
 		if (propertyShortDescription.endsWith("</html>")) {
 			propertyShortDescription = propertyShortDescription.substring(0,
 					propertyShortDescription.length() - 7);
 		}

 		// Diagnostic and description sections are added only when their text is not blank.
 		if (correspondingParameter.getDiagnostic() != null
 				&& !correspondingParameter.getDiagnostic().trim().isEmpty()) {
 			propertyShortDescription += "<br><b>Diagnostic:</b><br>";
 			propertyShortDescription += correspondingParameter.getDiagnostic();

 		}

 		if (correspondingParameter.getDescription() != null
 				&& !correspondingParameter.getDescription().trim().isEmpty()) {
 			propertyShortDescription += "<br><b>Parameter Description:</b><br> ";
 			propertyShortDescription += correspondingParameter.getDescription();
 		}

 		// Closes the HTML once, after all sections have been appended.
 		propertyShortDescription += "</html>";

 		// String and uniqueElementList become read-only and subtitle editable; other types keep
 		// their current editability.
 		if (type.equalsIgnoreCase("String")
 				|| type.equalsIgnoreCase("uniqueElementList"))
 			this.setEditable(false);
 		
 		if (type.equalsIgnoreCase("subtitle"))
 			this.setEditable(true);
 		super.setShortDescription(propertyShortDescription);

 	}
	
    @Override
    public void updatePopupMenu(String currentValue, NumberEditor propertyEditor) {

 		String type = correspondingParameter.getType();
		// For the five special names no popup menu is built; every other parameter delegates to
		// the base class.
		if (!((type .equalsIgnoreCase("integer")&& (correspondingParameter.getName().equals("NbrOfConversion")|| correspondingParameter.getName().equals("InjNumberOfConversion"))) || 
 			  (type.equalsIgnoreCase("integer")&& correspondingParameter.getName().equals("WatchdogUsedNumber" ))||
 			  (type.equalsIgnoreCase("integer")&& (correspondingParameter.getName().equals("Rank")|| correspondingParameter.getName().equals("InjectedRank") ))
			 ))
 			
 			super.updatePopupMenu(currentValue, propertyEditor);
 		}
	
	
    @Override
    public void updateParamValue() {

 		String type = correspondingParameter.getType();
 		// Any failure, including a null value from getValue(), is logged and leaves the
 		// parameter unchanged.
 		try {
 		
 				
 			// Reads the editor's current value as text before choosing how to store it.
 			String newValue = getValue().toString();
        if (type.equalsIgnoreCase("integer") && (correspondingParameter.getName().equals("NbrOfConversion")|| correspondingParameter.getName().equals("InjNumberOfConversion"))) 
        {
	      	
	      	// The special names store the value through setCurrentValueFromitsComment instead of
	      	// the base update path.
	      	correspondingParameter.setCurrentValueFromitsComment(newValue);
        }
        
        else   if (type.equalsIgnoreCase("integer") && correspondingParameter.getName().equals("WatchdogUsedNumber" ))
        {
	      	
	      	correspondingParameter.setCurrentValueFromitsComment(newValue);
        }
        
       else   if (type.equalsIgnoreCase("integer")&& (correspondingParameter.getName().equals("Rank")|| correspondingParameter.getName().equals("InjectedRank") ))
       {
     	
     	correspondingParameter.setCurrentValueFromitsComment(newValue);
       }
 		
 		else
 			super.updateParamValue();
 		} catch (Exception e) {
 			// The parameter keeps its old value when this is reached.
 			log.error("Error in updating the value of parameter "+correspondingParameter.getName(), e);
 		}
 	}
}
