// Replacement for the ffmpeg library com.tool.ffmpeglib, which no registry serves (see README).
package com.tool.ffmpeglib.entity;

import android.os.Parcel;
import android.os.Parcelable;

/** A picked video or image, handed between screens. */
public class VideoEntity implements Parcelable {
    private final int id;
    private final String name;
    private final String videoPath;
    private final long duration;
    private final long size;
    private final boolean flag;

    public VideoEntity(int id, String name, String videoPath, long duration, long size, boolean flag) {
        this.id = id;
        this.name = name;
        this.videoPath = videoPath;
        this.duration = duration;
        this.size = size;
        this.flag = flag;
    }

    public String getVideoPath() {
        return videoPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(name);
        out.writeString(videoPath);
        out.writeLong(duration);
        out.writeLong(size);
        out.writeInt(flag ? 1 : 0);
    }

    public static final Creator<VideoEntity> CREATOR = new Creator<VideoEntity>() {
        @Override
        public VideoEntity createFromParcel(Parcel in) {
            return new VideoEntity(in.readInt(), in.readString(), in.readString(), in.readLong(),
                    in.readLong(), in.readInt() == 1);
        }

        @Override
        public VideoEntity[] newArray(int size) {
            return new VideoEntity[size];
        }
    };
}
