// Replacement for the ffmpeg library com.tool.ffmpeglib, which no registry serves (see README):
// each call runs the machine's ffmpeg on a background thread and reports on the main thread.
package com.tool.ffmpeglib;

import android.os.Handler;
import android.os.Looper;

import com.tool.ffmpeglib.callback.ExecuteCallback;
import com.tool.ffmpeglib.entity.AVVideo;
import com.tool.ffmpeglib.entity.LogMessage;
import com.tool.ffmpeglib.entity.OutputOption;
import com.tool.ffmpeglib.entity.VideoInfo;
import com.tool.ffmpeglib.util.VideoUitls;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class AVEditor {
    /** Which streams changePTS speeds up. */
    public enum PTS { ALL }

    private static final AtomicLong EXECUTION_IDS = new AtomicLong();

    /** Applies the video's filter (its crop) into the output. */
    public static void exec(AVVideo video, OutputOption option, ExecuteCallback callback) {
        run(VideoUitls.getVideoInfo(video.getPath()).duration, callback,
                "-i", video.getPath(), "-vf", video.getFilter(), option.getPath());
    }

    /** Blurs the rectangle away, kept inside the frame as ffmpeg's delogo needs (1 pixel from each edge). */
    public static void delogo(String input, String output, float x, float y, float w, float h,
                              ExecuteCallback callback) {
        VideoInfo info = VideoUitls.getVideoInfo(input);
        int left = Math.min(Math.max((int) x, 1), info.videoWidth - 2);
        int top = Math.min(Math.max((int) y, 1), info.videoHeight - 2);
        int width = Math.max(Math.min((int) w, info.videoWidth - 1 - left), 1);
        int height = Math.max(Math.min((int) h, info.videoHeight - 1 - top), 1);
        run(info.duration, callback, "-i", input, "-vf",
                "delogo=x=" + left + ":y=" + top + ":w=" + width + ":h=" + height, output);
    }

    /** Plays the picture and/or the sound backwards. */
    public static void reverse(String input, String output, boolean video, boolean audio,
                               ExecuteCallback callback) {
        List<String> args = new ArrayList<>(Arrays.asList("-i", input));
        if (video) {
            args.addAll(Arrays.asList("-vf", "reverse"));
        }
        if (audio) {
            args.addAll(Arrays.asList("-af", "areverse"));
        }
        args.add(output);
        run(VideoUitls.getVideoInfo(input).duration, callback, args.toArray(new String[0]));
    }

    /** Plays picture and sound speed times as fast (atempo takes 0.5 to 100). */
    public static void changePTS(String input, String output, float speed, PTS pts,
                                 ExecuteCallback callback) {
        run((long) (VideoUitls.getVideoInfo(input).duration / speed), callback, "-i", input,
                "-vf", "setpts=PTS/" + speed, "-af", "atempo=" + speed, output);
    }

    /** Keeps the span from start to end, in milliseconds. */
    public static void clip(String input, String output, long start, long end, ExecuteCallback callback) {
        run(end - start, callback, "-i", input, "-ss", seconds(start), "-to", seconds(end), output);
    }

    /** Joins the videos in order, each scaled to the first one's size; sound is kept when all have it. */
    public static void merge(List<String> inputs, String output, ExecuteCallback callback) {
        List<String> args = new ArrayList<>();
        StringBuilder filter = new StringBuilder();
        VideoInfo first = VideoUitls.getVideoInfo(inputs.get(0));
        long duration = 0;
        boolean audio = true;
        for (int i = 0; i < inputs.size(); i++) {
            VideoInfo info = i == 0 ? first : VideoUitls.getVideoInfo(inputs.get(i));
            duration += info.duration;
            audio &= info.hasAudio;
            args.addAll(Arrays.asList("-i", inputs.get(i)));
            filter.append(String.format(Locale.US, "[%d:v]scale=%d:%d,setsar=1[v%d];",
                    i, first.videoWidth, first.videoHeight, i));
        }
        for (int i = 0; i < inputs.size(); i++) {
            filter.append("[v").append(i).append(']').append(audio ? "[" + i + ":a]" : "");
        }
        filter.append("concat=n=").append(inputs.size()).append(":v=1:a=").append(audio ? 1 : 0);
        args.addAll(Arrays.asList("-filter_complex", filter.toString(), output));
        run(duration, callback, args.toArray(new String[0]));
    }

    /** Burns the text into the bottom right corner of a video or an image, in the machine's default font. */
    public static void addText(String input, String output, String text, ExecuteCallback callback) {
        File textFile;
        try {
            textFile = File.createTempFile("mark", ".txt");
            textFile.deleteOnExit();
            Files.write(textFile.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        run(VideoUitls.getVideoInfo(input).duration, callback, "-i", input, "-vf",
                "drawtext=textfile=" + textFile.getPath() + ":expansion=none:fontsize=h/12"
                        + ":fontcolor=white:borderw=2:x=w-tw-h/30:y=h-th-h/30", output);
    }

    private static String seconds(long millis) {
        return String.format(Locale.US, "%.3f", millis / 1000.0);
    }

    /**
     * Runs ffmpeg with the arguments; duration (ms) is the output's length, from which the progress
     * in ffmpeg's out_time_us is a percentage. The output's folder is made when missing.
     */
    private static void run(long duration, ExecuteCallback callback, String... args) {
        long id = EXECUTION_IDS.incrementAndGet();
        Handler main = new Handler(Looper.getMainLooper());
        File parent = new File(args[args.length - 1]).getAbsoluteFile().getParentFile();
        parent.mkdirs();
        List<String> command = new ArrayList<>(Arrays.asList(
                "ffmpeg", "-y", "-nostdin", "-hide_banner", "-loglevel", "error", "-progress", "pipe:1"));
        command.addAll(Arrays.asList(args));
        main.post(() -> callback.onStart(id));
        new Thread(() -> {
            StringBuilder errors = new StringBuilder();
            int exit;
            try {
                Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                for (String line; (line = reader.readLine()) != null; ) {
                    if (line.startsWith("out_time_us=") && duration > 0 && !line.endsWith("N/A")) {
                        float progress = Math.max(0f, Math.min(100f, Long.parseLong(line.substring(12)) / 10f / duration));
                        main.post(() -> callback.onProgress(progress));
                    } else if (!line.matches("[a-z0-9_]+=.*")) {
                        errors.append(line).append('\n');
                        LogMessage message = new LogMessage(id, line);
                        main.post(() -> callback.onFFmpegExecutionMessage(message));
                    }
                }
                exit = process.waitFor();
            } catch (IOException | InterruptedException e) {
                errors.append(e);
                exit = -1;
            }
            boolean success = exit == 0;
            String error = errors.toString().trim();
            main.post(() -> {
                if (success) {
                    callback.onSuccess(id);
                } else {
                    callback.onFailure(id, error);
                }
            });
        }).start();
    }
}
