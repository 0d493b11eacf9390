// Part of the stand-in for the music sites (muzofond.fm, z1.fm, minus1.ru, vk.com): the audio
// that every audio link of the stand-in answers with. Not part of the app.
package com.norvetro.stub.sites;

/**
 * A short silent MP3 made in code: 40 MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono) with
 * zeroed side information. It has no ID3 tag.
 */
public final class SilentMp3 {

    public static byte[] bytes() {
        byte[] data = new byte[417 * 40];
        for (int at = 0; at < data.length; at += 417) {
            data[at] = (byte) 0xFF;     // frame sync
            data[at + 1] = (byte) 0xFB; // MPEG-1, Layer III, no CRC
            data[at + 2] = (byte) 0x90; // 128 kbit/s, 44100 Hz, no padding
            data[at + 3] = (byte) 0xC4; // mono
        }
        return data;
    }
}
