// Stand-in for the App Inventor runtime, the host that loads this extension: only what TelraRel uses.
package com.google.appinventor.components.annotations;

public @interface DesignerComponent {
	int version();
	String description();
	com.google.appinventor.components.common.ComponentCategory category();
	boolean nonVisible();
	String iconName();
}
