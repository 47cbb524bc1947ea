/*
 * Builds and maintains the editable parameter list of one ADC or SDADC instance, reading values
 * from the IP model and writing user edits back to it. updateIpParameters is the central refresh.
 * It first prunes or adds rank modes and updates clock semaphores on ip.parser. It then walks the
 * non-pinout modes in id order and turns each visible RefParameter into a Parameter with its
 * group, range, channel choices and current value. Last, it links channels to their ranks and
 * fills the watchdog and internal-channel parameters. setParameterValue is the write path and
 * copies values of the two shared groups to other ADC instances; cloneParameters snapshots state
 * for restoreParameters.
 */
package com.st.microxplorer.plugins.ip.adc.model;

import com.st.microxplorer.codegenerator.CodeGenerator;
import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.Mode;
import com.st.microxplorer.mcu.RCCService;
import com.st.microxplorer.mcu.RefMode;
import com.st.microxplorer.mcu.RefParameter;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugins.ip.adc.gui.ADCConstants;
import com.st.microxplorer.plugins.ipmanager.generictreatment.model.ParamManager;
import com.st.microxplorer.plugins.ipmanager.generictreatment.model.Parameter;
import com.st.microxplorer.util.GuiChangeEvents;
import com.st.microxplorer.util.SemaphoreTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps state that lasts between refreshes: the snapshot used for restore, the previous watchdog
 * channel list, and the last visible write. ipParameters is emptied and refilled by each
 * updateIpParameters call, so references to Parameters from an earlier refresh go stale after the
 * next one.
 */
public class ADCParamManager extends ParamManager implements ADCConstants,GuiChangeEvents{

	/** static object log */
	static final Logger log=LogManager.getLogger(ADCParamManager.class.getName());
	/** IP attribute */
	private IP ip;
	/** List of defined ip parameters */
	private List<Parameter> ipParameters;
	/**
	 * Exact ids of the non-pinout modes captured by cloneParameters; restoreParameters removes any
	 * current mode whose exact id is not in this list.
	 */
	private List<String> ipLastModeIDSet;
	/**
	 * Parameters built by addIPMode for a newly added rank mode. updateIpParameters clears it
	 * right after its own automatic rank additions, so only additions made through
	 * addFirstChannelConversion or other callers remain listed.
	 */
	private List<Parameter> newAddedParameter;
	/**
	 * Mode objects captured by cloneParameters; restoreParameters appends those no longer in the
	 * live mode list.
	 */
	private List<Mode> ipLastModeSet;
	/**
	 * Emptied at the start of each refresh.
	 */
	private List<String> paramGroups;
	/**
	 * Clones of every listed parameter taken by cloneParameters. restoreParameters writes their
	 * current values back, and restoreDefaultValuesParameters writes their reset values.
	 */
	private List<Parameter> ipLastParametersValues;
	/**
	 * Initial values from the parent manager, looked up by parameter name when the shared-group
	 * parameters are restored.
	 */
	private Map<String,String> ipInitialParamValues;
	/**
	 * Stored and returned by the accessor pair below.
	 */
	private RefParameter lowThreashold;
	private RefParameter higThreashold;
	/**
	 * Clock service of the MCU model, read once in the constructor; the clock checks skip their
	 * work or return false when it is null.
	 */
	public RCCService rccService;
	/**
	 * Channel parameters placed under regular ranks, rebuilt on each refresh by
	 * OrganizeParentAndSubParentParameter; updateWatchDogsParameters offers their values as
	 * watchdog channels.
	 */
	private List<Parameter> regularChannel;
	/**
	 * Channel parameters placed under injected ranks, kept only when AnalogWDChannel accepts their
	 * value; rebuilt on each refresh.
	 */
	private List<Parameter> injectedChannel;
	/**
	 * Version string read once in the constructor. Some version tests use this field, others call
	 * ip.getVersion() again; both give the same text for the managed IP.
	 */
	private String ADCVersion;
	/**
	 * Clone of the WatchdogChannel parameter from the previous refresh; its values are compared
	 * with the new list to set the changed flag.
	 */
	private Parameter usedChannelParameterOld=null;
	/**
	 * Last visible write, kept as the four keys OldValue, NewValue, ParamName and ModeID. It is
	 * replaced on every visible write while OPAMP sampling-time handling is on, and read at the
	 * next refresh.
	 */
	private Map<String , String> previousParamValue=new HashMap<String,String>();
	/**
	 * True only for version aditf5_v1_1_Cube. It enables both the OPAMP sampling-time swapping in
	 * updateIpParameters and the recording of writes in setParameterValue.
	 */
	private boolean manageSamplingTimeOPAMP=false;

	/**
	 * create the ADC Parameter manager
	 * @param ip - ip to manage
	 */
	public ADCParamManager(IP ip) {
		// The parent constructor runs first, so ipParameters can be taken from it.
		// updateIpParameters later clears and refills that list, and getIpParameters returns it.
		super(ip);
		this.ip=ip;
		ipParameters=super.getIpParameters();
		paramGroups =new ArrayList<>();
		ipLastModeSet=new ArrayList<>();
		ipLastModeIDSet=new ArrayList<>();
		ipLastParametersValues=new ArrayList<>();
		newAddedParameter=new ArrayList<>();
		// The RCC service is looked up only here; every clock check later uses this reference.
		rccService = MxSystem.getMxMcu().getRCCService();
		// tabNames collects the distinct tab names seen during each refresh, in first-seen order.
		tabNames=new ArrayList<String>();

		ADCVersion=ip.getVersion();
		// Only this version gets the sub-family parameter and the OPAMP sampling-time handling.
		if(ADCVersion.equals("aditf5_v1_1_Cube")) {
			setSubFamilyParameter();
			manageSamplingTimeOPAMP=true;
		}
		
	}
	
	
	
	/**
	 * Derives a sub-family name from the MCU name: the first nine characters, then an x, then the
	 * eleventh character. For example, a name ABCDEFGHIJKL gives ABCDEFGHIxK. The name must have
	 * at least eleven characters, or substring and charAt throw.
	 */
	private void setSubFamilyParameter() {
		Parameter subFamilyParam=getParam("SubFamily");
		if(subFamilyParam!=null)
		{
			String subFamily=MxSystem.getMxMcu().getName();
			subFamily=subFamily.substring(0,9)+"x"+subFamily.charAt(10);
			// The derived name is set only when it is one of the parameter's possible values, but
			// setParameter writes the current value back in either case.
			if(subFamilyParam.getPossibleValues().contains(subFamily)) {
				subFamilyParam.setCurrentValue(subFamily);
			}				
			setParameter(subFamilyParam);		

		}
	}

	/**
	 * Returns the list rebuilt by updateIpParameters; callers see the next refresh's changes in
	 * this same list.
	 */
	@Override
	public List<Parameter> getIpParameters() {
		return ipParameters;
	}

