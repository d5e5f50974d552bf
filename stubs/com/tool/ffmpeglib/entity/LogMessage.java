// Replacement for the ffmpeg library com.tool.ffmpeglib, which no registry serves (see README).
package com.tool.ffmpeglib.entity;

/** One line that ffmpeg printed during a run. */
public class LogMessage {
    private final long executionId;
    private final String text;

    public LogMessage(long executionId, String text) {
        this.executionId = executionId;
        this.text = text;
    }

    @Override
    public String toString() {
        return "LogMessage{executionId=" + executionId + ", text='" + text + "'}";
    }
}
