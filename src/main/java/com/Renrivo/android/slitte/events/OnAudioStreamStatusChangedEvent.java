/*
 * An immutable event built once by either constructor and read through getters. The three-argument
 * form leaves errorType and description null, marking a change without a failure; the
 * five-argument form carries both.
 */
package com.Renrivo.android.slitte.events;

/**
 * Posted by the audio stream service when the stream's status changed: the stream's url and
 * status, whether it plays, and on a failure the error type and its description.
 */
public class OnAudioStreamStatusChangedEvent {

    private final String streamUrl;
    private final int status;
    private final boolean isPlaying;
    /**
     * Boxed so it can be null when no error occurred.
     */
    private final Integer errorType;
    private final String description;

    public OnAudioStreamStatusChangedEvent(String streamUrl, int status, boolean isPlaying) {
        this(streamUrl, status, isPlaying, null, null);
    }

    public OnAudioStreamStatusChangedEvent(String streamUrl, int status, boolean isPlaying, Integer errorType, String description) {
        this.streamUrl = streamUrl;
        this.status = status;
        this.isPlaying = isPlaying;
        this.errorType = errorType;
        this.description = description;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public int getStatus() {
        return status;
    }

    public boolean isIsPlaying() {
        return isPlaying;
    }

    /** The error type, null when the status changed without an error. */
    public Integer getErrorType() {
        return errorType;
    }

    /**
     * Null whenever the three-argument constructor was used.
     */
    public String getDescription() {
        return description;
    }
}