	/**
	 * Order matters. Modes are pruned and clock semaphores updated before the reference cache is
	 * cleared and the modes are walked, so the walk reads the resulting mode set and conditions.
	 * The channel hierarchy, the watchdog lists and the selected-channel parameters are filled
	 * only after every mode has been read.
	 */
	@Override
	public void updateIpParameters() {
		// Reset so that the SDADC injected-channel list that setInjectedChannelsSelection builds
		// during the walk starts empty.
		SDADCInjChannelsSelection="";
		tabNames.clear();
		ipParameters.clear();
		paramGroups.clear();
		// Pruning goes first, so rank modes of a disabled conversion kind are already gone when
		// the first-rank checks below look for rank modes.
		removeInjectedChannelConversionMode();
		// For these versions, a sequencer that is not fully configurable also drops every regular
		// rank mode before the general pruning runs.
		if((ip.getVersion().equals("aditf4_v3_0_G0_Cube") || ip.getVersion().equals("aditf4_v3_0_WL_Cube")|| ip.getVersion().equals("aditf4_v3_0_Cube"))){
			removeRegularChannelConversionModeForG0();}
		removeRegularChannelConversionMode();
		checkClockPrescalerCondition();
		if(ADCVersion.equals("aditf4_v2_0_Cube")) {
			checkLowFrequencyMode();
		}
		if(ip.getVersion().equals("aditf5_v1_1_Cube") || ip.getVersion().equals("aditf5_v2_0_Cube")|| ip.getVersion().equals("aditf5_v3_0_Cube")|| (ip.getVersion().equals("STM32MP_aditf5_v3_2")) || (ip.getVersion().equals("ADC-aditf5_v3_3_MP2_Cube")) || (ip.getVersion().equals("G4_aditf5_90_v1_0_Cube")) || (ip.getVersion().equals("aditf6_v3_3_N6_Cube"))) {
			checkClockConditionForInjectedConversion();
		}
		if(ip.getVersion().equals("aditf5_v2_0_Cube")) {
			fixQueueEnable();
		}

		// Clear cache that contain old line of ip.param.xml file
		ip.clearRefParameterCache();
		// Called for its effect on the IP model; the returned list is not kept.
		ip.getAllRequiredRefParameters();
		List<String>configuredInjectedChannels=new ArrayList<String>();
		List<Integer> differentialConfigurations= new ArrayList<>();
		List<Integer> SingleEndedConfigurations= new ArrayList<>();
		List<Integer> ZeroReferenceConfigurations= new ArrayList<>();	
		// paramTmp is shared across loop iterations. A refParam that creates no new Parameter
		// passes the previous one to setInjectedChannelsSelection again, and that method's
		// duplicate check ignores the repeat.
		Parameter paramTmp= null;

		regularChannel=new ArrayList<Parameter>();
		injectedChannel= new ArrayList<Parameter>();

		boolean addRankMode=false;
		boolean addInjectedRankMode=false;
		// Detects, by the suffix of the mode id, whether any regular rank mode exists
		// (addRankMode) and whether any injected rank mode exists (addInjectedRankMode).
		for (Mode m : ip.getListOfNonPinoutModes())
		{
			if (m.getId().endsWith("ChannelRegularConversion"))	
			{
				addRankMode=true;
				continue;
			}

			if (m.getId().endsWith("ChannelInjectedConversion"))
			{
				addInjectedRankMode=true;
			}
			
		}
		

		// An ADC outside the listed versions that has no regular rank gets a first rank when
		// NbrOfConversionFlag shows 0 and regular conversion is enabled or has no enable
		// parameter.
		if (!addRankMode && ip.getName().equals("ADC") && !ip.getVersion().equals("aditf4_v3_0_G0_Cube") && !ip.getVersion().equals("aditf4_v3_0_WL_Cube") && !ip.getVersion().equals("aditf4_v3_U0_Cube") && !ip.getVersion().equals("aditf4_v4_U5_Cube") && !ip.getVersion().equals("aditf4_v4_WBA_Cube") && !ip.getVersion().equals("aditf5_v1_0_WB0x_Cube") && !ip.getVersion().equals("aditf5_v1_0_WL33_Cube") && !ip.getVersion().equals("aditf4_v3_0_Cube") && !ip.getVersion().equals("aditf5_v2_1_Cube"))
		{	RefParameter nbrConversionRefParam=ip.getParameter("NbrOfConversionFlag");
			RefParameter EnableRegularConversionRefParameter=ip.getParameter("EnableRegularConversion");
			String regularModeEnable=ip.getParameterValue(EnableRegularConversionRefParameter);
			// The single | evaluates both sides; the right side reads regularModeEnable only after
			// checking that its parameter exists.
			if (nbrConversionRefParam!=null && ip.getParameterDisplayValue(nbrConversionRefParam,null).equals("0") 
					&& ( (EnableRegularConversionRefParameter==null )  | ( ( (EnableRegularConversionRefParameter!=null) && (regularModeEnable.equalsIgnoreCase("ENABLE")) ) ) )
				    )
			{
				// The first in-use sub-mode of the base mode becomes the new rank's mode, so the
				// list must not be empty here.
				List<String> subModes= getRefModeOfBaseMode("ADC_Regular_ConversionMode");
				addIPMode(subModes.get(0),"ADC_Regular_ConversionMode",1);
				setParameterValue("NbrOfConversionFlag", "1", null);
				// Parameters that addIPMode recorded during this automatic step are not kept as
				// newly added.
				newAddedParameter.clear();
			}
		}

		// The same first-rank creation for the listed versions, but only while the Sequencer value
		// is FULLY_CONFIGURABLE; that parameter must exist for these versions.
		if (!addRankMode && ip.getName().equals("ADC") && (ip.getVersion().equals("aditf5_v2_1_Cube")||ip.getVersion().equals("aditf4_v3_U0_Cube")||ip.getVersion().equals("aditf4_v3_0_Cube")||ip.getVersion().equals("aditf4_v4_WBA_Cube")||ip.getVersion().equals("aditf5_v1_0_WB0x_Cube")||ip.getVersion().equals("aditf5_v1_0_WL33_Cube") || ip.getVersion().equals("aditf4_v3_0_G0_Cube") || ip.getVersion().equals("aditf4_v3_0_WL_Cube") || ip.getVersion().equals("aditf4_v4_U5_Cube")) && ip.getParameterValue(ip.getParameter("Sequencer")).equals("FULLY_CONFIGURABLE"))
	 	{	RefParameter nbrConversionRefParam=ip.getParameter("NbrOfConversionFlag");
			RefParameter EnableRegularConversionRefParameter=ip.getParameter("EnableRegularConversion");
			String regularModeEnable=ip.getParameterValue(EnableRegularConversionRefParameter);
			if (nbrConversionRefParam!=null && ip.getParameterDisplayValue(nbrConversionRefParam,null).equals("0") 
					&& ( (EnableRegularConversionRefParameter==null )  | ( ( (EnableRegularConversionRefParameter!=null) && (regularModeEnable.equalsIgnoreCase("ENABLE")) ) ) )
				    )
			{
				List<String> subModes= getRefModeOfBaseMode("ADC_Regular_ConversionMode");
				addIPMode(subModes.get(0),"ADC_Regular_ConversionMode",1);
				setParameterValue("NbrOfConversionFlag", "1", null);
				newAddedParameter.clear();
			}
		}	

		// An SDADC without a regular rank gets a first one when its flag shows 0; there is no
		// enable check here.
		if (!addRankMode && ip.getName().equals("SDADC") )
		{	RefParameter nbrConversionRefParam=ip.getParameter("NbrOfConversionFlag");
			
			if (nbrConversionRefParam!=null && ip.getParameterDisplayValue(nbrConversionRefParam,null).equals("0")
				    )
			{
				List<String> subModes= getRefModeOfBaseMode("SDADC Regular Conversions Settings");
				addIPMode(subModes.get(0),"SDADC Regular Conversions Settings",1);
				setParameterValue("NbrOfConversionFlag", "1", null);
				newAddedParameter.clear();
			}
		}

		// An SDADC likewise gets a first injected rank when InjNumberOfConversion shows 0. Its
		// display value is read before the null check on the parameter.
		if (!addInjectedRankMode && ip.getName().equals("SDADC"))
		{	
			RefParameter nbrConversionRefParam=ip.getParameter("InjNumberOfConversion");	
			String nbrConversionRefParamValue=ip.getParameterDisplayValue(nbrConversionRefParam,null);
			if (nbrConversionRefParam!=null && nbrConversionRefParamValue!=null && nbrConversionRefParamValue.equals("0"))
			{
	
				List<String> subModes= getRefModeOfBaseMode("SDADC Injected Conversions Settings");
				addIPMode(subModes.get(0),"SDADC Injected Conversions Settings",1);
				setParameterValue("InjNumberOfConversion", "1", null);
				newAddedParameter.clear();
			}
		}


		
		// ADC1 is always written as master. ADC3 is written as master only for the two listed
		// versions.
		if (ip.getInstanceName().equals("ADC1")){
			setParameterValue("master", "1", null);
		}
		else if (ip.getInstanceName().equals("ADC3") && (ADCVersion.equals("aditf5_v1_1_Cube") || ADCVersion.equals("G4_aditf5_90_v1_0_Cube")))
		{
			setParameterValue("master", "1", null);
		}

		//Read mode list(tabs) and properties
		List<Mode> modesUsed = ip.getListOfNonPinoutModes();
		//Sort modes used
		ArrayList <String> modesId = new ArrayList<String>();
		
		// Only modes that have an exact id take part in the sort.
		for (Mode mode : modesUsed) 
		{
			if(mode.getExactId()!=null) {
				modesId.add(mode.getExactId());
			}
			
		}
		
		
		    String[] SortedListOfModesId = new String[modesId.size()];
	        modesId.toArray(SortedListOfModesId);
	        // Exact ids have the form number#name, and modes are sorted by the leading number as
	        // an integer. For example, 10#X comes after 2#Y, although a plain string sort would
	        // put it first. A prefix that is not a number throws NumberFormatException.
	        Arrays.sort(SortedListOfModesId, new Comparator<String>() {
	            public int compare(String idMode1, String idMode2) {
	                String[] id1 = idMode1.split("#");
	                String[] id2 = idMode2.split("#");
	                return Integer.valueOf(id1[0]).compareTo(Integer.valueOf(id2[0]));
	            }
	        });
		
	        // Modes without an exact id come first, in their original order, followed by the
	        // others in sorted id order.
	        List<Mode> sortedListofUsedModes = new ArrayList<>();
	        for(Mode mode : modesUsed) {
	        	if(mode.getExactId()==null) {
	        		sortedListofUsedModes.add(mode);
	        	}
	        }
	        for(String modeId: SortedListOfModesId) {
	        	for(Mode mode : modesUsed) {
	        		if(mode.getExactId()!=null) {
		        		if(mode.getExactId().equals(modeId)) {
		        			sortedListofUsedModes.add(mode);
		        		}
	        		}
	        	}
	        	
	        }
	    	List<Mode> pinoutMode = ip.getModesSet();
			
	    	// The LPBAMSPECIFIC mode is appended when it is not already in the list, so its
	    	// parameters are read even though it is not a non-pinout mode.
	    	Mode lpbamMode = ip.getMode("LPBAMSPECIFIC");
			if (lpbamMode != null && !sortedListofUsedModes.contains(lpbamMode)) {
				sortedListofUsedModes.add(lpbamMode);
			}
	        
		// Holds the last MonitoredBy or InjMonitoredBy value read; an AWDChannel parameter later
		// copies the channel only when this names a watchdog.
		String usedAWDinstance="";
		Parameter usedChannelParameter = null;
		RefParameter usedChannelRefParameter= null;
		
		// Pinout modes are skipped, except LPBAMSPECIFIC. LPBAMSPECIFIC itself is skipped while it
		// is not set.
		for (Mode mode : sortedListofUsedModes)
		{
			//Read list of parameters for this ip

			if (!(pinoutMode.contains(mode) && !mode.getName().equals("LPBAMSPECIFIC")) && !(mode.getName().equals("LPBAMSPECIFIC") && !mode.isSet()))  {
				//Set Group parameter
				String sheetGroup = mode.getInternalName();
							

				// Parameters of a mode derived from a base mode are grouped under the base mode
				// name, so all ranks of one kind share one group.
				if(!modeHasBaseMode(mode))
				{
					 sheetGroup=mode.getInternalName();
				}
				else 
				{
					sheetGroup=getBaseModeOfMode(mode);
				}
				// Holds the latest channel parameter of this mode. ConfIndex, SingleDiff and
				// AWDChannel read its value, so the mode's channel parameter must come before them
				// in params.
				Parameter PreviousParamTmp= null;

				ip.parser.checkCondition("AWD2_isSelected_ADC1");

				ip.parser.checkCondition("AWD3_isSelected_ADC1");

				// Reset for each mode; they decide how the sampling-time parameters of this mode
				// are shown and filled.
				List<RefParameter> params= ip.getOnlyRefParameters(mode);
				boolean rankWithOPAMPChannel=false;
				boolean channelSwapFromOPAMPOrToOPAMP=false;
				boolean samplingTimeOPAMPModified=false;
				RefParameter refParamWithValueToReport=null;
				// Runs when the last visible write changed a channel of this same mode. A switch
				// between an OPAMP and a non-OPAMP channel picks the parameter whose value the
				// sampling time takes over: SamplingTimeOPAMP when leaving OPAMP, SamplingTime
				// when entering it, and the Injected versions for InjectedChannel. When the
				// channel stays on OPAMP, the OPAMP sampling time is marked as modified instead.
				if(manageSamplingTimeOPAMP && previousParamValue.containsKey("ModeID")) {
					if(mode.getId().equals(previousParamValue.get("ModeID")) && previousParamValue.get("ParamName").contains("Channel")) {
						// This local boolean hides the injectedChannel field inside the block.
						boolean injectedChannel=previousParamValue.get("ParamName").equals("InjectedChannel");
						boolean previousChannelisOPAMP=isOPAMPChannel(previousParamValue.get("OldValue"));
						boolean currentChannelisOPAMP=isOPAMPChannel(previousParamValue.get("NewValue"));
						if((previousChannelisOPAMP && !currentChannelisOPAMP) || (!previousChannelisOPAMP && currentChannelisOPAMP)) {
							channelSwapFromOPAMPOrToOPAMP=true;
							if(previousChannelisOPAMP && !injectedChannel) {
								refParamWithValueToReport=ip.getRefParameter("SamplingTimeOPAMP");
							}
							else if (currentChannelisOPAMP && !injectedChannel) {
								refParamWithValueToReport=ip.getRefParameter("SamplingTime");
							}
							else if (previousChannelisOPAMP && injectedChannel) {
								refParamWithValueToReport=ip.getRefParameter("InjectedSamplingTimeOPAMP");
							}
							else {
								refParamWithValueToReport=ip.getRefParameter("InjectedSamplingTime");
							}
						}
						else if (previousChannelisOPAMP && currentChannelisOPAMP) {
							samplingTimeOPAMPModified=true;
						}
					}
				}
				for (RefParameter refParam : params)
				{
				// On STM32WB0 and STM32WL3 families with a calibration point selected, Gain takes
				// the value of the Gain parameter for that point. The text after ADC_CALIB_POINT_
				// in Number's value names it; for example, ADC_CALIB_POINT_2 reads Gain2.
				if (refParam != null && (MxSystem.getMxMcu().getFamily().contains("STM32WB0")||MxSystem.getMxMcu().getFamily().contains("STM32WL3")) && refParam.getName().equals("Gain") && !ip.getParameterDisplayValue(ip.getRefParameter("Number")).equals("ADC_CALIB_NONE"))
				{
					log.info(" ===== value "+ip.getParameterDisplayValue(ip.getRefParameter("Number"), mode.getExactId()));
					RefParameter param= ip.getRefParameter("Gain"+ip.getParameterDisplayValue(ip.getRefParameter("Number"),mode.getExactId()).split("ADC_CALIB_POINT_")[1]);
					  ip.setParameterValueNoCheckOnDefault(refParam,ip.getParameterDisplayValue(param),mode.getExactId());

				}
				}
				// The same copy for Offset; for example, ADC_CALIB_POINT_2 reads Offset2. It runs
				// as a separate pass after every Gain has been set.
				for (RefParameter refParam : params)
				{		
				 if (refParam != null && (MxSystem.getMxMcu().getFamily().contains("STM32WB0")||MxSystem.getMxMcu().getFamily().contains("STM32WL3"))&& refParam.getName().equals("Offset") && !ip.getParameterDisplayValue(ip.getRefParameter("Number")).equals("ADC_CALIB_NONE"))
				{
					RefParameter param= ip.getRefParameter("Offset"+ip.getParameterDisplayValue(ip.getRefParameter("Number"),mode.getExactId()).split("ADC_CALIB_POINT_")[1]);

					  ip.setParameterValueNoCheckOnDefault(refParam,ip.getParameterDisplayValue(param),mode.getExactId());

				}
				}
				// Creates one Parameter for each visible RefParameter. Invisible ones go to the
				// else-if branch further down, which only writes values to the IP and lists
				// nothing.
				for (RefParameter refParam : params)
				{
					if (refParam != null && refParam.isVisible())
					{
						// rankWithOPAMPChannel is set by this mode's channel parameter, read
						// earlier in params. For a non-OPAMP channel the OPAMP sampling-time
						// variants are hidden.
						if(manageSamplingTimeOPAMP && !rankWithOPAMPChannel && (refParam.getName().equals("SamplingTimeOPAMP") || refParam.getName().equals("InjectedSamplingTimeOPAMP"))) {
							continue;
						}
						// For an OPAMP channel the plain sampling time is hidden instead, and
						// overwritten with the OPAMP value so the two stay equal.
						if(manageSamplingTimeOPAMP && rankWithOPAMPChannel && (refParam.getName().equals("SamplingTime") || refParam.getName().equals("InjectedSamplingTime"))) {
							if(refParam.getName().equals("SamplingTime")) {
								ip.setParameterValueNoCheckOnDefault(refParam,ip.getParameterDisplayValue(ip.getRefParameter("SamplingTimeOPAMP"),mode.getExactId()),mode.getExactId());
							}
							else {
								ip.setParameterValueNoCheckOnDefault(refParam,ip.getParameterDisplayValue(ip.getRefParameter("InjectedSamplingTimeOPAMP"),mode.getExactId()),mode.getExactId());
							}
							continue;
						}
						paramTmp =new Parameter(refParam);
						
						// The exact id ties each Parameter to its own rank instance;
						// single-instance modes have none.
						if (mode.getExactId() != null)
						{
							paramTmp.setId(mode.getExactId());
						}
						else
						{
							paramTmp.setId(null);
						}

						String paramFromMcuLayer;

						// The last WatchdogChannel seen is remembered, and its choices are rebuilt
						// after the walk.
						if (paramTmp.getName().equals("WatchdogChannel")) {
							usedChannelParameter=paramTmp;
							usedChannelRefParameter=refParam;
						}

						// A RefParameter is shared by all ranks of a mode, so its id is set to
						// this rank before getComment and the ADCsgroup lookup read
						// refParam.getId().
						refParam.setId(mode.getExactId());

						// A parameter that the IP marks as having no check keeps that state, but
						// only for integer, hex and list types; setParameter applies the same type
						// rule.
						if( ip.isAParameterWithoutCheck(paramTmp.getName(), paramTmp.getId()) 
								&&   (paramTmp.getType().equalsIgnoreCase("integer") || paramTmp.getType().equalsIgnoreCase("hex") || paramTmp.getType().equalsIgnoreCase("list") )  )
						{

							paramTmp.setHasCheck(false);

						}
						String tabName = paramTmp.getTabName();
						if (!tabNames.contains(tabName)) {tabNames.add(tabName);}
						paramFromMcuLayer=null;
						// After a switch between OPAMP and non-OPAMP channels, every parameter
						// whose name contains SamplingTime takes the carried-over value and stores
						// it in the IP.
						if(manageSamplingTimeOPAMP && channelSwapFromOPAMPOrToOPAMP && refParam.getName().contains("SamplingTime")) {
							paramFromMcuLayer=ip.getParameterDisplayValue(refParamWithValueToReport,mode.getExactId());
							ip.setParameterValueNoCheckOnDefault(refParam,paramFromMcuLayer,mode.getExactId());
						}
						else {
							paramFromMcuLayer=ip.getParameterDisplayValue(refParam,mode.getExactId());
						}
						// When an OPAMP channel stays on OPAMP, the SamplingTimeOPAMP value is
						// copied into SamplingTime.
						if(samplingTimeOPAMPModified && refParam.getName().equals("SamplingTimeOPAMP")) {
							ip.setParameterValueNoCheckOnDefault(ip.getRefParameter("SamplingTime"),paramFromMcuLayer,mode.getExactId());
						}
						// Remembers which watchdog monitors this rank, for the AWDChannel
						// parameter that follows.
						if (refParam!=null && (refParam.getName().equals("MonitoredBy") || refParam.getName().equals("InjMonitoredBy")))
						{
							usedAWDinstance=paramFromMcuLayer;							
						}
						// Any value containing _CHANNEL_ is taken as this mode's channel, so its
						// OPAMP status decides which sampling-time pair the later parameters of
						// the mode use.
						if(manageSamplingTimeOPAMP && paramFromMcuLayer.contains("_CHANNEL_")) {
							rankWithOPAMPChannel=isOPAMPChannel(paramFromMcuLayer);
						}

						// For a list parameter with a valid value, the stored comment is the
						// display text of the value: the IP supplies it for single-instance modes
						// and getComment for rank modes. Otherwise the raw value is stored.
						if ((paramTmp.hasValidValue()) && (paramTmp.getType().equals("list")) &&(paramTmp.getId() == null))
						{
							paramTmp.setCurrentNonValidValueComment(ip.getComment(refParam.getName(), paramFromMcuLayer));
						}
						else if ((paramTmp.hasValidValue()) && (paramTmp.getType().equals("list")) &&(paramTmp.getId() != null))
						{
							paramTmp.setCurrentNonValidValueComment(getComment(refParam,paramFromMcuLayer));
						}
						else
						{
							paramTmp.setCurrentNonValidValueComment(paramFromMcuLayer);	
						}
						paramTmp.setCurrentValue(paramFromMcuLayer);

						// LPBAMSPECIFIC parameters are not given the sheet group.
						if(!"LPBAMSPECIFIC".equals(sheetGroup)) {
							paramTmp.setGroup(sheetGroup);
						}
		
						String paramType=refParam.getType();

						paramTmp.setType(paramType);
						// Integer and double parameters take their display range. Array parameters
						// take their separator, size and element type instead.
						if (paramType.equalsIgnoreCase("integer") || paramType.equalsIgnoreCase("double") )
						{
							paramTmp.setMin(refParam.getDisplayMin());
							paramTmp.setMax(refParam.getDisplayMax());
						}
						else if (paramType.equalsIgnoreCase("array"))
						{
							paramTmp.setSeparator(refParam.getSeparator());
							paramTmp.setArraySize(refParam.getArraySize());
							paramTmp.setArrayTypeElement(refParam.getArrayTypeElement());
						}
						
						// For an SDADC, the injected count and the injected rank are capped at the
						// number of available channels; for example, five available channels allow
						// values up to 5.
						if((paramTmp.getName().equals("InjNumberOfConversion") || paramTmp.getName().equals("InjectedRank")) && (ip.getName().equals("SDADC")) )
						{
							paramTmp.setMax(getAvailableChannel().size());

						}
						//Disable LowThreshold widget When HighThreshold is not defined
						String highThresholdName=null;
						// Each low threshold is paired with the high threshold of the same
						// watchdog.
						switch(paramTmp.getName()){
						case "LowThreshold":
							highThresholdName="HighThreshold";
							break;
						case "AWD1LowThreshold":
							highThresholdName="AWD1HighThreshold";
							break;
						case "AWD2LowThreshold":
							highThresholdName="AWD2HighThreshold";
							break;
						case "AWD3LowThreshold":
							highThresholdName="AWD3HighThreshold";
							break;							
						}
						if(highThresholdName!=null) {
									// The high threshold is looked up through getParam and must
									// exist. The low threshold is valid only while the high one
									// holds a valid value.
									Parameter highThresholdParam=getParam(ip.getParameter(highThresholdName));
								if(!(highThresholdParam.hasValidValue())){
						paramTmp.setValid(false);}
						else if(highThresholdParam.hasValidValue()) {paramTmp.setValid(true);}
						}


						// A non-channel parameter of a shared group takes another instance's value
						// when that value is set, differs from this one and is allowed here. It is
						// then written back, so all instances end up with the same value.
						if ( !refParam.getName().equalsIgnoreCase("Channel") &&
								!refParam.getName().equalsIgnoreCase("InjectedChannel") &&
								!refParam.getName().equalsIgnoreCase("WatchdogChannel"))
						{				

							if (refParam.getGroup().equals("ADCs_Common_Settings")  )
							{
								// The partner ADC is read with no mode id; an empty result means
								// no partner has a value.
								String currentValue=getcommonParamCurrentValueMasterSlave(refParam.getName(),null);
								if(!currentValue.equals("") && !currentValue.equals(paramFromMcuLayer) && paramTmp.getPossibleValues().contains(currentValue)) {

									paramTmp.setCurrentValue(currentValue);
									setParameter(paramTmp);
								}
							}
							else if (refParam.getGroup().equals("ADCsgroup") )
							{
								String currentValue=getcommonParamCurrentValueAllInstances(refParam.getName(),refParam.getId());
								if(!currentValue.equals("") && !currentValue.equals(paramFromMcuLayer) && paramTmp.getPossibleValues().contains(currentValue)) {

									paramTmp.setCurrentValue(currentValue);
									setParameter(paramTmp);
								}
							}
						}
						else if (refParam.getName().equalsIgnoreCase("Channel") ||
								refParam.getName().equalsIgnoreCase("InjectedChannel") ||
								refParam.getName().equalsIgnoreCase("WatchdogChannel") ) 
						{

							// Channel parameters take their choices from the pins in use, not from
							// the RefParameter.
							List<RefParameter.ParamValue> channelValues = getAvailableChannel();

							configuredInjectedChannels=getConfiguredInjectedChannels();
							String currentValue = ip.getParameterDisplayValue(refParam, mode.getExactId());

							// An SDADC injected channel cannot repeat a channel already used by
							// another injected rank, but it still offers its own current value.
							// For example, with ranks on A and B, the rank holding B is offered B
							// and every unused channel.
							if(ip.getName().equals("SDADC") && refParam.getName().equalsIgnoreCase("InjectedChannel") )
							{
								List<RefParameter.ParamValue> PossiblechannelValues = new ArrayList<>();
								for(RefParameter.ParamValue channelParameterValue:channelValues)
								{
									if(!configuredInjectedChannels.contains(channelParameterValue.getValue())) 
									{PossiblechannelValues.add(channelParameterValue);}

									else 
									{
										
										if (currentValue.equals(channelParameterValue.getValue())) 
										{
										PossiblechannelValues.add(channelParameterValue);}

									}
								}
								channelValues=	PossiblechannelValues;
							}

							paramTmp.cleanPossibleValue();
							for (RefParameter.ParamValue v:channelValues) {
								paramTmp.addValue(v.getValue(), v.getComment());
								
							}
						
						
							// The first offered channel becomes the default.
							List<Parameter.ParamValue> paramPossibleValues=paramTmp.getParamValues();
							if(!paramPossibleValues.isEmpty()) {
								paramTmp.setDefaultValue(paramPossibleValues.get(0).getValue());
							}
							// A stored channel that is still offered is kept. Otherwise the
							// parameter may be marked invalid; the placeholder value channel and
							// WatchdogChannel are never marked.
							if (currentValue!=null)
							{
							
							boolean currentValueValid=false;
							for (Parameter.ParamValue valTmp:paramPossibleValues) {
								if ( valTmp.getValue().equals(currentValue)) {currentValueValid=true;}
							}

							if (currentValueValid) {paramTmp.setCurrentValue(currentValue);}

							
							else {	if(        !(paramTmp.hasValidValue())  && (! currentValue.equals("channel")  ) && 
									!refParam.getName().equals("WatchdogChannel") ) {
						paramTmp.setValid(false);}
							// channelNumber is the number of ranks of this kind: NbrOfConversion
							// for regular, InjNumberOfConversion for injected, 1 for a watchdog,
							// and 2 for any other mode. With fewer than two ranks, the first
							// offered channel replaces the one that is no longer offered.
							int channelNumber=2;
							switch(mode.getName()){
							case "ChannelRegularConversion":
								// parseInt throws if the displayed count is not a number.
								channelNumber=Integer.parseInt(ip.getParameterDisplayValue(ip.getParameter("NbrOfConversion")));
								break;
							case"ChannelInjectedConversion":
								channelNumber=Integer.parseInt(ip.getParameterDisplayValue(ip.getParameter("InjNumberOfConversion")));
								break;
							case "WatchDog":
								channelNumber=1;
								break;
							}
							if(!paramPossibleValues.isEmpty() && channelNumber<2)
							{paramTmp.setCurrentValue(paramPossibleValues.get(0).getValue());}
							
							// The value is written back unless it is ADC_CHANNEL_0 with two or
							// more ranks; the placeholder channel is always written.
							if(currentValue.equals("channel") || (!currentValue.equals("ADC_CHANNEL_0")) || channelNumber<2) {
							setParameter(paramTmp);}}}
							
							else if(!paramPossibleValues.isEmpty()) {paramTmp.setCurrentValue(paramPossibleValues.get(0).getValue());}
						
							// Only channel parameters reach this line, so PreviousParamTmp always
							// holds the most recent channel.
							PreviousParamTmp=paramTmp;
						}
						// For an SDADC, each of the Conversion Configuration 0 to 2 modes adds its
						// index to the differential, single-ended offset or zero-volt reference
						// list, chosen by the comment text of its InputMode value. The lists build
						// up over the walk, so only configuration modes sorted before a rank are
						// offered to that rank's ConfIndex.
						if ( ip.getName().equals("SDADC") && 
								(mode.getInternalName().startsWith("Conversion Configuration")) && 
								(refParam.getName().equals("InputMode0") || refParam.getName().equals("InputMode1")|| refParam.getName().equals("InputMode2")))
						{

							{if (mode.getInternalName().equals("Conversion Configuration 0")) 
							{

								if (getParam("InputMode0").getCurrentValueComment().contains("Differential"))
								{									
									differentialConfigurations.add(0);
								}
								else if (getParam("InputMode0").getCurrentValueComment().contains("Single-ended offset")) 
								{
									SingleEndedConfigurations.add(0);
								}

								else if (getParam("InputMode0").getCurrentValueComment().contains("zero-volt reference"))
								{
									ZeroReferenceConfigurations.add(0);
								}

							}
							else if (mode.getInternalName().equals("Conversion Configuration 1")) {
								if (getParam("InputMode1").getCurrentValueComment().contains("Differential"))
								{										
									differentialConfigurations.add(1);
								}

								else if (getParam("InputMode1").getCurrentValueComment().contains("Single-ended offset")) 
								{
									SingleEndedConfigurations.add(1);
								}

								else if (getParam("InputMode1").getCurrentValueComment().contains("zero-volt reference"))
								{
									ZeroReferenceConfigurations.add(1);
								}

							}

							else if (mode.getInternalName().equals("Conversion Configuration 2")) {
								if (getParam("InputMode2").getCurrentValueComment().contains("Differential"))
								{											
									differentialConfigurations.add(2);
								}

								else if (getParam("InputMode2").getCurrentValueComment().contains("Single-ended offset")) 
								{
									SingleEndedConfigurations.add(2);
								}

								else if (getParam("InputMode2").getCurrentValueComment().contains("zero-volt reference"))
								{
									ZeroReferenceConfigurations.add(2);
								}
							}
							}

						}

						// ConfIndex of an SDADC rank. The previous channel's value from character
						// 14 on is matched against pinout mode names, skipping trigger modes, to
						// find the channel's input type; for example, a value of SDADC_CHANNEL_5
						// leaves 5.
						if ( (ip.getName().equals("SDADC")) &&
								( mode.getInternalName().equals("ChannelRegularConversion") ||
										mode.getInternalName().equals("ChannelInjectedConversion") ) &&
										( refParam.getName().equalsIgnoreCase("ConfIndex") || 
												refParam.getName().equalsIgnoreCase("InjectedConfIndex")	)) 
						{
							for (Mode channelPinoutMode :pinoutMode) 
							{
								if(channelPinoutMode.getInternalName().contains(PreviousParamTmp.getCurrentValue().substring(14)) && (!channelPinoutMode.getInternalName().contains("Conversion-Trigger")) ) 
								{
									String currentValue = ip.getParameterDisplayValue(refParam, mode.getExactId());
									paramTmp.cleanPossibleValue();


									// The offered values are SDADC_CONF_INDEX_n for each
									// configuration of the matching type; for example,
									// differential configurations 0 and 2 give SDADC_CONF_INDEX_0
									// and SDADC_CONF_INDEX_2.
									if(channelPinoutMode.getName().contains("Differential") ) 
									{
										for(int i:differentialConfigurations) {
											paramTmp.addValue("SDADC_CONF_INDEX_"+i,"Configuration "+i);
										}
									}
									else if (channelPinoutMode.getName().contains("zero reference"))
									{
										for(int i:ZeroReferenceConfigurations) {
											paramTmp.addValue("SDADC_CONF_INDEX_"+i,"Configuration "+i);
										}
									}
									else if (channelPinoutMode.getName().contains("Single-Ended"))
									{
										for(int i:SingleEndedConfigurations) {
											paramTmp.addValue("SDADC_CONF_INDEX_"+i,"Configuration "+i);
										}
									}
									List<Parameter.ParamValue> paramPossibleValues = paramTmp.getParamValues();
									if(!paramPossibleValues.isEmpty()) {
										paramTmp.setDefaultValue(paramPossibleValues.get(0).getValue());
									}

									// The stored index is kept and written if it is still offered;
									// otherwise the first offered one is written. When nothing is
									// offered, nothing is written.
									if (currentValue!=null)
									{
										boolean currentValueValid=false;
										for (Parameter.ParamValue valTmp:paramPossibleValues) 
										{
											if (valTmp.getValue().equals(currentValue)) 
											{currentValueValid=true;}
										}

										if (currentValueValid)
										{
											paramTmp.setCurrentValue(currentValue);
											setParameter(paramTmp);
										}
										else if(!paramPossibleValues.isEmpty()) 
										{paramTmp.setCurrentValue(paramPossibleValues.get(0).getValue());
										setParameter(paramTmp);

										}									
									}
									else if(!paramPossibleValues.isEmpty())
									{paramTmp.setCurrentValue(paramPossibleValues.get(0).getValue());	
									setParameter(paramTmp);}
								}

							}
						}

						// A WatchDog mode's enable flag follows EnableAnalogWatchDog of the same
						// rank, read from the parameters already built. If that parameter has not
						// been built yet, the mode is disabled.
						if (mode.getInternalName().equals("WatchDog")){
							Parameter enableModeParam=getADCParameter("EnableAnalogWatchDog", mode.getExactId());

							if (enableModeParam==null)
							{
								mode.setEnable(false);
							}
							else
							{
								mode.setEnable(Boolean.parseBoolean(enableModeParam.getCurrentValue()));
							}
						}

						// Re-applies the stored value when it is among the final possible values.
						// This undoes a first-value fallback that happened earlier in the loop.
						// ADCsgroup and ADCs_Common_Settings values are left as they are: they may
						// have just taken another instance's value.
						if(paramFromMcuLayer!=null && !refParam.getGroup().equals("ADCsgroup") && !refParam.getGroup().equals("ADCs_Common_Settings") )
						{
							List<Parameter.ParamValue> paramPossibleValues=paramTmp.getParamValues();
							boolean currentValueValid=false;
							for (Parameter.ParamValue valTmp:paramPossibleValues) {
								if ( valTmp.getValue().equals(paramFromMcuLayer)) {
									currentValueValid=true;}
							}
							if (currentValueValid) {
								paramTmp.setCurrentValue(paramFromMcuLayer);}
						}

						// LPBAMSPECIFIC parameters are added only when an equal one is not already
						// listed; parameters of all other modes are always appended.
						if(mode.getName().equals("LPBAMSPECIFIC") && !ipParameters.contains(paramTmp)) {
							ipParameters.add(paramTmp);
						}
						else if(!mode.getName().equals("LPBAMSPECIFIC")) {ipParameters.add(paramTmp);}
					}
					else if (refParam != null  && refParam.getName().equals("NbrOfConversionFlag") == false && refParam.getName().equals("master") == false)
					{
						// Invisible parameters other than NbrOfConversionFlag and master are
						// written to the IP but not listed. Instance always takes the instance
						// name.
						if(refParam.getName().equals("Instance")){
							paramTmp =new Parameter(refParam);
							if (mode.getExactId() != null)
							{
								paramTmp.setId(mode.getExactId());
							}
							
							paramTmp.setCurrentValue(ip.getInstanceName());
							setParameter(paramTmp);
						}
						else if(refParam.getPossibleValues().size()==1) {
							paramTmp =new Parameter(refParam);
							if (mode.getExactId() != null)
							{
								paramTmp.setId(mode.getExactId());
							}

							paramTmp.setCurrentValue(refParam.getDefaultValue());
							setParameter(paramTmp);
						}
						else if( (refParam.getName().equals("SingleDiff") || (refParam.getName().equals("InjectedSingleDiff") ))
								&& PreviousParamTmp!=null )

						{ paramTmp =new Parameter(refParam);
						// SingleDiff follows the pin mode of the previous channel. The text after
						// character 12 becomes IN<n>, or IN-<n> for VOPAMP values; for example,
						// ADC_CHANNEL_3 gives IN3.
						String channel= PreviousParamTmp.getCurrentValue();
						String channelNumber;
						if (channel.contains("VOPAMP"))
						{	channelNumber="IN-"+channel.substring(12);
						}
						else
						{
							channelNumber="IN"+channel.substring(12);
						}							
						// A pinout mode whose name before its first '-' equals that text sets the
						// value from Differential or Single-Ended in its name; every pinout mode
						// name must contain '-', or substring throws.
						for(Mode channelmode:pinoutMode)
						{
							int index = channelmode.getInternalName().indexOf('-');
							String channelNumberOfModeName= channelmode.getInternalName().substring(0, index);
							if (channelNumberOfModeName.equals(channelNumber) && channelmode.getInternalName().contains("Differential"))
							{
								paramTmp.setCurrentValue("ADC_DIFFERENTIAL_ENDED");
							}

							else if (channelNumberOfModeName.equals(channelNumber) && channelmode.getInternalName().contains("Single-Ended"))
							{
								paramTmp.setCurrentValue("ADC_SINGLE_ENDED");

							}							

						}
						paramTmp.setId(mode.getExactId());
						setParameter(paramTmp);

						}
						else if(refParam!=null && ( (refParam.getName().equals("AWDChannel")) || (refParam.getName().equals("InjAWDChannel")) ) ) {
							paramTmp =new Parameter(refParam);
							if(!usedAWDinstance.equals("__NULL") && !usedAWDinstance.isEmpty())
							{
								paramTmp.setCurrentValue(PreviousParamTmp.getCurrentValue());
							}
							else
							{
								paramTmp.setCurrentValue(null);
							}
							paramTmp.setId(mode.getExactId());
							setParameter(paramTmp);
						}
						else if (refParam != null)
						{
							// Any other invisible parameter gets its default written when it is
							// not yet configured. A configured one with no default has its stored
							// value removed.
							paramTmp =new Parameter(refParam);
							if (mode.getExactId() != null)
							{
								paramTmp.setId(mode.getExactId());
							}

							if(!ip.isParameterConfigured(refParam.getName())){
								ip.setParameterDisplayValue(refParam.getName(),refParam.getId(),refParam.getDefaultValue());
							}
							else if(refParam.getDefaultValue()==null) {
								ip.removeParameterValue(refParam);
							}
							
						}
					}
					// Runs for every parameter, invisible ones included, but only SDADC
					// InjectedChannel values are collected.
					setInjectedChannelsSelection(paramTmp);
				}
			}
		}
		// The collected list ends with '|', which is cut off; for example, A|B| becomes A|B. With
		// no entries, or with injected conversion not ENABLE, the parameter is cleared.
		if(!SDADCInjChannelsSelection.equals("") && ip.getParameterValue(ip.getParameter("EnableInjectedConversion")).equals("ENABLE"))
		{
			setParameterValue("InjectedChannelsSelection",SDADCInjChannelsSelection.substring(0, SDADCInjChannelsSelection.lastIndexOf("|")),null);	

		}
		else 
		{
			setParameterValue("InjectedChannelsSelection",null,null);
		}
		boolean isUsedChannelParameterChanged=true;

		// The watchdog channel's choices are emptied here and rebuilt by one of the version
		// branches below; a version that matches no branch is left with none.
		if(usedChannelParameter!=null) {
			usedChannelParameter.cleanPossibleValue();
			isUsedChannelParameterChanged=false;
		}
		// Must follow the walk: it needs the Rank parameters in ipParameters, and it fills
		// regularChannel and injectedChannel, which updateWatchDogsParameters reads.
		OrganizeParentAndSubParentParameter();
		RefParameter SequencerRefParameter=ip.getParameter("Sequencer");
		// Versions outside this list, plus aditf5_v2_1_Cube when its sequencer is not fully
		// configurable, go through the inner branches. The listed versions go straight to
		// updateWatchDogsParameters.
		if( !ADCVersion.equals("aditf5_v3_0_H7RS_Cube") &&!(ADCVersion.equals("aditf512_v3_0_H5_Cube")) && !(ADCVersion.equals("aditf5_v1_1_Cube")) && !ADCVersion.equals("aditf5_v3_0_H5_Cube") && !ADCVersion.equals("aditf5_40v1_U5_Cube") && !ADCVersion.equals("aditf5_v3_1_Cube") && !ADCVersion.equals("aditf5_40v2_U5_Cube") && !(ADCVersion.equals("aditf5_v2_0_Cube")) && !(ADCVersion.equals("aditf5_v3_0_Cube"))&& !(ADCVersion.equals("STM32MP_aditf5_v3_2")) && !(ADCVersion.equals("ADC-aditf5_v3_3_MP2_Cube")) && !ADCVersion.equals("aditf5_40v2_U3_Cube")&& !(ADCVersion.equals("G4_aditf5_90_v1_0_Cube")) && !(ADCVersion.equals("aditf6_v3_3_N6_Cube")) && ((SequencerRefParameter==null) || !ip.getParameterDisplayValue(SequencerRefParameter).equals("FULLY_CONFIGURABLE") || !ADCVersion.equals("aditf5_v2_1_Cube")) && ! ADCVersion.equals("aditf4_v3_0_G0_Cube") && !ADCVersion.equals("aditf4_v3_U0_Cube") && !ADCVersion.equals("aditf4_v3_0_Cube") && !ADCVersion.equals("aditf5_v1_0_WL33_Cube")  && !ADCVersion.equals("aditf4_v4_WBA_Cube")&& !ADCVersion.equals("aditf4_v3_0_WL_Cube")&& !ADCVersion.equals("aditf4_v4_U5_Cube") ) {
			// This branch offers every available channel, but only while no regular rank exists.
			if (ADCVersion.equals("aditf4_v2_0_Cube") || (ADCVersion.equals("aditf4_v1_1_Cube") && !CodeGenerator.isDBversionOlderThan("DB.4.0.70")) || ((SequencerRefParameter!=null) && ip.getParameterDisplayValue(SequencerRefParameter).equals("NOT_FULLY_CONFIGURABLE") && (ADCVersion.equals("aditf5_v2_1_Cube")|| ADCVersion.equals("aditf4_v4_WBA_Cube")|| ADCVersion.equals("aditf5_v1_0_WL33_Cube")|| ADCVersion.equals("aditf4_v3_0_G0_Cube")|| ADCVersion.equals("aditf4_v3_U0_Cube")|| ADCVersion.equals("aditf4_v3_0_Cube")||ADCVersion.equals("aditf5_v1_0_WB0x_Cube") || ADCVersion.equals("aditf512_v3_0_H5_Cube") || ADCVersion.equals("aditf5_v3_0_H5_Cube") || ADCVersion.equals("aditf5_v3_1_Cube") || ADCVersion.equals("aditf5_40v2_U5_Cube") || ADCVersion.equals("aditf5_40v1_U5_Cube")|| ADCVersion.equals("aditf5_40v2_U3_Cube")|| ADCVersion.equals("aditf4_v3_0_WL_Cube") || ADCVersion.equals("aditf5_v3_0_H7RS_Cube")|| ADCVersion.equals("aditf4_v4_U5_Cube")  ) )  ) {
				if (!addRankMode && usedChannelParameter!=null)
				{
					List<RefParameter.ParamValue> channelValues = getAvailableChannel();
					for (RefParameter.ParamValue v:channelValues) {
						usedChannelParameter.addValue(v.getValue(), v.getComment());
					}
					// The first available channel is chosen only when none is stored;
					// channelValues must then be non-empty.
					if(ip.getParameterDisplayValue(usedChannelRefParameter, usedChannelRefParameter.getId()).equals("")) {
						usedChannelParameter.setCurrentValue(channelValues.get(0).getValue());
						setParameter(usedChannelParameter);
					}
				}
			}
			else if (ADCVersion.equals("aditf2_v1_1_Cube") || ( (ADCVersion.equals("aditf4_v1_1_Cube")) && CodeGenerator.isDBversionOlderThan("DB.4.0.70") ) || ADCVersion.equals("aditf_v2_5F1_Cube") || (ADCVersion.equals("aditf_v2_5_Cube")) || (ADCVersion.equals("aditf3_v1_1_Cube")) )
			{
				updateWatchDogsParameters(usedChannelParameter,usedChannelRefParameter);
			}
		}
		else {
			updateWatchDogsParameters(usedChannelParameter,usedChannelRefParameter);
		}
		
		// The changed flag is raised only when the channel list differs from the previous refresh
		// in size or in any value. If an exception occurs here, it is logged and the flag keeps
		// whatever was set so far.
		try {
			if(usedChannelParameter!=null) {
				
				if(usedChannelParameterOld!=null && (usedChannelParameterOld.getParamValues().size()==usedChannelParameter.getParamValues().size()) ) {
					isUsedChannelParameterChanged=false;
					for(Parameter.ParamValue val:usedChannelParameterOld.getParamValues()) {
						if(!usedChannelParameter.getParamValues().contains(val)) {
							isUsedChannelParameterChanged=true;
							break;
						}
					}
				}
				else {
					isUsedChannelParameterChanged=true;
				}
				
				
				if(isUsedChannelParameterChanged) {
					usedChannelParameter.setChanged(true);
				}
				else {
					usedChannelParameter.setChanged(false);
				}
				// The clone becomes the comparison base for the next refresh.
				usedChannelParameterOld=usedChannelParameter.clone();
			}
		}catch(Exception e) {
			log.error("Error in WatchDogChannel Change state");
		}
	
	
		// refreshing is raised around the derived-channel writes below and lowered after them.
		MxSystem.getMxSystem().refreshing(true);
		setSelectedChannel();
		setWDG23SelectedChannel(sortedListofUsedModes);
		setInternalSelectedChannel(sortedListofUsedModes);
		MxSystem.getMxSystem().refreshing(false);
		
		// The group update runs last, on the fully built list.
		super.updateGroups();
		if(isRefParamUpdateControlled()) {
			setRefParamUptodate(true);
		}
	}

