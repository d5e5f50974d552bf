// Replacement for the ffmpeg library com.tool.ffmpeglib, which no registry serves (see README).
package com.tool.ffmpeglib.entity;

/** Where AVEditor.exec writes its output. */
public class OutputOption {
    private final String path;

    public OutputOption(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
