// Stand-in for the host that loads the plug-in: the property sheet's number editor, empty here.
package com.st.microxplorer.plugins.ipmanager.generictreatment.gui.cellprocessing;

import java.beans.PropertyEditorSupport;

public class NumberEditor extends PropertyEditorSupport {
}
