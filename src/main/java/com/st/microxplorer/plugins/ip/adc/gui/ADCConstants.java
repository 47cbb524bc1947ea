package com.st.microxplorer.plugins.ip.adc.gui;

/**
 * Constants of the ADC plug-in; the model reads none of them yet.
 */
public interface ADCConstants {
}
