// Stand-in for Nokia's com.nokia.mid.sound.Sound (Nokia UI API, not served by any registry).
// The speaker is the phone's own device: this plain stand-in plays nothing and only keeps its state.
package com.nokia.mid.sound;

public class Sound {
	public static final int FORMAT_TONE = 1;
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	private int state = SOUND_STOPPED;

	public Sound(byte[] data, int type) {
	}

	public int getState() {
		return state;
	}

	public void play(int loops) {
		state = SOUND_PLAYING;
	}

	public void stop() {
		state = SOUND_STOPPED;
	}
}
