/*
 * Stand-in for the phone maker's sound API, which no registry serves. It is a plain device
 * stand-in so the game runs in MicroEmulator: it checks the format, keeps the data and tracks
 * whether it is playing, but makes no noise. It is on the emulator's class path only, not in the
 * phone jar.
 */
package com.nokia.mid.sound;

public class Sound
{
    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;

    private byte[] data;
    private boolean playing;

    public Sound(byte[] data, int type)
    {
        if (data == null || (type != FORMAT_TONE && type != FORMAT_WAV))
            throw new IllegalArgumentException("unknown sound format " + type);
        this.data = data;
    }

    /**
     * This stub only marks the sound as playing and ignores loop; the Nokia class plays the sound
     * loop times, and 0 means forever.
     */
    public void play(int loop)
    {
        playing = data != null;
    }

    public void stop()
    {
        playing = false;
    }

    public void release()
    {
        playing = false;
        data = null;
    }
}
