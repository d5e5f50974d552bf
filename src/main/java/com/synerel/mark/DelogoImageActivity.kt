/*
 * Shows the picked image scaled to fit its container and lets the user size a rectangle on the
 * overlay. The rectangle is kept in image pixels in x, y, w and h, which stay 0 until the overlay
 * reports one. On a tap, they go to AVEditor.delogo, and the saved PNG replaces the shown image.
 */
package com.synerel.mark

import android.os.Bundle

import com.bumptech.glide.Glide
import com.tool.ffmpeglib.AVEditor
import com.tool.ffmpeglib.util.VideoUitls

import kotlinx.android.synthetic.main.activity_delogo_image.*

/** 图片去水印: removes the logo under the overlay's rectangle from the picked image. */
class DelogoImageActivity : BaseActivity() {
    // The rectangle in image pixels.
    private var x = 0f
    private var y = 0f
    private var w = 0f
    private var h = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delogo_image)
        setTopBar(top_bar, "图片去水印")
        val path = pickedEntity.videoPath
        val info = VideoUitls.getVideoInfo(path)
        Glide.with(this).load(path).into(iv_image)
        // post waits until the container is laid out, so its width and height are not 0 in the
        // division.
        image_container.post {
            // The image fits the container with its shape kept, as the video screens fit the video.
            val scale = Math.max(info.videoHeight / image_container.height.toFloat(),
                info.videoWidth / image_container.width.toFloat())
            // The larger ratio makes the tighter side fit. A 320x240 image in a 1080x1200
            // container gives 0.296 over 0.2, so it is shown at 1080x810.
            val params = iv_image.layoutParams
            params.width = (info.videoWidth / scale).toInt()
            params.height = (info.videoHeight / scale).toInt()
            iv_image.layoutParams = params
        }

        // A square to start from, as on DelogoActivity.
        over_view.targetAspectRatio = 1f
        over_view.processStyledAttributes()
        over_view.setOverlayViewChangeListener {
            // View pixels to image pixels by the height, as DelogoActivity maps them.
            val heightScale = info.videoHeight / crop_container.height.toFloat()
            x = it.left * heightScale
            y = it.top * heightScale
            w = it.width() * heightScale
            h = it.height() * heightScale
        }

        btn_delogo.setOnClickListener {
            if (showAd()) return@setOnClickListener
            val outPath = "sdcard/aveditor/delogo_${System.currentTimeMillis()}.png"
            AVEditor.delogo(path, outPath, x, y, w, h, progressCallback { showImage(iv_image, outPath) })
        }
    }
}
