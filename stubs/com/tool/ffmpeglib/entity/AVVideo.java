// Replacement for the ffmpeg library com.tool.ffmpeglib, which no registry serves (see README).
package com.tool.ffmpeglib.entity;

/** An input video and the filter that AVEditor.exec applies to it. */
public class AVVideo {
    private final String path;
    private String filter = "null";

    public AVVideo(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getFilter() {
        return filter;
    }

    /** Keeps the w x h rectangle at (x, y), in video pixels; the size is made even for the encoder. */
    public void crop(float w, float h, float x, float y) {
        filter = "crop=" + even(w) + ":" + even(h) + ":" + (int) x + ":" + (int) y;
    }

    private static int even(float size) {
        return (int) size / 2 * 2;
    }
}
