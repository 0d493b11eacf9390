// Part of the stand-in for the music sites (muzofond.fm, z1.fm, minus1.ru, vk.com): the audio
// that every audio link of the stand-in answers with. Not part of the app.
package com.norvetro.stub.sites;

/**
 * A short silent MP3 made in code: MPEG-1 Layer III frames, 128 kbit/s, 44.1 kHz, mono, with
 * zeroed side information (no audio data), so players and tag libraries take it as a valid MP3.
 * It has no ID3 tag.
 */
public final class SilentMp3 {

    /** 144 * 128000 / 44100, no padding. */
    public static final int FRAME_LENGTH = 417;
    public static final int FRAMES = 40;

    private SilentMp3() {
    }

    public static byte[] bytes() {
        return bytes(FRAMES);
    }

    public static byte[] bytes(int frames) {
        byte[] data = new byte[FRAME_LENGTH * frames];
        for (int i = 0; i < frames; i++) {
            int at = i * FRAME_LENGTH;
            data[at] = (byte) 0xFF;     // frame sync
            data[at + 1] = (byte) 0xFB; // MPEG-1, Layer III, no CRC
            data[at + 2] = (byte) 0x90; // 128 kbit/s, 44100 Hz, no padding
            data[at + 3] = (byte) 0xC4; // mono, original
            // The 17 bytes of side information and the rest of the frame stay zero: silence.
        }
        return data;
    }
}