	/**
	 * '|'-terminated list of SDADC injected channels collected during one refresh and reset at its
	 * start.
	 */
	private String SDADCInjChannelsSelection="";


	private void setInjectedChannelsSelection(Parameter param) {
		if(ip.getName().equals("SDADC") && param.getName().equals("InjectedChannel") )
		{
			// Whole '|'-separated entries are compared, so a channel whose name is contained in
			// one already listed is still added.
			if(!("|"+SDADCInjChannelsSelection).contains("|"+param.getCurrentValue()+"|")) {
				SDADCInjChannelsSelection=SDADCInjChannelsSelection+param.getCurrentValue()+"|";
			}

		}
	}

	/**
	 * For each ClockPrescaler choice, divides the synchronous ADC clock, or the asynchronous one
	 * for ASYNC values, by the trailing number of the choice and compares the result with
	 * FadcConstraint's min and max. An out-of-range choice gets a semaphore named value_instance;
	 * an in-range one loses it. For example, a 64 MHz clock with XDIV4 gives 16 MHz, and the
	 * semaphore is XDIV4_ADC1 on ADC1.
	 */
	public Boolean checkClockPrescalerCondition() {
		double ADCClockSynch = 0.0;
		double ADCClockAsynch = 0.0;
		RefParameter fadcConstraintParam = ip.getParameter("FadcConstraint");
		RefParameter clockPrescalerParam = ip.getParameter("ClockPrescaler");

		if (rccService != null && fadcConstraintParam != null) {
			// The RCC refresh event is fired before the two frequencies are read.
			MxSystem.MxFirePropertyChange("EventGuiRefreshRCC", "RCC", "Never Mind");
			ADCClockSynch=  rccService.getAdcFrequency("synch", ip.getInstanceName());
			ADCClockAsynch=  rccService.getAdcFrequency("asynch", ip.getInstanceName());
			// True is returned whenever a clock is known, even without a prescaler. False is
			// returned when neither clock is positive, or when the service or the constraint is
			// missing.
			if ((ADCClockSynch > 0.0) || (ADCClockAsynch > 0.0)) {
				double max = fadcConstraintParam.getMax();
				double min = fadcConstraintParam.getMin();
				if (clockPrescalerParam!=null)
				{
					List<RefParameter.ParamValue> clockPrescalerPossibleValues = clockPrescalerParam.getPossibleValues();			
					for (RefParameter.ParamValue val : clockPrescalerPossibleValues) {
						String value = val.getValue();			
						int div = extractIntegerFromEndString(value);				

						double ADCClockTmp=ADCClockSynch;
						if(value.contains("ASYNC")) {
							ADCClockTmp=ADCClockAsynch;
						}
						// A choice with no trailing number keeps the undivided clock.
						if (div > 0) {
							ADCClockTmp = ADCClockTmp / div;
						}
						String sem = value + "_" + ip.getInstanceName();
						if ((ADCClockTmp < min) || (ADCClockTmp > max))
						{
							if (ip.parser.checkCondition(sem)==false)
							{
								ip.parser.addSemaphoreWithOwner(sem, new SemaphoreTrue(sem) , ip);	
							}
						}
						else {
							if (ip.parser.checkCondition(sem))
							{
								ip.parser.removeSemaphore(sem);
							}
						}

					}
					return true;
				}
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	// Extract Integer from String like "Div2" return 2
	private int extractIntegerFromEndString(String input) {
		// The pattern needs at least one non-digit before the final digits, so a string made only
		// of digits, or one not ending in a digit, returns -1. For example, DIV16 returns 16. More
		// digits than an int holds throw NumberFormatException.
		Pattern lastIntPattern = Pattern.compile("[^0-9]+([0-9]+)$");
		Matcher matcher = lastIntPattern.matcher(input);
		if (matcher.find()) {
			String someNumberStr = matcher.group(1);
			if(someNumberStr==null || someNumberStr.equals("")) {
				return -1;
			}
			else {return Integer.parseInt(someNumberStr);}
		}
		else 
			return -1;
	}

	
	/**
	 * Only for an asynchronous ADC clock, compares that clock (divided by the prescaler for some
	 * versions) with the AHB clock, or with the synchronous ADC clock for two versions. It then
	 * adds or removes the injected-conversion semaphores; a synchronous clock clears them all.
	 * False is returned when a frequency is negative, when the service is missing, or when a
	 * per-resolution semaphore is newly added.
	 */
	public Boolean checkClockConditionForInjectedConversion() {
		Boolean result = true;
		double ADCClock = 0.0;
		double AHBClock = 0.0;
		RefParameter clockPrescalerParam = ip.getParameter("ClockPrescaler");
		String clockPrescalerValue = ip.getParameterDisplayValue(clockPrescalerParam);
		// Only asynchronous prescaler values take the clock comparison path.
		if(((clockPrescalerValue!=null && (clockPrescalerValue.contains("ADC_CLOCK_ASYNC") || clockPrescalerValue.contains("ADC_CLOCK_ASYNC_DIV1")))))
		{
			if (rccService == null) return false;
			MxSystem.MxFirePropertyChange("EventGuiRefreshRCC", "RCC", "Never Mind");
			ADCClock=rccService.getAdcFrequency("asynch", ip.getInstanceName());
			if((ip.getVersion().equals("aditf5_v3_0_Cube") || ip.getVersion().equals("STM32MP_aditf5_v3_2")))
			{
				AHBClock=rccService.getAdcFrequency("synch", ip.getInstanceName());
			}
			else
			{
				AHBClock=rccService.getBusFrequency("AHB");
			}
		// A negative frequency is treated as unknown: no semaphore changes and false is returned.
		if (ADCClock < 0.0 || AHBClock < 0.0) {return false;}
		else 
		{
			if( (ip.getVersion().equals("aditf5_v2_0_Cube") || ip.getVersion().equals("aditf5_v3_0_Cube") || (ip.getVersion().equals("aditf5_v2_0_Cube"))|| ip.getVersion().equals("STM32MP_aditf5_v3_2")  || ip.getVersion().equals("ADC-aditf5_v3_3_MP2_Cube") || (ip.getVersion().equals("G4_aditf5_90_v1_0_Cube")) || (ip.getVersion().equals("aditf6_v3_3_N6_Cube")) ))
			{
				// For example, an asynchronous clock of 100 MHz with a DIV2 value becomes 50 MHz
				// before the comparisons.
				int div = extractIntegerFromEndString(clockPrescalerValue);
				if (div>0) {ADCClock=ADCClock/div;}		
			}
			RefParameter InjNumberOfConversionRefParameter=ip.getParameter("InjNumberOfConversion");	
			String InjNumberOfConversion=ip.getParameterDisplayValue(InjNumberOfConversionRefParameter);
			// With a zero or missing injected count, the per-resolution semaphores are cleared and
			// only the overall injected-conversion semaphore is evaluated. A count that is not a
			// number throws NumberFormatException.
			if (InjNumberOfConversion!=null && Integer.parseInt(InjNumberOfConversion)==0 || InjNumberOfConversion==null)
			{	
				RefParameter resolutionRefParameter=ip.getParameter("Resolution");
				String resolution=ip.getParameterDisplayValue(resolutionRefParameter);
				// A missing resolution forbids injected conversions; it is tested first, so the
				// resolution comparisons after it never see a null.
				if ( resolution==null || resolution.equals("") || ((resolution.equals("ADC_RESOLUTION_16B") || resolution.equals("ADC_RESOLUTION_14B") || resolution.equals("ADC_RESOLUTION_12b") || resolution.equals("ADC_RESOLUTION_10b") || resolution.equals("ADC_RESOLUTION_12B") || resolution.equals("ADC_RESOLUTION_10B") ) && (ADCClock/4>AHBClock) ) | ( (resolution.equals("ADC_RESOLUTION_8b") || resolution.equals("ADC_RESOLUTION_8B") ) && (ADCClock/3>AHBClock) ) | ( (resolution.equals("ADC_RESOLUTION_6b") || resolution.equals("ADC_RESOLUTION_6B") ) && (ADCClock/2>AHBClock) )   )
				{
					// For example, 12-bit resolution with an ADC clock of 200 MHz against 40 MHz
					// gives 200/4 = 50 > 40, so injected conversions are marked not allowed.
					if (ip.parser.checkCondition("InjConv_areNotAllowed") ==false)
					{ip.parser.addSemaphoreWithOwner("InjConv_areNotAllowed", new SemaphoreTrue("InjConv_areNotAllowed") , ip);
					}					
				}
				else { if (ip.parser.checkCondition("InjConv_areNotAllowed")) {ip.parser.removeSemaphore("InjConv_areNotAllowed");} }
				if (ip.parser.checkCondition("isNotAllowed_16b14b12b10b")) {ip.parser.removeSemaphore("isNotAllowed_16b14b12b10b");}
				if (ip.parser.checkCondition("isNotAllowed_12b10b")) {ip.parser.removeSemaphore("isNotAllowed_12b10b");}
				if (ip.parser.checkCondition("isNotAllowed_8b")) {ip.parser.removeSemaphore("isNotAllowed_8b");}
				if (ip.parser.checkCondition("isNotAllowed_6b")) {ip.parser.removeSemaphore("isNotAllowed_6b");}
			}
			else if(InjNumberOfConversion!=null && Integer.parseInt(InjNumberOfConversion)>0)
			{  
				// With injected conversions configured, the overall semaphore is dropped and each
				// resolution class is checked on its own, using divisors 4, 3 and 2.
				if (ip.parser.checkCondition("InjConv_areNotAllowed")) {ip.parser.removeSemaphore("InjConv_areNotAllowed");}
				// The two listed versions use the 16b14b12b10b semaphore for the divide-by-4 test;
				// the others use the 12b10b one.
				if( !ip.getVersion().equals("aditf5_v3_0_Cube") && !(ip.getVersion().equals("STM32MP_aditf5_v3_2")))
				{
					if (ADCClock/4>AHBClock)
					{	if (ip.parser.checkCondition("isNotAllowed_12b10b") ==false)
					{ip.parser.addSemaphoreWithOwner("isNotAllowed_12b10b", new SemaphoreTrue("isNotAllowed_12b10b") , ip);
					result=false;}
					}	
					else if (!(ADCClock/4>AHBClock)) 
					{if (ip.parser.checkCondition("isNotAllowed_12b10b")) {ip.parser.removeSemaphore("isNotAllowed_12b10b");}	
					}
				}
				else 
				{
					if (ADCClock/4>AHBClock)
					{	if (ip.parser.checkCondition("isNotAllowed_16b14b12b10b") ==false)
					{ip.parser.addSemaphoreWithOwner("isNotAllowed_16b14b12b10b", new SemaphoreTrue("isNotAllowed_16b14b12b10b") , ip);
					result= false;
					}
					}	
					else if (!(ADCClock/4>AHBClock)) 
					{if (ip.parser.checkCondition("isNotAllowed_16b14b12b10b")) {ip.parser.removeSemaphore("isNotAllowed_16b14b12b10b");}	
					}

				}
				// 8-bit resolution is barred when a third of the ADC clock exceeds the compared
				// clock.
				if (ADCClock/3>AHBClock)
				{	if (ip.parser.checkCondition("isNotAllowed_8b") ==false)
				{ip.parser.addSemaphoreWithOwner("isNotAllowed_8b", new SemaphoreTrue("isNotAllowed_8b") , ip);}
				}
				else if (!(ADCClock/3>AHBClock)) 
				{if (ip.parser.checkCondition("isNotAllowed_8b")) {ip.parser.removeSemaphore("isNotAllowed_8b");}	
				}
				// 6-bit resolution is barred when half of the ADC clock exceeds the compared
				// clock.
				if (ADCClock/2>AHBClock)
				{	if (ip.parser.checkCondition("isNotAllowed_6b") ==false)
				{ip.parser.addSemaphoreWithOwner("isNotAllowed_6b", new SemaphoreTrue("isNotAllowed_6b") , ip);}
				}
				else if (!(ADCClock/2>AHBClock)) 
				{if (ip.parser.checkCondition("isNotAllowed_6b")) {ip.parser.removeSemaphore("isNotAllowed_6b");}	
				}
			} 
		}

		}
		else { //Clock is synchronous: all resolutions are allowed
			if (ip.parser.checkCondition("isNotAllowed_16b14b12b10b")) {ip.parser.removeSemaphore("isNotAllowed_16b14b12b10b");}
			if (ip.parser.checkCondition("isNotAllowed_12b10b")) {ip.parser.removeSemaphore("isNotAllowed_12b10b");}
			if (ip.parser.checkCondition("isNotAllowed_8b")) {ip.parser.removeSemaphore("isNotAllowed_8b");}
			if (ip.parser.checkCondition("isNotAllowed_6b")) {ip.parser.removeSemaphore("isNotAllowed_6b");}
			if (ip.parser.checkCondition("InjConv_areNotAllowed")) {ip.parser.removeSemaphore("InjConv_areNotAllowed");}     
		}		 
		return result;  
	}

	/**
	 * When the injected-context queue is ENABLE, InjectedQueueMode is switched from DISABLE to
	 * ENABLE; any other value is left alone.
	 */
	public void fixQueueEnable() {
		RefParameter injectedQueueMode = ip.getParameter("QueueInjectedContext");
		String injectedQueueModeValue = ip.getParameterDisplayValue(injectedQueueMode);
		if(injectedQueueModeValue != null && injectedQueueModeValue.equals("ENABLE")) {
			RefParameter injectedQueue = ip.getParameter("InjectedQueueMode");
			String injectedQueueValue = ip.getParameterDisplayValue(injectedQueue);
			if(injectedQueueValue != null && injectedQueueValue.equals("DISABLE")) {
				setParameterValue("InjectedQueueMode","ENABLE",null);
			}
		}
	}

	/**
	 * Offers as watchdog choices the distinct current values of the rank channels selected by
	 * ChannelForWatchDog: regular, injected, or both with regular first. Regular and combined
	 * sources skip channels without a valid value, while the injected-only source does not check
	 * this. ChannelForWatchDog must have a value whenever a watchdog channel parameter exists.
	 */
	private void updateWatchDogsParameters(Parameter usedChannelParameter, RefParameter usedChannelRefParameter) {
		List<String> usedchannel = new ArrayList<>();
		RefParameter channelForWatchDogRefParam = ip.getParameter("ChannelForWatchDog");
		String channelForWatchDog=ip.getParameterDisplayValue(channelForWatchDogRefParam);
		if(usedChannelParameter!=null) 
		{
			usedChannelParameter.cleanPossibleValue();

			
			if(channelForWatchDog.equals("Regular") && !regularChannel.isEmpty()){
				for(Parameter p:regularChannel) {if(!usedchannel.contains(p.getCurrentValue()) && p.hasValidValue()){usedChannelParameter.addValue(p.getCurrentValue(), p.getCurrentValueComment());usedchannel.add(p.getCurrentValue());}}}
			else if(channelForWatchDog.equals("Injected")&& !injectedChannel.isEmpty()) {
				for(Parameter p:injectedChannel) {if(!usedchannel.contains(p.getCurrentValue())){usedChannelParameter.addValue(p.getCurrentValue(), p.getCurrentValueComment());usedchannel.add(p.getCurrentValue());}}}
			else if(channelForWatchDog.equals("InjectedOrRegular")) {
				if(!regularChannel.isEmpty()) {
					for(Parameter p:regularChannel) {
						if(!usedchannel.contains(p.getCurrentValue()) && p.hasValidValue()) {usedChannelParameter.addValue(p.getCurrentValue(), p.getCurrentValueComment());usedchannel.add(p.getCurrentValue());}
					}
				}
				if(!injectedChannel.isEmpty()) {
					for(Parameter p:injectedChannel) {
						if(!usedchannel.contains(p.getCurrentValue()) && p.hasValidValue()) {usedChannelParameter.addValue(p.getCurrentValue(), p.getCurrentValueComment());usedchannel.add(p.getCurrentValue());}
					}
				}
			}
		}
		
		
		if(usedChannelParameter!=null && !usedchannel.isEmpty())
		{
			// usedChannelRefParameter is set together with usedChannelParameter during the walk.
			// An empty stored value, or one no longer offered, is replaced by the first offered
			// channel; for example, with A and B offered and C stored, A is written.
			if(ip.getParameterDisplayValue(usedChannelRefParameter, usedChannelRefParameter.getId()).equals("") || (!usedchannel.contains(usedChannelParameter.getCurrentValue()))) {
			
				usedChannelParameter.setCurrentValue(usedchannel.get(0));
				setParameter(usedChannelParameter);
			}
		}
	}


	// Attaches channel parameters to their rank parameter (parent/sub-parameter hierarchy)
	private void OrganizeParentAndSubParentParameter()
	{

		// For injected modes, parentParam is set when the Rank or InjectedRank parameter is met
		// and then reused for the parameters after it, so the rank must come before its siblings
		// in ipParameters. A regular-mode parameter looks up its own Rank by id instead.
		String[] modeElem;
		Parameter parentParam=null;
		// Injected channels are recorded only when AnalogWDChannel accepts their value; this
		// reference must exist whenever injected channel modes are present.
		RefParameter channelRefParameter = ip.getRefParameter("AnalogWDChannel");
		for (Parameter p: ipParameters)	
		{
			if (p.getId()!=null) {
				// Only ids of the form number#mode are grouped; the mode name after '#' picks the
				// regular or injected case.
				modeElem=p.getId().split("#");
				if (modeElem.length >1)
				{
					if( (modeElem[1].equals("ChannelRegularConversion")) && (!p.getName().equals("Rank")) )
					{

						p.setParentParameter(true);
						parentParam=getADCParameter("Rank",p.getId());
						if(parentParam!=null && (parentParam.getSubParameters()==null || (parentParam.getSubParameters()!=null && !parentParam.getSubParameters().contains(p) )))
						{
							parentParam.addSubParameter(p);	
							if ( p.getComment().equals("Channel")  &&  (modeElem[1].equals("ChannelRegularConversion")) )
							{
								regularChannel.add(p);
							}
						}
					}

					// A regular-mode sub-parameter whose comment is Channel is recorded in
					// regularChannel only when it is first attached, so it is never recorded
					// twice.
					if(  (modeElem[1].equals("ChannelInjectedConversion"))  )	
					{				

						if ((p.getName().equals("InjectedRank")) || (p.getName().equals("Rank")) ) 
						{
							if (p.getName().equals("Rank")) 
							{
								parentParam=getADCParameter("Rank",p.getId());
							}
							else if (p.getName().equals("InjectedRank"))
							{
								parentParam=getADCParameter("InjectedRank",p.getId());
							}
						}
						else 
						{
							p.setParentParameter(true);
							if(parentParam!=null && (parentParam.getSubParameters()==null || (parentParam.getSubParameters()!=null && !parentParam.getSubParameters().contains(p) )))
							{
								parentParam.addSubParameter(p);
							
							if( ( (p.getComment().equals("InjectedChannel")) || (p.getComment().equals("Channel")) ) && modeElem[1].equals("ChannelInjectedConversion") ) {
								if(channelRefParameter.isPossibleValue(p.getCurrentValue())) {
	    							injectedChannel.add(p);
								}}
							}
						}

					}
				}
			}
		}

	}

	/**
	 * Writes back the values snapshotted by cloneParameters. It then makes the non-pinout mode
	 * list match the snapshot: modes whose exact id is missing from it are removed, and
	 * snapshotted modes missing from the list are appended. After the parent restore, the
	 * shared-group parameters take their initial values again and are copied to the other
	 * instances.
	 */
	@Override
	public void restoreParameters() 
	{
		for (Parameter param:ipLastParametersValues)
		{
			ip.setParameterDisplayValueNoCheckOnDefault(param.getName(), param.getId(), param.getCurrentValue());
		}	

		//restore set of modes
		//remove mode from the list if it is not present in last set of mode
		//add mode for the list if it is not present in the list of mode     
		List<Mode> modeToDelete = new ArrayList<>();
		List<Mode> modeToAdd = new ArrayList<>();
		
		for (Mode mode:ip.listOfNonPinoutModes) {
			if (!ipLastModeIDSet.contains(mode.getExactId()))  {
				modeToDelete.add(mode);
			}
		}
		for (Mode mode:ipLastModeSet) {
			if (!ip.listOfNonPinoutModes.contains(mode))  {
				modeToAdd.add(mode);
			}
		}
		// Removals and additions happen after both scans, so the live list is not changed while it
		// is being iterated.
		for (Mode mode:modeToDelete) {
			ip.listOfNonPinoutModes.remove(mode);
		}
		for (Mode mode:modeToAdd) {
			ip.listOfNonPinoutModes.add(mode);
		}
		
		super.restoreParameters();

		// A name missing from the initial values passes null as the restored value.
		ipInitialParamValues=super.getIpInitialParamValues();
		if(ipInitialParamValues!=null) {
			List<Parameter> commonParameters=getCommonParameters();
			for(Parameter param:commonParameters) {
				String restoredValue=ipInitialParamValues.get(param.getName());
				setParameterValue(param.getName(),restoredValue,param.getId());
			}
		}

	}


	/**
	 * Snapshots clones of the listed parameters and the current mode list with its exact ids;
	 * restoreParameters and restoreDefaultValuesParameters have nothing to work on until this has
	 * run.
	 */
	@Override
	public void cloneParameters() 
	{
		ipLastParametersValues.clear();
		for (Parameter param:ipParameters)
		{
			ipLastParametersValues.add(param.clone());
		}

		super.cloneParameters();

		ipLastModeSet.clear();
		ipLastModeIDSet.clear();
		for (Mode m:ip.listOfNonPinoutModes) {
			ipLastModeSet.add(m);
			ipLastModeIDSet.add(m.getExactId());
		}
	}

	/**
	 * Before writing, brings the IP's no-check flag in line with the Parameter. Integer, hex and
	 * list parameters mirror getHasCheck, while every other type has the flag removed. The write
	 * goes through setParameterValue, so shared-group copying applies.
	 */
	public void setParameter(Parameter param)
	{		
		if( (param.getType().equalsIgnoreCase("integer") || param.getType().equalsIgnoreCase("hex") || param.getType().equalsIgnoreCase("list") )  )
		{
			if(!param.getHasCheck()) {	
				ip.setNoCheckForParameter(param.getName(), param.getId());
			}
			else
			{	        						
				if( ip.isAParameterWithoutCheck(param.getName(), param.getId()) )
				{
					ip.removeNoCheckForParameter(param.getName(), param.getId());
				}
			}
		}
		else
		{
			if( ip.isAParameterWithoutCheck(param.getName(), param.getId()) )
			{
				ip.removeNoCheckForParameter(param.getName(), param.getId());
			}
		}
		setParameterValue(param.getName(), param.getCurrentValueString(), param.getId());	
	}


	/**
	 * Watchdog modes are enabled only when their enable parameter reads exactly true, or are
	 * disabled when it has no value. Analog Watchdog names other than 1 and 2 use
	 * EnableAnalogWatchDog3, and every other mode is enabled.
	 */
	public void setListOfNonPinoutModes()
	{
		for(Mode mode:ip.listOfNonPinoutModes)
		{
			if (mode.getInternalName().equals("WatchDog") || mode.getInternalName().startsWith("Analog Watchdog"))
			{
				RefParameter param;
				if(mode.getInternalName().equals("WatchDog")) {
					param=ip.getParameter("EnableAnalogWatchDog");
				} else if(mode.getInternalName().equals("Analog Watchdog 1")) {
					param=ip.getParameter("EnableAnalogWatchDog1");
				} else if(mode.getInternalName().equals("Analog Watchdog 2")) {
					param=ip.getParameter("EnableAnalogWatchDog2");
				} else {
					param=ip.getParameter("EnableAnalogWatchDog3");
				}
				if (ip.getParameterDisplayValue(param, mode.getExactId())!=null) {
					mode.setEnable(ip.getParameterDisplayValue(param, mode.getExactId()).equals("true"));
				} else {
					mode.setEnable(false);
				}
			} else {
				mode.setEnable(true);
			}
		}
	}

	/**
	 * Names of the reference modes that are abstract, in use and have no base mode.
	 */
	private List<String> getAbstractMode()
	{
		List<String> result = new ArrayList<String>();
		List<RefMode> allRefModes = ip.getAllRefModes();
		for (RefMode mode : allRefModes)
		{
			if (mode.isAbstract() && mode.isInUse())
			{
				if(mode.getBaseMode().isEmpty()){result.add(mode.getName());}
			}
		}
		return result;
	}

	/**
	 * Names of the in-use reference modes whose base mode equals the argument, in model order;
	 * updateIpParameters and addFirstChannelConversion take the first one for an automatically
	 * added rank.
	 */
	public List<String> getRefModeOfBaseMode(String baseMode)
	{
		List<String> result = new ArrayList<String>();
		List<RefMode> allRefModes = ip.getAllRefModes();
		for (RefMode mode : allRefModes)
		{
			if (mode.getBaseMode().equals(baseMode) && mode.isInUse())
			{
				result.add(mode.getName());
			}
		}
		return result;
	}

	/**
	 * Base mode of the first in-use reference mode whose name equals the mode's internal name, or
	 * an empty string when none matches.
	 */
	public String getBaseModeOfMode(Mode mode)
	{
		String result = "";
		List<RefMode> allRefModes = ip.getAllRefModes();
		for (RefMode refMode : allRefModes)
		{
			if (refMode.getName().equals(mode.getInternalName()) && refMode.isInUse())
			{
				return refMode.getBaseMode();
			}
		}
		return result;
	}

	/**
	 * True when a matching in-use reference mode has a non-empty base mode.
	 */
	public boolean modeHasBaseMode(Mode mode)
	{
		boolean result=false;
		List<RefMode> allRefModes = ip.getAllRefModes();
		for (RefMode refMode : allRefModes)
		{
			if (refMode.getName().equals(mode.getInternalName()) && refMode.isInUse() )
			{
				if(!refMode.getBaseMode().equals("") || !refMode.getBaseMode().isEmpty() )
				{
					return true;
				}
			}
		}
		return result;
	}

	/**
	 * Collects, from the pinout modes in use, the AllChannels values that each pin allows for
	 * Channel, without repeats and in pin order. With bank B selected, only pins whose name
	 * contains IN<digits>b or starts with IN- count. Otherwise those bank-B pins are dropped,
	 * along with LPBAMSPECIFIC and SDADC Config modes.
	 */
	private List<RefParameter.ParamValue> getAvailableChannel()
	{
		List<RefParameter.ParamValue> res = new ArrayList<>();

		List<Mode>   usedPinoutMode = ip.getModesSet();
		String motif="IN.*";
		Parameter channelsBankParam= getParam("ChannelsBank");
		if(channelsBankParam!=null) {
			String bank= channelsBankParam.getCurrentValue();
			if (bank.equals("ADC_CHANNELS_BANK_B")) {
				motif="IN(\\d)*b";
			}
			else {
				motif="IN(\\d)*[^b].*";
			}
		}


		boolean removeChannel15_18=false;
		// On either of these versions, a fully configurable sequencer offers no channel 15 to 18.
		if(ip.getParameter("Sequencer") != null && ip.getParameterDisplayValue(ip.getParameter("Sequencer")).equals("FULLY_CONFIGURABLE") && (ADCVersion.equals("aditf4_v3_0_G0_Cube") || ADCVersion.equals("aditf4_v3_0_Cube"))) { removeChannel15_18=true;} 
		for (Mode availablePinoutMode : usedPinoutMode)
		{
			boolean found = false;
			// The bank-B pattern also matches IN followed directly by b, since the digit group may
			// be empty.
			if(motif.equals("IN(\\d)*b")) {
				Pattern pattern = Pattern.compile(motif);
				Matcher matcher = pattern.matcher(availablePinoutMode.getInternalName());
				boolean bankBPinFound=false;
				while (matcher.find()) {
					bankBPinFound=true;
				}
				if(bankBPinFound || availablePinoutMode.getInternalName().startsWith("IN-")) {found = true;}
				else {found = false;}
			}
			else {
				Pattern pattern = Pattern.compile("IN(\\d)*b");
				Matcher matcher = pattern.matcher(availablePinoutMode.getInternalName());
				boolean bankBPinFound=false;
				while (matcher.find()) {
					bankBPinFound=true;
				}
				if(!bankBPinFound && !availablePinoutMode.getInternalName().startsWith("LPBAMSPECIFIC") && !(ip.getName().equals("SDADC") && availablePinoutMode.getInternalName().startsWith("Config"))) {found = true;}
				else {found = false;}
			}
 
			if (found)
			{
				List<String> possibleChannel= ip.getParameterPossibleValues(availablePinoutMode.getInternalName(), "Channel");
				RefParameter channelRefParam = ip.getRefParameter("AllChannels");

				for (String v: possibleChannel)
				{
					// Only the excluded channel is skipped; the pin's other channels are still read.
					if (removeChannel15_18 && (v.equals("ADC_CHANNEL_15")|| v.equals("ADC_CHANNEL_16")|| v.equals("ADC_CHANNEL_17")|| v.equals("ADC_CHANNEL_18")) ) {continue;}
					// Values are taken from AllChannels so each carries its comment; a pin channel
					// that AllChannels does not list is dropped.
					for (RefParameter.ParamValue paramPossValue : channelRefParam.getPossibleValues()) {
						if (paramPossValue.getValue().equals(v) && !res.contains(paramPossValue))
						{
							res.add(paramPossValue);
						}
					}
				}
			}
		}

		return res;
	}

	/**
	 * Current InjectedChannel values of every non-pinout mode, the rank being edited included;
	 * repeats are kept.
	 */
	public List<String> getConfiguredInjectedChannels() {

		List<String> result=new ArrayList<String>();
		List<Mode> modesUsed = ip.getListOfNonPinoutModes();

		for (Mode m : modesUsed) {
			List<RefParameter> params= ip.getOnlyRefParameters(m);
			for (RefParameter rp:params) 
			{
				if (rp.getName().equalsIgnoreCase("InjectedChannel")) {
					result.add(ip.getParameterDisplayValue(rp, m.getExactId()));
				}
			}
		}
		return result;
	}


	/**
	 * Deletes every injected rank mode when EnableInjectedConversion is DISABLE on an ADC or
	 * SDADC, and returns whether that case applied. It iterates over a copy because deleteMode
	 * removes from the live list.
	 */
	public boolean removeInjectedChannelConversionMode()
	{

		List<Mode> modesUsed = new ArrayList<>();
		modesUsed.addAll(ip.getListOfNonPinoutModes());
		RefParameter EnableInjectedConversionRefParameter = ip.getParameter("EnableInjectedConversion");
		if( 				( ip.getName().equals("ADC")			&& EnableInjectedConversionRefParameter!=null && ip.getParameterDisplayValue(EnableInjectedConversionRefParameter).equals("DISABLE") ) ||
				( ip.getName().equals("SDADC") 	&& EnableInjectedConversionRefParameter!=null &&ip.getParameterDisplayValue(EnableInjectedConversionRefParameter).equals("DISABLE")  ) 	)		
		{
			for (Mode m : modesUsed) {
				if (m.getInternalName().equals("ChannelInjectedConversion"))	
				{
					deleteMode(m);		

				}

			}
			return true;
		}
		return false;


	}

	/**
	 * Deletes every regular rank mode when EnableRegularConversion is DISABLE, then resets the
	 * conversion flag to 0 and the count to 1; returns whether that case applied.
	 */
	public boolean removeRegularChannelConversionMode()
	{

		List<Mode> modesUsed = new ArrayList<>();
		modesUsed.addAll(ip.getListOfNonPinoutModes());
		RefParameter EnableRegularConversionRefParameter = ip.getParameter("EnableRegularConversion");
		if(					( ip.getName().equals("ADC") 	&& EnableRegularConversionRefParameter!=null && ip.getParameterDisplayValue(EnableRegularConversionRefParameter).equals("DISABLE") ) ||
				( ip.getName().equals("SDADC") && EnableRegularConversionRefParameter!=null && ip.getParameterDisplayValue(EnableRegularConversionRefParameter).equals("DISABLE")	) ) 		

		{
			for (Mode m : modesUsed) {
				if (m.getInternalName().equals("ChannelRegularConversion"))	
				{
					deleteMode(m);		
				}

			}
			RefParameter refPFlag = ip.getParameter("NbrOfConversionFlag");
			// Written directly on the IP, so this reset is not copied to other instances and not
			// recorded for the OPAMP handling.
			ip.setParameterValue(refPFlag, "0", null);
			RefParameter refPNRC = ip.getParameter("NbrOfConversion");
			ip.setParameterValue(refPNRC, "1", null);
			return true;
		}
		return false;
	}
	
	
	
	/**
	 * The same deletion, triggered by a NOT_FULLY_CONFIGURABLE sequencer, which must exist. Here
	 * the resets go through setParameterValue, so shared groups are copied.
	 */
	public boolean removeRegularChannelConversionModeForG0() {

		List<Mode> modesUsed = new ArrayList<>();
		modesUsed.addAll(ip.getListOfNonPinoutModes());
		RefParameter SequencerRefParameter=ip.getParameter("Sequencer");
		if((ip.getName().equals("ADC") 	&& ip.getParameterValue(SequencerRefParameter).equals("NOT_FULLY_CONFIGURABLE") ) ) {
			for (Mode m : modesUsed) {
					if (m.getInternalName().equals("ChannelRegularConversion"))	
					{
						deleteMode(m);		
					}
			}
			setParameterValue("NbrOfConversionFlag", "0", null);
			setParameterValue("NbrOfConversion", "1", null);
		
			return true;
		}
		return false;
	}


	/**
	 * Removes every stored value of the mode's parameters, setting each shared RefParameter to the
	 * mode's id first so that only that rank's values go; then drops the mode from the list.
	 */
	public void deleteMode(Mode modeToDelete) 
	{
		List<RefParameter> refParams = ip.getOnlyRefParameters(modeToDelete);
		for (RefParameter refParam:refParams) {
			refParam.setId(modeToDelete.getExactId());
			ip.removeParameterValue(refParam);
		}
		ip.listOfNonPinoutModes.remove(modeToDelete);
	}
	/**
	 * Same as above, by id. getIpMode compares getId, and an id it does not find gives null.
	 */
	public void deleteMode(String id) 
	{
		Mode modeToDelete=getIpMode(id);
		List<RefParameter> refParams = ip.getOnlyRefParameters(modeToDelete);
		for (RefParameter refParam:refParams) {
			refParam.setId(modeToDelete.getExactId());
			ip.removeParameterValue(refParam);
		}
		ip.listOfNonPinoutModes.remove(modeToDelete);
	}

	/**
	 * First mode whose getId equals modeId, or null; isModeUsed compares exact ids instead.
	 */
	public Mode getIpMode(String modeId){ 
		Mode result =null;
		for (Mode m : ip.listOfNonPinoutModes){
			if (m.getId().equals(modeId)) {
				return m;
			}
		}
		return result;
	}

	/**
	 * Returns the first non-null value of the parameter on a partner from getSlaveADCs, or an
	 * empty string, which callers treat as no value.
	 */
	public String getcommonParamCurrentValueMasterSlave(String paramName,String id) {

		String result="";
		List<IP> usedip = getSlaveADCs(ip);
		for (IP ipTmp : usedip)
		{
			if (ipTmp.getName().equals("ADC") && !ipTmp.getInstanceName().equals(ip.getInstanceName())) 
			{
				String commonValue = ipTmp.getParameterDisplayValue(ipTmp.getParameter(paramName),id);
				if(commonValue!=null) 
				{
					return commonValue;
				}
			}
		}
		return result;
	}


	/**
	 * The same lookup over every other in-use instance with the same IP name.
	 */
	public String getcommonParamCurrentValueAllInstances(String paramName,String id) 
	{
		String result="";
		List<IP> usedip = getAllADCs(ip);
		for (IP ipTmp : usedip)
		{
			if (ipTmp.getName().contains(ipTmp.getName()) && !ipTmp.getInstanceName().equals(ip.getInstanceName())) 
			{
				String commonValue = ipTmp.getParameterDisplayValue(ipTmp.getParameter(paramName),id);
				if(commonValue!=null) 
				{
					return commonValue;
				}
			}
		}
		return result;
	}

	/**
	 * Listed parameters in either shared group, in list order.
	 */
	private List<Parameter> getCommonParameters(){
		List<Parameter> result = new ArrayList<>();
		for(Parameter param:ipParameters) {
			if(param.getGroup().equals("ADCs_Common_Settings") || param.getGroup().equals("ADCsgroup")) {
				result.add(param);
			}
		}
		return result;
	}


	/**
	 * Looks the parameter up with the mode id and does nothing if it is absent. Visible parameters
	 * are written without the default check, invisible ones with it. Dependent values follow:
	 * InjectedChannel is copied to Rank<n>_Channel, and Rank sets RankArg for some versions. On a
	 * successful write, ADCs_Common_Settings values go to partner ADCs and ADCsgroup values go to
	 * all same-name instances.
	 */
	public void setParameterValue(String parameter, String value, String id)
	{

		RefParameter refp = ip.getParameter(parameter, id);
		if(refp!=null) {
			MxSystem.getMxSystem().refreshing(true);
			boolean status;
			if (refp.isVisible()) {
				// The last visible write is recorded for the OPAMP sampling-time carry-over in the
				// next refresh.
				if(manageSamplingTimeOPAMP) {
					previousParamValue=new HashMap<>();
					previousParamValue.put( "OldValue" , ip.getParameterValue(parameter, id));
					previousParamValue.put( "NewValue" , value);
					previousParamValue.put( "ParamName" , parameter);
					previousParamValue.put( "ModeID" , id);
				}
				status = ip.setParameterDisplayValueNoCheckOnDefault(parameter, id, value);
			} else {
				status = ip.setParameterDisplayValue(parameter, id, value);
			}

			if (parameter.equalsIgnoreCase("InjectedChannel"))
			{
				// For example, InjectedRank 2 targets Rank2_Channel, which is written only if the
				// IP defines it.
				String index = ip.getParameterValue("InjectedRank", id);
				String paramName = "Rank" + index+"_Channel";
				RefParameter rankxChannel = ip.getParameter(paramName, null);
				if (rankxChannel != null) {
					ip.setParameterDisplayValueNoCheckOnDefault(paramName, null, value);
				}
			}


			// For example, Rank 3 sets RankArg to ADC4_REGULAR_RANK_3 when the mode has a RankArg.
			if((ip.getVersion().equals("aditf4_v4_U5_Cube")||ip.getVersion().equals("aditf4_v3_U0_Cube")) && parameter.equalsIgnoreCase("Rank"))
			{
				String index = ip.getParameterValue("Rank", id);
				String paramName = "RankArg";
				String rankValue="ADC4_REGULAR_RANK_" + index;
				RefParameter rankParam = ip.getParameter(paramName , id);
				if (rankParam != null) {
					ip.setParameterDisplayValueNoCheckOnDefault(paramName, id, rankValue);
				}
			}
			
			if((ip.getVersion().equals("aditf5_v1_0_WB0x_Cube") || ip.getVersion().equals("aditf5_v1_0_WL33_Cube")) && parameter.equalsIgnoreCase("Rank"))
			{
				String index = ip.getParameterValue("Rank", id);
				String paramName = "RankArg";
				String rankValue="ADC_RANK_" + index;
				RefParameter rankParam = ip.getParameter(paramName , id);
				if (rankParam != null) {
					ip.setParameterDisplayValueNoCheckOnDefault(paramName, id, rankValue);
				}
			}
			
			// aditf4_v3_U0_Cube also matched the first RankArg block; this later write wins,
			// giving ADC_REGULAR_RANK_n.
			if((ip.getVersion().equals("aditf4_v3_U0_Cube")) && parameter.equalsIgnoreCase("Rank"))
			{
				String index = ip.getParameterValue("Rank", id);
				String paramName = "RankArg";
				String rankValue="ADC_REGULAR_RANK_" + index;
				RefParameter rankParam = ip.getParameter(paramName , id);
				if (rankParam != null) {
					ip.setParameterDisplayValueNoCheckOnDefault(paramName, id, rankValue);
				}
			}

			String paramGroup = refp.getGroup();
			// Partners are written through their IP directly rather than through this method, so
			// copying does not repeat from instance to instance.
			if( status ) {
				if(paramGroup.equals("ADCs_Common_Settings")) {
					List<IP> otherADC = getSlaveADCs(ip);
					for (IP adcx:otherADC)  {
						adcx.setParameterDisplayValue(parameter, id, value);
					}
				}
				else if(paramGroup.equals("ADCsgroup")){
					List<IP> otherADC = getAllADCs(ip);
					for (IP adcx:otherADC)  {
						adcx.setParameterDisplayValue(parameter, id, value);
					}
				}
			}

			MxSystem.getMxSystem().refreshing(false);
		}
	}



	/**
	 * For the listed versions, partners are fixed pairs: ADC1 with ADC2, and ADC3, ADC4 and ADC5
	 * with each other. For other versions, every other in-use IP named ADC is a partner. The
	 * version tested is that of the given ip, not of each candidate.
	 */
	private List<IP> getSlaveADCs(IP ip)
	{
		List<IP> usedip = MxSystem.getMxMcu().getInUseIPs();
		List<IP> otherADC =new ArrayList<>();
		for (IP ipTmp : usedip)
		{
			if (ip.getVersion().equals("aditf5_v1_1_Cube") || ip.getVersion().equals("aditf5_v3_0_H5_Cube") || ip.getVersion().equals("aditf512_v3_0_H5_Cube") ||  ip.getVersion().equals("aditf5_v2_0_Cube") || ip.getVersion().equals("aditf5_v3_0_Cube")|| ip.getVersion().equals("STM32MP_aditf5_v3_2") || ip.getVersion().equals("ADC-aditf5_v3_3_MP2_Cube") || ip.getVersion().equals("G4_aditf5_90_v1_0_Cube") || ip.getVersion().equals("aditf6_v3_3_N6_Cube"))
			{
				if( (ipTmp.getInstanceName().equals("ADC2") && ip.getInstanceName().equals("ADC1")) || (ipTmp.getInstanceName().equals("ADC1") && ip.getInstanceName().equals("ADC2")) ||
						(ipTmp.getInstanceName().equals("ADC3") && ip.getInstanceName().equals("ADC4")) || (ipTmp.getInstanceName().equals("ADC4") && ip.getInstanceName().equals("ADC3")) ||
						(ipTmp.getInstanceName().equals("ADC5") && ip.getInstanceName().equals("ADC3")) || (ipTmp.getInstanceName().equals("ADC3") && ip.getInstanceName().equals("ADC5")) ||
						(ipTmp.getInstanceName().equals("ADC4") && ip.getInstanceName().equals("ADC5")) || (ipTmp.getInstanceName().equals("ADC5") && ip.getInstanceName().equals("ADC4"))
						)

				{
					otherADC.add(ipTmp);
				}

			}else
			{
				if (ipTmp.getName().equals("ADC") && !ipTmp.getInstanceName().equals(ip.getInstanceName())) 
				{
					otherADC.add(ipTmp);
				}
			}
		}
		return otherADC;
	}

	/**
	 * Every other in-use instance with the same IP name as the given one.
	 */
	private List<IP> getAllADCs(IP ip)
	{
		List<IP> usedip = MxSystem.getMxMcu().getInUseIPs();
		List<IP> otherADC =new ArrayList<>();
		for (IP ipTmp : usedip)
		{
			if (ipTmp.getName().equals(ip.getName()) && !ipTmp.getInstanceName().equals(ip.getInstanceName())) 
			{
				otherADC.add(ipTmp);
			}
		}
		return otherADC;
	}

	/**
	 * Matches on exact id, so a mode is found only by its full number#name id.
	 */
	public boolean isModeUsed(String modeId)
	{
		for (Mode m: ip.listOfNonPinoutModes) {
			if (modeId.equals(m.getExactId()))
			{
				return true;
			}
		}
		return false;
	}


	/**
	 * Returns the first listed parameter with the name and, when modeId is given, that id. With a
	 * null modeId, the first parameter of that name in any mode is returned.
	 */
	private Parameter getADCParameter(String name,String modeId)
	{ 
		Parameter result=null;
		if (ipParameters!=null)
		{
			for(Parameter p :ipParameters)
			{
				if (modeId!=null)
				{
					if (p.getName().equals(name) && p.getId().equals(modeId) ) 
					{
						return p;
					}
				}
				else
				{
					if (p.getName().equals(name) )
					{
						return p;
					}
				}

			}
		}
		return result;

	}

	/**
	 * Builds a new Parameter from the RefParameter with all possible values copied; it is not
	 * added to ipParameters. paramName must exist, since its RefParameter is used without a null
	 * check.
	 */
	public Parameter getParam(String paramName, String id, String group)
	{
		RefParameter refParam = ip.getParameter( paramName);
		Parameter param = new Parameter(refParam);
		String paramType = refParam.getType();
		param.setDependencies(refParam.getRefDependencies());
		param.setType(paramType);
		param.setVisible(refParam.isVisible());
		if (paramType.equalsIgnoreCase("integer") || paramType.equalsIgnoreCase("double") )
		{
			param.setMin(refParam.getDisplayMin());
			param.setMax(refParam.getDisplayMax());
		} 
		else if (paramType.equalsIgnoreCase("array"))
		{
			param.setArraySize(refParam.getArraySize());
			param.setArrayTypeElement(refParam.getArrayTypeElement());
		}

		param.setGroup(group);
		param.setId(id);
		for (RefParameter.ParamValue possibleValue : refParam.getPossibleValues())
		{
			param.addValue(possibleValue.getValue(), possibleValue.getComment());
		}

		return param;
	}

	public void addNewAddedParameter(Parameter param) {
		newAddedParameter.add(param);
	}

	public void clearNewAddedParameter() {
		newAddedParameter.clear();
	}

	public List<Parameter> getNewAddedParameter(){
		return newAddedParameter;
	}

	/**
	 * Matches on unique id, not on object identity, so a clone of an added parameter also counts.
	 */
	public boolean isNewParamAdded(Parameter param) {
		boolean result = false;
		for(Parameter p:newAddedParameter) {
			if( p.getUniqueId().equals(param.getUniqueId()) ) {
				return true;
			}
		}
		return result ;
	}

	/**
	 * Appends a new mode whose id is a fresh id, '#', and the reference mode name. Its rank
	 * parameter takes the given rank as value, minimum and maximum; for example, rank 1 gives
	 * 1..1. Every other visible parameter becomes a sub-parameter of the rank and is written. Only
	 * the first Rank or InjectedRank is handled, so a mode without one gets no parameters written.
	 */
	public void addIPMode(String refModeName, String mode, Integer rank) {
		String newId=ip.generateNewModeId()+"#"+refModeName;
		Mode modeToAdd=new Mode(ip,refModeName,newId);
		ip.listOfNonPinoutModes.add(modeToAdd);	


		List<RefParameter> params= ip.getOnlyRefParameters(modeToAdd);
		//Rank or InjectedRank must be defined first
		for (RefParameter refParam : params)
		{
			if (refParam.getName().equals("Rank") || refParam.getName().equals("InjectedRank"))
			{
				Parameter paramTmp =new Parameter(refParam);
				paramTmp.setGroup(mode);
				paramTmp.setId(modeToAdd.getExactId());
				String paramType = refParam.getType();
				paramTmp.setType(paramType);			
				paramTmp.setCurrentValue(rank.toString());
				if (paramType.equalsIgnoreCase("integer") )
				{
					paramTmp.setMin(rank);
					paramTmp.setMax(rank);
				} 

				for (RefParameter.ParamValue possibleValue : refParam.getPossibleValues()) {		
					paramTmp.addValue(possibleValue.getValue(), possibleValue.getComment());
				}

				// The rank is written before its siblings and once more after them.
				setParameterValue(paramTmp.getName(), paramTmp.getCurrentValue(), paramTmp.getId());
				addNewAddedParameter(paramTmp);
				for (RefParameter refParam1 : params)
				{
					if (refParam1 != null && refParam1.isVisible()) {
						if (!refParam1.getName().equals("Rank") && !refParam1.getName().equals("InjectedRank"))
						{
							Parameter paramTmp1 =new Parameter(refParam1);
							paramTmp1.setGroup(mode);
							paramTmp1.setId(modeToAdd.getExactId());
							String paramType1=refParam1.getType();
							paramTmp1.setType(paramType1);

							paramTmp1.setParentParameter(true);

							if (paramType1.equalsIgnoreCase("integer") )
							{
								paramTmp1.setMin((int)refParam1.getMin());
								paramTmp1.setMax((int)refParam1.getMax());
							}
							if( refParam1.getName().equalsIgnoreCase("Channel") ||
									refParam1.getName().equalsIgnoreCase("InjectedChannel") )
							{
								List<RefParameter.ParamValue> channelValues = getAvailableChannel();
								// Unlike the refresh, an SDADC injected channel here excludes
								// every configured channel, since the new rank has no value yet.
								if(ip.getName().equals("SDADC") && refParam1.getName().equalsIgnoreCase("InjectedChannel"))
								{
									List<String>configuredInjectedChannels=getConfiguredInjectedChannels();

									List<RefParameter.ParamValue> PossiblechannelValues = new ArrayList<>();
									for(RefParameter.ParamValue channelParameterValue:channelValues)
									{
										if(!configuredInjectedChannels.contains(channelParameterValue.getValue())) { PossiblechannelValues.add(channelParameterValue);}
									}
									channelValues=	PossiblechannelValues;

								}
								// With no channel available, the placeholder channel is offered
								// and selected.
								if (!channelValues.isEmpty())
								{paramTmp1.cleanPossibleValue();
								paramTmp1.setId(modeToAdd.getExactId());
								for (RefParameter.ParamValue v:channelValues) {
									paramTmp1.addValue(v.getValue(), v.getComment());
								}
								paramTmp1.setDefaultValue(paramTmp1.getParamValues().get(0).getValue());
								paramTmp1.setCurrentValue(paramTmp1.getParamValues().get(0).getValue());
								}
								else
								{
									paramTmp1.cleanPossibleValue();
									paramTmp1.setId(modeToAdd.getExactId());
									paramTmp1.addValue("channel", "channel");
									paramTmp1.setDefaultValue("channel");
									paramTmp1.setCurrentValue("channel");
								}
							}
							else
							{
								for (RefParameter.ParamValue possibleValue : refParam1.getPossibleValues()) 
								{
									paramTmp1.addValue(possibleValue.getValue(), possibleValue.getComment());
								}
							}
							if(paramTmp!=null) {
								addNewAddedParameter(paramTmp1);
								paramTmp.addSubParameter(paramTmp1);
								setParameterValue(paramTmp1.getName(), paramTmp1.getCurrentValue(), paramTmp1.getId());
							}
						}

					}
				}
				setParameterValue(paramTmp.getName(), paramTmp.getCurrentValue(), paramTmp.getId());
				break;
			}
		}

	}
	/**
	 * Adds a rank-1 regular mode when none exists and NbrOfConversionFlag shows 0. Unlike the
	 * refresh, the added parameters stay in newAddedParameter.
	 */
	public void addFirstChannelConversion() {
		boolean addRankMode=false;
		for (Mode m : ip.getListOfNonPinoutModes())
		{
			if (m.getId().endsWith("ChannelRegularConversion"))
			{
				addRankMode=true;
				break;
			}
		}
		RefParameter nbrConversionRefParam=ip.getParameter("NbrOfConversionFlag");	
		if (ip.getParameterDisplayValue(nbrConversionRefParam,null).equals("0") && addRankMode==false)
		{
			List<String> subModes= getRefModeOfBaseMode("ADC_Regular_ConversionMode");
			addIPMode(subModes.get(0),"ADC_Regular_ConversionMode",1);
			setParameterValue("NbrOfConversionFlag", "1", null);
		}
	}

	public RefParameter getLowThreashold() {
		return lowThreashold;
	}

	public void setLowThreashold(RefParameter lowThreashold) {
		this.lowThreashold = lowThreashold;
	}

	public RefParameter getHigThreashold() {
		return higThreashold;
	}

	public void setHigThreashold(RefParameter higThreashold) {
		this.higThreashold = higThreashold;
	}

	public boolean isAllAWDused() {
		return false;
	}

	
	/**
	 * Returns the message only for an SDADC whose OneConversionConfigurationSelected condition is
	 * false; null means nothing to report.
	 */
	public String checkModes()
	{
		if(ip.parser.checkCondition("OneConversionConfigurationSelected")==false && ip.getName().equals("SDADC") )
		{
			return "Please select one conversion configuration" ;
		}
		return null;			
	}

	/**
	 * Finds the required variable RefParameter with the same name and id and returns the comment
	 * of its possible value equal to valuename. It falls back to valuename itself, and returns an
	 * empty string for null. refParam's id must be set, as the refresh does before calling.
	 */
	public String getComment(RefParameter refParam, String valuename) {
		if(valuename==null) return "";
		for (RefParameter refparam : ip.getAllRequiredRefParametersVariable())
		{			
			if ((refparam.getName().compareTo(refParam.getName()) == 0) &&
					( refParam.getId().equals(refparam.getId()) ))
			{
				for (RefParameter.ParamValue possiblevalue : refparam.getPossibleValues()) 
				{
					String val = possiblevalue.getValue();
					if(val!=null)
					{
						if (val.compareTo(valuename) == 0)
						{
							return possiblevalue.getComment();
						} 	
					}
				}
			}
		}

		return valuename;
	}

	/**
	 * True when the text of MasterList's default value contains this instance name; the test is a
	 * substring match.
	 */
	public boolean isMaster() {
		RefParameter masterlist= ip.getParameter("MasterList");
		if(masterlist!=null) {
			return masterlist.getDefaultValue().contains(ip.getInstanceName());
		}
		return false;
	}
	
	/**
	 * Writes each snapshotted parameter's reset value and then rebuilds the list. A shared-group
	 * value is also written to the other instances when this one is master, or for ClockPrescaler
	 * on any instance. It reads the snapshot, so cloneParameters must have run.
	 */
	public void restoreDefaultValuesParameters() 
	{
		for (Parameter param:ipLastParametersValues)
		{
			final String paramGroup = param.getRefParameter().getGroup();
			final boolean isClockPrescaler = param.getRefParameter().getName().equals("ClockPrescaler");
			if (paramGroup.equals("ADCs_Common_Settings")  && (isMaster() || isClockPrescaler))
			{
				List<IP> usedip = getSlaveADCs(this.ip);
				// Inside these loops ip names the other instance and hides the field; this.ip
				// below is the managed instance.
				for (IP ip : usedip) {
					ip.setParameterDisplayValue(param.getName(), param.getId(), param.getResetValue());
				}
			} else if (paramGroup.equals("ADCsgroup") && (isMaster() || isClockPrescaler) ) {
				List<IP> usedip = getAllADCs(this.ip);
				for (IP ip : usedip) {
					ip.setParameterDisplayValue(param.getName(), param.getId(), param.getResetValue());
				}
			}
			this.ip.setParameterDisplayValue(param.getName(), param.getId(), param.getResetValue());
		}
		updateIpParameters();
	}
	
	
	/**
	 * Joins the available channels into one '|'-separated string without repeats, for example A|B,
	 * and stores it without firing an event; the result is an empty string when no channel is
	 * available.
	 */
	public void setSelectedChannel() {
		RefParameter selectedChannels = ip.getParameter("SelectedChannel",null);
		if(selectedChannels != null) {
			String currentvalue = "";
			String value = "";
			List<RefParameter.ParamValue> valuesList = getAvailableChannel();
			if(valuesList != null && !valuesList.isEmpty()) {
				for(RefParameter.ParamValue val : valuesList) {
					currentvalue = val.getValue();
					// Whole '|'-separated entries are compared, so "ADC_CHANNEL_1" is still added
					// once "ADC_CHANNEL_10" is present.
					if(currentvalue != null && !("|"+value+"|").contains("|"+currentvalue+"|")) {
						if(!value.isEmpty()) {
							value+="|"+currentvalue;
						} else {
							value=currentvalue;
						}
					}
				} 
			}
			ip.setParameterValueNoFire(selectedChannels.getName(), value);
		}
	}
	
	/**
	 * For each channel rank mode, copies its channel into WDG2ChannelR<rank> or WDG3ChannelR<rank>
	 * when MonitoredBy selects watchdog 2 or 3, and removes the other one. Injected ranks use the
	 * InjWDG names and add an _INJ suffix. For example, regular rank 2 monitored by
	 * ADC_ANALOGWATCHDOG_3 sets WDG3ChannelR2 and removes WDG2ChannelR2. A rank without a
	 * monitoring parameter is left alone.
	 */
	public void setWDG23SelectedChannel(List<Mode> modes) {		

		for (Mode mode : modes)
		{
			if (mode.getName().matches("Channel.*"))
			{
				String value="";
				String id=mode.getExactId();
				String index="";
				List<RefParameter> params= ip.getRefParameters(mode.getName(),mode.getExactId());
				for (RefParameter refParam : params)
				{
					switch (refParam.getName()){
					case "InjectedChannel":
						index= ip.getParameterValue("InjectedRank", id);
							String injWdg2Name="InjWDG2ChannelR"+ index;
							String injWdg3Name="InjWDG3ChannelR"+ index;
							value=ip.getParameterValue("InjectedChannel", id);
							RefParameter monitored = ip.getParameter("InjMonitoredBy",id);
							if(monitored != null) {
								String monitoredValue = ip.getParameterValue(monitored, id);
								if(monitored!= null && monitoredValue != null && monitoredValue.equals("ADC_ANALOGWATCHDOG_2")) {
									ip.setParameterValueNoFire(injWdg2Name, value+"_INJ");
								} else {
									ip.removeParameterValue(ip.getParameter(injWdg2Name,null));
								}
								if(monitored!= null && monitoredValue != null && monitoredValue.equals("ADC_ANALOGWATCHDOG_3")) {
									ip.setParameterValueNoFire(injWdg3Name, value+"_INJ");
								} else {
									ip.removeParameterValue(ip.getParameter(injWdg3Name,null));
								}									
							}
							break;
					case "Channel":
						index= ip.getParameterValue("Rank", id);
						String Wdg2Name="WDG2ChannelR"+index;
						String Wdg3Name="WDG3ChannelR"+index;
						value=ip.getParameterValue("Channel", id);
						RefParameter regMonitored = ip.getParameter("MonitoredBy",id);
						if(regMonitored != null) 
						{
							// The shared RefParameter is set to this rank's id before its value is
							// read.
							regMonitored.setId(id);
							String regMonitoredValue = ip.getParameterValue(regMonitored,id);
							if(regMonitoredValue != null && regMonitoredValue.equals("ADC_ANALOGWATCHDOG_2")) {
								ip.setParameterValueNoFire(Wdg2Name, value);
							} else {
								ip.removeParameterValue(ip.getParameter(Wdg2Name,null));
							}
							if(regMonitoredValue != null && regMonitoredValue.equals("ADC_ANALOGWATCHDOG_3")) {
								ip.setParameterValueNoFire(Wdg3Name, value);
							} else {
								ip.removeParameterValue(ip.getParameter(Wdg3Name,null));
							}
						}
						break;
					default:
						break;
					}
						
				}	
			}	
		}
	}
		
	/**
	 * Runs only when the VREF, VBAT and TS references all exist. It clears the internal-channel
	 * parameters, then sets each one from any rank that selects that internal channel.
	 * CommonPathInternal is built last as a '|'-joined list in VREF, TS, VBAT, VDDCORE order, or
	 * ADC_INTERNAL_NONE when none is set.
	 */
	public void setInternalSelectedChannel (List<Mode> modes) {
		RefParameter refParamChannelVREF = ip.getRefParameterWithoutDependencyCheck("ChannelVREF", "ADC_Settings");
		RefParameter refParamChannelVBAT = ip.getRefParameterWithoutDependencyCheck("ChannelVBAT", "ADC_Settings");
		RefParameter refParamChannelTS	 = ip.getRefParameterWithoutDependencyCheck("ChannelTS", "ADC_Settings");
		RefParameter refParamChannelVDDCORE	 = ip.getRefParameterWithoutDependencyCheck("ChannelVDDCORE", "ADC_Settings");
		RefParameter refParamChannelCommPathInternal = ip.getRefParameterWithoutDependencyCheck("CommonPathInternal", "ADC_Settings");
		
		if(refParamChannelVREF != null && refParamChannelTS != null && refParamChannelVBAT != null ) {
			ip.removeParameterValue(refParamChannelVBAT);
			ip.removeParameterValue(refParamChannelVREF);
			ip.removeParameterValue(refParamChannelTS);
			if(refParamChannelVDDCORE != null)ip.removeParameterValue(refParamChannelVDDCORE);
			if(refParamChannelCommPathInternal != null )ip.removeParameterValue(refParamChannelCommPathInternal);
		
			for (Mode mode : modes)
			{
				if (mode.getName().matches("Channel.*")) 
				{
					String value="";
					String id=mode.getExactId();
					List<RefParameter> params= ip.getRefParameters(mode.getName(),mode.getExactId());
					for (RefParameter refParam : params)
					{
						switch (refParam.getName()){
						case "InjectedChannel":
							value=ip.getParameterValue("InjectedChannel", id);
							// A switch on a String throws NullPointerException when the channel
							// value is null.
							switch (value) {
							case "ADC_CHANNEL_VREFINT":
								ip.setParameterValue(refParamChannelVREF, value, refParamChannelVREF.getId());
								break;
							case "ADC_CHANNEL_VBAT":
								ip.setParameterValue(refParamChannelVBAT, value, refParamChannelVBAT.getId());
								break;
							case "ADC_CHANNEL_TEMPSENSOR":
								ip.setParameterValue(refParamChannelTS, value, refParamChannelTS.getId());
								break;
							case "ADC_CHANNEL_VCORE":
								ip.setParameterValue(refParamChannelVDDCORE, value, refParamChannelVDDCORE.getId());
								break;
							default:
								break;
							}
							break;
						case "Channel":
							value=ip.getParameterValue("Channel", id);
							switch (value) {
							case "ADC_CHANNEL_VREFINT":
								ip.setParameterValueNoFire(refParamChannelVREF.getName(), value);
								break;
							case "ADC_CHANNEL_VBAT":
								ip.setParameterValueNoFire(refParamChannelVBAT.getName(), value);
								break;
							case "ADC_CHANNEL_TEMPSENSOR":
								ip.setParameterValueNoFire(refParamChannelTS.getName(), value);
								break;
							case "ADC_CHANNEL_VCORE":
								ip.setParameterValueNoFire(refParamChannelVDDCORE.getName(), value);
								break;
							default:
								break;
							}
							break;
						default:
							break;
						}		
							
					}	
				}
			}
			
	
			if(refParamChannelCommPathInternal != null) {
				StringBuilder commonPathInternalStg = new StringBuilder();
				// Each call receives the text built so far, so only the first non-empty value has
				// no leading '|'. For example, with VREF and VBAT set and TS empty, the result is
				// ADC_CHANNEL_VREFINT|ADC_CHANNEL_VBAT.
				commonPathInternalStg.append(addInternalChannelPath(commonPathInternalStg.toString(),ip.getParameterValue(refParamChannelVREF)));
				commonPathInternalStg.append(addInternalChannelPath(commonPathInternalStg.toString(),ip.getParameterValue(refParamChannelTS)));
				commonPathInternalStg.append(addInternalChannelPath(commonPathInternalStg.toString(),ip.getParameterValue(refParamChannelVBAT)));
				commonPathInternalStg.append(addInternalChannelPath(commonPathInternalStg.toString(),ip.getParameterValue(refParamChannelVDDCORE)));
				if("".equals(commonPathInternalStg.toString())) commonPathInternalStg.append("ADC_INTERNAL_NONE");
				ip.setParameterValueNoFire(refParamChannelCommPathInternal.getName(), commonPathInternalStg.toString());
			}
		}
	}

	/**
	 * Returns the value with a leading '|' when text precedes it, or an empty string when the
	 * value is empty.
	 */
	private String addInternalChannelPath (String commonPathInternalStg, String parameterValue) {
		String res="";
		if(!"".equals(parameterValue)) {
			if(!"".equals(commonPathInternalStg)) {
				res="|"+ parameterValue;
			} else {
				res=parameterValue; 
			}							 		 
		}
		return res;
	}
	
	/**
	 * True when the name contains OPAMP, or when a parameter whose key has no '#' but contains
	 * OPAMP currently holds this channel name. Null or empty gives false.
	 */
	private boolean isOPAMPChannel(String channelName) {
		if(channelName!=null && !channelName.isEmpty()) {
			if(channelName.contains("OPAMP")) {
				return true;
			}
			for(Map.Entry<String, String> entry:ip.getCurrentParameterValues().entrySet()) {
				if(entry.getValue().equals(channelName) && !entry.getKey().contains("#") && entry.getKey().contains("OPAMP")) {
					return true;
				}
			}
		}
		else {
			return false;
		}
		return false;
	}
	
	/**
	 * Computes the effective ADC clock: the asynchronous clock for ASYNC prescaler values,
	 * otherwise the synchronous one, divided by the trailing number. It keeps
	 * SEM_ADC_LOW_FREQ_2_8MHZ set at or below 2.8 MHz and SEM_ADC_LOW_FREQ_3_5MHZ set at or below
	 * 3.5 MHz. For example, 12 MHz with DIV4 gives 3 MHz, so only the 3.5 MHz semaphore is set.
	 * These semaphores are added without an owner, unlike those of the other checks.
	 */
	private void checkLowFrequencyMode() {

		if (rccService != null) {
			RefParameter clockPrescalerParam = ip.getParameter("ClockPrescaler");
			String clockPrescalerValue = ip.getParameterDisplayValue(clockPrescalerParam);
			double clockFreqUsed;
			if(clockPrescalerValue.contains("ADC_CLOCK_ASYNC")) {
				clockFreqUsed=rccService.getAdcFrequency("asynch", ip.getInstanceName());
			}
			else {
				clockFreqUsed=rccService.getAdcFrequency("synch", ip.getInstanceName());
			}
			int div=extractIntegerFromEndString(clockPrescalerValue);
			double adcClockFhz=clockFreqUsed;
			if (div > 0) {
				adcClockFhz=clockFreqUsed/div;
			}
			if(adcClockFhz<=2.8E6) {
				if (!ip.parser.checkCondition("SEM_ADC_LOW_FREQ_2_8MHZ")) {
					ip.parser.addSemaphore("SEM_ADC_LOW_FREQ_2_8MHZ", new SemaphoreTrue("SEM_ADC_LOW_FREQ_2_8MHZ"));
				}
			}
			else {
				if (ip.parser.checkCondition("SEM_ADC_LOW_FREQ_2_8MHZ")) {
					ip.parser.removeSemaphore("SEM_ADC_LOW_FREQ_2_8MHZ");
				}
			}
			if(adcClockFhz<=3.5E6) {
				if (!ip.parser.checkCondition("SEM_ADC_LOW_FREQ_3_5MHZ")) {
					ip.parser.addSemaphore("SEM_ADC_LOW_FREQ_3_5MHZ", new SemaphoreTrue("SEM_ADC_LOW_FREQ_3_5MHZ"));
				}
			}
			else {
				if (ip.parser.checkCondition("SEM_ADC_LOW_FREQ_3_5MHZ")) {
					ip.parser.removeSemaphore("SEM_ADC_LOW_FREQ_3_5MHZ");
				}
			}
		}
	}
}
