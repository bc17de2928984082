// Stand-in for Nokia's com.nokia.mid.ui.DeviceControl (Nokia UI API, not served by any registry).
// The lights and the vibra are the phone's own devices: this plain stand-in does nothing with them.
package com.nokia.mid.ui;

public class DeviceControl {
	public static void setLights(int num, int level) {
	}

	/**
	 * The body is empty here, unlike Nokia's DeviceControl, whose startVibra runs the phone's
	 * vibra.
	 */
	public static void startVibra(int freq, long duration) {
	}
}
