/*
 * Gives two seek bars the picked video's length in milliseconds. On a tap, it passes their
 * positions to AVEditor.clip as the start and end of the span to keep, then plays the output.
 */
package com.synerel.mark

import android.os.Bundle
import android.widget.SeekBar

import com.tool.ffmpeglib.AVEditor
import com.tool.ffmpeglib.util.VideoUitls

import kotlinx.android.synthetic.main.activity_clip.*

/** 视频剪辑: keeps the span from the chosen start to the chosen end, both in milliseconds. */
class ClipActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clip)
        setTopBar(top_bar, "视频剪辑")
        val path = pickedEntity.videoPath
        val duration = VideoUitls.getVideoInfo(path).duration.toInt()
        val showSpan = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Both bars are read, whichever one moved, so the label always shows the pair:
                // 1000 and 2500 give 1.0s - 2.5s.
                tv_span.text = String.format("%.1fs - %.1fs", seek_start.progress / 1000f, seek_end.progress / 1000f)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        }
        // max is set before any progress because a SeekBar clamps progress to its max. Setting the
        // end bar below fires the listener, so the label starts at the full span.
        seek_start.max = duration
        seek_end.max = duration
        seek_start.setOnSeekBarChangeListener(showSpan)
        seek_end.setOnSeekBarChangeListener(showSpan)
        // The whole video until the user moves the ends.
        seek_end.progress = duration

        btn_clip.setOnClickListener {
            if (showAd()) return@setOnClickListener
            val outPath = "sdcard/aveditor/clip_${System.currentTimeMillis()}.mp4"
            AVEditor.clip(path, outPath, seek_start.progress.toLong(), seek_end.progress.toLong(),
                progressCallback { playVideo(outPath) })
        }
    }
}
