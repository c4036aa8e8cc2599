/*
 * Records every event TelraRel raises, in order, as its name and argument list, such as
 * "OnBufferingUpdate [25]", so tests can assert on the whole sequence.
 */
package com.TelraRel.example;

import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** An app's screen: its event handlers print each event with its arguments and keep it. */
public class Screen extends Form {
	public final List<String> events = new ArrayList<>();

	@Override
	public void dispatchEvent(Component component, String eventName, Object... args) {
		String event = eventName + " " + Arrays.toString(args);
		events.add(event);
		System.out.println("event " + event);
	}
}
