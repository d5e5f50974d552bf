/*
 * Lets the user preview a video passed in from an earlier screen, draw a crop rectangle over it,
 * and export a cropped copy through AVEditor. onCreate reads the video entity from the intent,
 * sizes the preview surface to the video's shape, and wires the overlay so each rectangle change
 * is turned into video pixel values kept in x, y, w and h. The SurfaceHolder callbacks own the
 * MediaPlayer, and taps on the surface toggle pause. crop() reads the stored rectangle, runs the
 * export behind a progress dialog, and opens the result in VideoPlayActivity on success.
 */
package com.synerel.mark

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.SurfaceHolder
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.synerel.mark.ad.AdSdk
import com.synerel.mark.crop.OverlayView
import com.luck.picture.lib.tools.ScreenUtils
import com.luck.picture.lib.tools.ToastUtils
import com.qmuiteam.qmui.widget.QMUIProgressBar
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import com.tool.ffmpeglib.AVEditor
import com.tool.ffmpeglib.callback.ExecuteCallback
import com.tool.ffmpeglib.entity.AVVideo
import com.tool.ffmpeglib.entity.LogMessage
import com.tool.ffmpeglib.entity.OutputOption
import com.tool.ffmpeglib.entity.VideoEntity
import com.tool.ffmpeglib.entity.VideoInfo
import com.tool.ffmpeglib.util.VideoUitls

import kotlinx.android.synthetic.main.activity_crop.*

class CropActivity : BaseActivity(), SurfaceHolder.Callback {

    // Crop rectangle in video pixels, written by the overlay listener and read by crop(); all stay
    // 0 until the overlay reports a change.
    private var w = 0f
    private var h = 0f
    private var x = 0f
    private var y = 0f

    private var mVideoInfo: VideoInfo? = null
    // Counts the ad shown before a crop; it is changed only inside crop().
    var adShowCnt = 0

    private var mVideoEntity: VideoEntity? = null

    //视频总时间
    private var mTotalTime = 0L

    //视频结束时间
    private var mEndTime = 0L

    var mediaPlayer: MediaPlayer? = null

