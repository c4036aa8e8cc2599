// Stand-in for the App Inventor runtime, the host that loads this extension: only what TelraRel uses.
package com.google.appinventor.components.runtime;

public abstract class AndroidNonvisibleComponent implements Component {
	protected final Form form;

	protected AndroidNonvisibleComponent(Form form) {
		this.form = form;
	}
}
