// Replacement for the ffmpeg library com.tool.ffmpeglib, which no registry serves (see README).
package com.tool.ffmpeglib.callback;

import com.tool.ffmpeglib.entity.LogMessage;

/** What AVEditor reports of one ffmpeg run, on the main thread. */
public interface ExecuteCallback {
    void onStart(Long executionId);

    /** Percent of the work done, 0 to 100. */
    void onProgress(float progress);

    void onSuccess(long executionId);

    void onFailure(long executionId, String error);

    void onCancel(long executionId);

    void onFFmpegExecutionMessage(LogMessage logMessage);
}
