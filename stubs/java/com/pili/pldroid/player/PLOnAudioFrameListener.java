// Stand-in for PLDroidPlayer's audio frame listener.
package com.pili.pldroid.player;

public interface PLOnAudioFrameListener {
    void onAudioFrameAvailable(byte[] data, int size, int sampleRate, int channels, int bitsPerSample, long timestamp);
}