    // Tracks the tap-to-pause state; surfaceChanged resets it to false because playback restarts
    // there.
    private var mIsPaused: Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crop)
        surface.holder.addCallback(this)
        val backButton = top_bar.addLeftBackImageButton().apply {
            setImageResource(R.drawable.back)
        }
        backButton.setOnClickListener { finish() }
        top_bar.setTitle("视频裁切")
        title = "视频裁切"
        mVideoEntity = getVideoEntity()
        // Every later step depends on the entity read from the intent, so this order in onCreate
        // matters.
        mVideoInfo = VideoUitls.getVideoInfo(mVideoEntity!!.videoPath)
        mTotalTime = mVideoInfo!!.duration.toLong()
        changeSurfaceSize(mVideoInfo!!.videoWidth.toInt(), mVideoInfo!!.videoHeight.toInt())
        surface.setOnClickListener {
            if (mIsPaused) {
                iv_play_status.visibility = View.GONE
                mediaPlayer?.start()
            } else {
                iv_play_status.visibility = View.VISIBLE
                mediaPlayer?.pause()
            }
            mIsPaused = !mIsPaused
        }
        over_view.processStyledAttributes()
        // Starts in 1:1 mode, matching the rate_1_1 button.
        over_view.targetAspectRatio = 1f
        val originalHeight = VideoUitls.getVideoInfo(mVideoEntity?.videoPath).videoHeight.toFloat()
        over_view.setOverlayViewChangeListener {
            // View-to-video factor taken from heights only and used for both axes, e.g. video
            // height 1080 in a 540 px container gives 2, so a left edge of 10 px becomes x = 20.
            val scale = originalHeight / crop_container.height
            x = it.left * scale
            y = it.top * scale
            w = it.width() * scale
            h = it.height() * scale
        }

        rate_1_1.setOnClickListener {
            over_view.setFreestyleCropMode(OverlayView.FREESTYLE_CROP_MODE_DISABLE)
            over_view.targetAspectRatio = 1F
        }
        rate_4_3.setOnClickListener {
            over_view.setFreestyleCropMode(OverlayView.FREESTYLE_CROP_MODE_DISABLE)
            // Ratios are width over height, so 4:3 is 1.33 and 3:4 is 0.75.
            over_view.targetAspectRatio = 1.33F
        }
        rate_3_4.setOnClickListener {
            over_view.setFreestyleCropMode(OverlayView.FREESTYLE_CROP_MODE_DISABLE)
            over_view.targetAspectRatio = 0.75F
        }
        rate_free.setOnClickListener {
            over_view.setFreestyleCropMode(OverlayView.FREESTYLE_CROP_MODE_ENABLE)
        }
    }

    // Returns the first entry of the parcelable list under VideoListsActivity.VIDEO_ENTITY, or
    // null when the intent has no extras.
    private fun getVideoEntity(): VideoEntity? {
        var mLists: List<VideoEntity?>? = null
        if (intent == null) {
        } else if (intent.extras != null) {
            mLists = intent.extras!!.getParcelableArrayList<VideoEntity>(VideoListsActivity.VIDEO_ENTITY)
        }
        return if (mLists == null) null else mLists[0]
    }

    fun crop(view: View) {
        // With ads open and the counter at a multiple of three, the click shows a rewarded ad and
        // counts it instead of cropping. Starting from 0, the first click shows the ad and the
        // next click crops; with ads closed, crop always runs.
        if (adShowCnt % 3 == 0 && AdSdk.getInstance().isAdOpen) {
            adShowCnt++
            AdSdk.getInstance().showReward(this)
            return
        }
        val destPath = "sdcard/aveditor/editor_" + System.currentTimeMillis() + ".mp4"
        val dialog = QMUITipDialog.CustomBuilder(this)
                .setContent(R.layout.layout_progress)
                .create()
        val video = AVVideo(mVideoEntity!!.videoPath)
        // Uses whatever rectangle the overlay last reported.
        video.crop(w, h, x, y)
        val outputOption = OutputOption(destPath)
        AVEditor.exec(video, outputOption, object : ExecuteCallback {
            override fun onStart(executionId: Long?) {
                dialog.show()
            }

            override fun onProgress(progress: Float) {
                if (dialog != null && dialog.isShowing) {
                    val progressBar = dialog
                            .findViewById<QMUIProgressBar>(R.id.progress_bar)
                    val progressView = dialog.findViewById<TextView>(R.id.tv_progress)
                    if (progressView != null) {
                        // Shows the truncated percentage, e.g. 42.7 becomes "42/100".
                        progressView.text = String.format("%s/%s", progress.toInt(), 100)
                    }
                    progressBar?.progress = progress.toInt()
                }
            }

            override fun onSuccess(executionId: Long) {
                // Waits 200 ms before dismissing the dialog and opening the cropped file for
                // preview.
                Handler().postDelayed({
                    if (dialog != null) {
                        dialog.dismiss()
                    }
                    ToastUtils.s(this@CropActivity, "裁切成功")
                    val intent = Intent(this@CropActivity, VideoPlayActivity::class.java)
                    intent.putExtra("videoPath", destPath)
                    intent.putExtra("isExternalPreviewVideo", true)
                    startActivity(intent)
                }, 200)
            }

            override fun onFailure(executionId: Long, error: String?) {
                if (dialog != null) {
                    dialog.dismiss()
                    ToastUtils.s(this@CropActivity, error)
                }
            }

            override fun onCancel(executionId: Long) {
                if (dialog != null) {
                    dialog.dismiss()
                }
            }

            override fun onFFmpegExecutionMessage(logMessage: LogMessage?) {
                Log.e("onFFmpegExecution", logMessage.toString() + "")
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun changeSurfaceSize(videoWidth: Int, videoHeight: Int) {
        // Posted so the container has been laid out and its height is known.
        surface_container.post {
            val containerHeight = surface_container.height
            val containerWidth = ScreenUtils.getScreenWidth(this)
            val yScale = videoHeight / containerHeight.toFloat()
            val xScale = videoWidth / containerWidth.toFloat()
            // Taking the larger factor fits the video inside the container while keeping its
            // shape, e.g. a 1920x1080 video in a 1080x810 area gives factors 1.33 and 1.78, so the
            // surface becomes 1080x607.
            val scale = Math.max(yScale, xScale)
            val params = surface.layoutParams as ConstraintLayout.LayoutParams
            params.width = (videoWidth / scale).toInt()
            params.height = (videoHeight / scale).toInt()
            params.verticalBias = 0.5f
            params.horizontalBias = 0.5f
            surface.layoutParams = params
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

        // Any earlier player is stopped and released before a new one is bound to this holder, so
        // only one player draws to the surface.
        if (mVideoEntity != null) {
            if (mediaPlayer != null) {
                mediaPlayer!!.stop()
                mediaPlayer!!.release()
            }
            mediaPlayer = MediaPlayer()
            mediaPlayer!!.setDataSource(mVideoEntity?.videoPath)
            mediaPlayer!!.setDisplay(holder)
            // prepare() is synchronous, so start() can follow right away.
            mediaPlayer!!.prepare()
            mediaPlayer!!.start()
            mIsPaused = false
            iv_play_status.visibility = View.GONE
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {

    }

    // Releases the player when the surface goes away; surfaceChanged builds a new one if the
    // surface returns.
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        if (null != mediaPlayer) {
            mediaPlayer!!.stop()
            mediaPlayer!!.release()
            mediaPlayer = null
        }
    }
}
