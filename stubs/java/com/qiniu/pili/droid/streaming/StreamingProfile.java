// Stand-in for PLDroidMediaStreaming's encoding and publishing profile.
package com.qiniu.pili.droid.streaming;

import com.qiniu.android.dns.DnsManager;

import java.net.URI;
import java.net.URISyntaxException;

public class StreamingProfile {
    public enum EncoderRCModes { QUALITY_PRIORITY }

    public enum ENCODING_ORIENTATION { PORT }

    public enum BitrateAdjustMode { Auto }

    int videoQuality, audioQuality, encodingSizeLevel;
    EncoderRCModes rcMode;
    boolean quicEnabled;
    DnsManager dnsManager;
    ENCODING_ORIENTATION orientation;
    BitrateAdjustMode bitrateAdjustMode;
    URI publishUrl;

    public StreamingProfile setVideoQuality(int quality) {
        videoQuality = quality;
        return this;
    }

    public StreamingProfile setAudioQuality(int quality) {
        audioQuality = quality;
        return this;
    }

    public StreamingProfile setEncodingSizeLevel(int level) {
        encodingSizeLevel = level;
        return this;
    }

    public StreamingProfile setEncoderRCMode(EncoderRCModes mode) {
        rcMode = mode;
        return this;
    }

    public StreamingProfile setQuicEnable(boolean enabled) {
        quicEnabled = enabled;
        return this;
    }

    public StreamingProfile setDnsManager(DnsManager manager) {
        dnsManager = manager;
        return this;
    }

    public StreamingProfile setEncodingOrientation(ENCODING_ORIENTATION orientation) {
        this.orientation = orientation;
        return this;
    }

    public StreamingProfile setBitrateAdjustMode(BitrateAdjustMode mode) {
        bitrateAdjustMode = mode;
        return this;
    }

    /** Only rtmp:// URLs with a host can be published to. */
    public StreamingProfile setPublishUrl(String url) throws URISyntaxException {
        URI uri = new URI(url);
        if (!"rtmp".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
            throw new URISyntaxException(url, "not an rtmp publish url");
        }
        publishUrl = uri;
        return this;
    }
}
