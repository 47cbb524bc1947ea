// Stand-in for the host that loads the plug-in: the GUI change listener type, empty here.
package com.st.microxplorer.util;

public interface GuiChangeEvents {
}
