// Stand-in for PLDroidPlayer's info listener.
package com.pili.pldroid.player;

public interface PLOnInfoListener {
    int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    int MEDIA_INFO_CONNECTED = 200;
    int MEDIA_INFO_METADATA = 340;
    int MEDIA_INFO_LOOP_DONE = 8088;
    int MEDIA_INFO_STATE_PAUSED = 30008;
    int MEDIA_INFO_STATE_RELEASED = 30009;

    void onInfo(int what, int extra);
}
