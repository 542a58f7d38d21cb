// A stand-in for the Nokia phone's tone player (com.nokia.mid.sound.Sound), so the game runs in
// MicroEmulator, which has no Nokia UI API. It makes no sound: it keeps the data it was given and
// whether it is playing, so a test can see what the game asked for.
package com.nokia.mid.sound;

public class Sound {
    public final byte[] data;
    public final int type;
    public boolean playing;
    public int loops;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loop) {
        loops = loop;
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
