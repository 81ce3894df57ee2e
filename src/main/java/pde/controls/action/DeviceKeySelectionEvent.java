/*
 * Event that carries its source and, optionally, the event that caused it, so a listener can trace
 * a device key selection back to its trigger.
 */
package pde.controls.action;

import java.util.EventObject;

public class DeviceKeySelectionEvent extends EventObject {

	private static final long serialVersionUID = -6750422735266791598L;

	/**
	 * Stays null when the one-argument constructor is used.
	 */
	private EventObject causeEvent;
	
	public DeviceKeySelectionEvent(Object source) {
		super(source);
	}
	
	public DeviceKeySelectionEvent(Object source, EventObject parent) {
		this(source);
		this.causeEvent = parent;
	}
	
	public EventObject getCauseEvent() {
		return this.causeEvent;
	}
}
