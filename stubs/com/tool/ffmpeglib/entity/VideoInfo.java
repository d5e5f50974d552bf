// Replacement for the ffmpeg library com.tool.ffmpeglib, which no registry serves (see README).
package com.tool.ffmpeglib.entity;

/** What ffprobe reads of a video or an image. */
public class VideoInfo {
    /** Milliseconds; 0 for an image. */
    public long duration;
    public int videoWidth;
    public int videoHeight;
    public boolean hasAudio;
}
