/*
 * Loads a preview of the picked file. On a tap, it sends the file and the typed text to
 * AVEditor.addText. progressCallback then hands the output path to onMarked. screenTitle,
 * extension and onMarked are open, so a subclass can run the same flow for another kind of file.
 */
package com.synerel.mark

import android.os.Bundle

import com.bumptech.glide.Glide
import com.tool.ffmpeglib.AVEditor

import kotlinx.android.synthetic.main.activity_add_mark.*

/** 视频加水印: burns the typed text into the picked video, then plays the result. */
open class AddMarkActivity : BaseActivity() {
    protected open val screenTitle = "视频加水印"
    protected open val extension = "mp4"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_mark)
        setTopBar(top_bar, screenTitle)
        val path = pickedEntity.videoPath
        Glide.with(this).load(path).into(iv_image)
        btn_mark.setOnClickListener {
            if (showAd()) return@setOnClickListener
            // The current time in milliseconds makes each tap's output name differ from the last
            // one's.
            val outPath = "sdcard/aveditor/mark_${System.currentTimeMillis()}.$extension"
            AVEditor.addText(path, outPath, et_mark.text.toString(), progressCallback { onMarked(outPath) })
        }
    }

    protected open fun onMarked(outPath: String) = playVideo(outPath)
}
