package com.nokia.mid.sound;

/**
 * Stand-in for the phone's tone sound API, so that GameCanvas builds. It holds only the members
 * GameCanvas calls and keeps what it is given, but it plays nothing.
 */
public class Sound {
	private byte[] data;

	private int type;

	private int gain = 255;

	private boolean playing;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		stop();
		this.data = data;
		this.type = type;
	}

	public void setGain(int gain) {
		this.gain = gain;
	}

	// Nothing is heard; the sound only counts as playing until stop.
	public void play(int loop) {
		playing = true;
	}

	public void stop() {
		playing = false;
	}
}
