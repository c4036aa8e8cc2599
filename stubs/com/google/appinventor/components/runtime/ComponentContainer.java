// Stand-in for the App Inventor runtime, the host that loads this extension: only what TelraRel uses.
package com.google.appinventor.components.runtime;

import android.app.Activity;

public interface ComponentContainer {
	Activity $context();

	Form $form();
}
