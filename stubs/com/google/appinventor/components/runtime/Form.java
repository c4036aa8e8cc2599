// Stand-in for the App Inventor runtime, the host that loads this extension: only what TelraRel uses.
package com.google.appinventor.components.runtime;

import android.app.Activity;

/** The app's screen: an Activity that holds its components and receives their events. */
public class Form extends Activity implements ComponentContainer {
	@Override
	public Activity $context() {
		return this;
	}

	@Override
	public Form $form() {
		return this;
	}

	/** The app's event handlers: an app's screen overrides this. */
	public void dispatchEvent(Component component, String eventName, Object... args) {
	}
}
