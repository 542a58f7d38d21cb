// A stand-in for the Nokia phone's tone player (com.nokia.mid.sound.Sound), so the game runs in
// MicroEmulator, which has no Nokia UI API. It makes no sound; it only knows whether it is playing.
package com.nokia.mid.sound;

public class Sound {
    public boolean playing;

    public Sound(byte[] data, int type) {
    }

    /**
     * Unlike Nokia's Sound, which plays the tone, this only sets playing.
     */
    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
