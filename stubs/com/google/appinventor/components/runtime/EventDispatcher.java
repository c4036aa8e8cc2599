// Stand-in for the App Inventor runtime, the host that loads this extension: only what TelraRel uses.
package com.google.appinventor.components.runtime;

/**
 * Unlike App Inventor's, this dispatchEvent returns void.
 */
public final class EventDispatcher {
	private EventDispatcher() {
	}

	/** Hands the event to the screen that the component was created on. */
	public static void dispatchEvent(Component component, String eventName, Object... args) {
		((AndroidNonvisibleComponent) component).form.dispatchEvent(component, eventName, args);
	}
}
