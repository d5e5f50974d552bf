// Replacement for the ffmpeg library com.tool.ffmpeglib, which no registry serves (see README).
package com.tool.ffmpeglib.util;

import com.tool.ffmpeglib.entity.VideoInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class VideoUitls {
    /** Reads the size of the first picture stream, the duration and whether there is sound, with ffprobe. */
    public static VideoInfo getVideoInfo(String path) {
        VideoInfo info = new VideoInfo();
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                    "stream=codec_type,width,height:format=duration", "-of", "default=nw=1", path)
                    .redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            for (String line; (line = reader.readLine()) != null; ) {
                String value = line.substring(line.indexOf('=') + 1);
                if (line.startsWith("width=") && info.videoWidth == 0) {
                    info.videoWidth = Integer.parseInt(value);
                } else if (line.startsWith("height=") && info.videoHeight == 0) {
                    info.videoHeight = Integer.parseInt(value);
                } else if (line.equals("codec_type=audio")) {
                    info.hasAudio = true;
                } else if (line.startsWith("duration=") && !value.equals("N/A")) {
                    info.duration = (long) (Double.parseDouble(value) * 1000);
                }
            }
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("ffprobe failed on " + path, e);
        }
        return info;
    }
}
