/*
 * Plays the first video handed in by the intent on a SurfaceView, lets the user place a square
 * region over it, and runs an ffmpeg delogo job on that region before opening the output in
 * VideoPlayActivity. onCreate reads the video's size and duration, fits the surface to its
 * container and turns every overlay change into the x, y, w and h fields in video pixels. The
 * MediaPlayer follows the surface: surfaceChanged builds it and surfaceDestroyed releases it.
 * delogo sends whatever x, y, w and h hold when it runs, so they are still zero if the overlay has
 * not reported a change.
 */
package com.synerel.mark

import android.content.Intent
import android.graphics.RectF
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
import com.synerel.mark.sticker.BubbleInputDialog
import com.synerel.mark.sticker.BubbleTextView
import com.synerel.mark.sticker.StickerView
import com.luck.picture.lib.tools.ScreenUtils
import com.luck.picture.lib.tools.ToastUtils
import com.qmuiteam.qmui.widget.QMUIProgressBar
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import com.tool.ffmpeglib.AVEditor
import com.tool.ffmpeglib.callback.ExecuteCallback
import com.tool.ffmpeglib.entity.LogMessage
import com.tool.ffmpeglib.entity.VideoEntity
import com.tool.ffmpeglib.entity.VideoInfo
import com.tool.ffmpeglib.util.VideoUitls

import kotlinx.android.synthetic.main.activity_delogo.*

import java.io.File
import java.util.ArrayList

class DelogoActivity : BaseActivity(), SurfaceHolder.Callback {

    private var mVideoEntity: VideoEntity? = null
    var mediaPlayer: MediaPlayer? = null

    /**
     * Cleared in onDestroy and not filled anywhere in this class.
     */
    private var mThumbnail: MutableList<File> = ArrayList()
    private var mStartTime = 0L
    private var mEndTime = 0L
    /**
     * Duration as VideoUitls reports it, cut to a whole Long.
     */
    private var mTotalTime = 0L

    private var mVideoInfo: VideoInfo? = null
    /**
     * Tracks whether the surface tap last paused playback. It starts false, so the first tap
     * pauses.
     */
    private var mIsPaused = false
    private var stickerViewList: MutableList<StickerView> = ArrayList()
    private var textViewList: MutableList<BubbleTextView> = ArrayList()
    private var mCurrentView: StickerView? = null
    private var mCurrentTextView: BubbleTextView? = null
    private var mBubbleInputDialog: BubbleInputDialog? = null
    /**
     * w, h, y and x hold the selected region in source-video pixels. Only the overlay listener
     * writes them, and delogo reads them.
     */
    private var w: Float = 0f

    private var h: Float = 0f
    private var y: Float = 0f
    private var x: Float = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delogo)
        // Registers this activity so the surface callbacks below create and release the player.
        surface.holder?.addCallback(this)
        top_bar.addLeftBackImageButton().apply {
            setImageResource(R.drawable.back)
            setOnClickListener {
                finish()
            }
        }
        top_bar.setTitle("去除水印")

        title = "去除水印"
        // Needs the intent to carry a non-empty VideoEntity list. Otherwise getVideoEntity returns
        // null and the !! throws here.
        mVideoEntity = getVideoEntity()!!
        mVideoInfo = VideoUitls.getVideoInfo(mVideoEntity!!.videoPath)
        mTotalTime = mVideoInfo!!.duration.toLong()
        // The resize is posted, so it runs after the container has been measured.
        changeSurfaceSize(mVideoInfo!!.videoWidth.toInt(), mVideoInfo!!.videoHeight.toInt())
        surface.setOnClickListener {
            if (mIsPaused) {
                iv_play_status.visibility = View.GONE
                mediaPlayer?.start()
            } else {
                iv_play_status.visibility = View.VISIBLE
                mediaPlayer?.pause()
            }
            // Flips the flag after acting on it. A paused player is started and a playing one is
            // paused.
            mIsPaused = !mIsPaused
        }

        // A ratio of 1 keeps the selection square. The grid only affects how it is drawn.
        over_view.setTargetAspectRatio(1f)
        over_view.processStyledAttributes()
        over_view.setShowCropGrid(true)

        // Only the height is needed, because one factor scales both axes below.
        val originalHeight = VideoUitls.getVideoInfo(mVideoEntity?.videoPath).videoHeight.toFloat()

        // Map the crop rectangle from view coordinates to video pixels
        over_view.setOverlayViewChangeListener { crop: RectF ->
            val heightScale: Float =
                originalHeight / crop_container.height.toFloat()
            // Example: a 1080-pixel-high video in a 540-pixel-high container gives a factor of 2,
            // so a crop left edge of 100 becomes x = 200.
            x = crop.left * heightScale
            y = crop.top * heightScale
            w = crop.width() * heightScale
            h = crop.height() * heightScale
        }


    }

    /**
     * Returns the first VideoEntity in the intent's list, or null when there are no extras or no
     * list.
     */
    private fun getVideoEntity(): VideoEntity? {
        var videoEntity: VideoEntity? = null
        if (intent != null && intent.extras != null) {
            val list: ArrayList<VideoEntity>? =
                intent.extras!!.getParcelableArrayList(VideoListsActivity.VIDEO_ENTITY)
            if (list != null) {
                videoEntity = list[0]
            }
        }
        return videoEntity
    }


    /**
     * Counts reward ads shown. It only grows when an ad is shown.
     */
    private var adShowCnt = 0

    fun delogo(view: View) {


        // The ad branch runs only while adShowCnt is a multiple of 3 and ads are open. That press
        // shows the ad and returns without processing.
        if (adShowCnt % 3 == 0) {
            if (AdSdk.getInstance().isAdOpen()) {
                adShowCnt++
                AdSdk.getInstance().showReward(this)
                return
            }
        }


        // The timestamp gives each run its own output name inside sdcard/aveditor.
        val destPath =
            "sdcard/aveditor" + "/editor_" + System.currentTimeMillis() + ".mp4"
        val builder: QMUITipDialog.CustomBuilder = QMUITipDialog.CustomBuilder(this)
        builder.setContent(R.layout.layout_progress)
        val progressDialog: QMUITipDialog = builder.create()
        AVEditor.delogo(
            mVideoEntity!!.videoPath,
            destPath, x, y, w, h,
            object : ExecuteCallback {
                override fun onStart(executionId: Long?) {
                    progressDialog.show()
                }

                // Progress is read as a percentage and cut to an int, so 42.7 shows as "42/100".
                override fun onProgress(progress: Float) {
                    if (progressDialog.isShowing) {
                        val progressBar =
                            progressDialog.findViewById<QMUIProgressBar>(R.id.progress_bar)

                        progressDialog.findViewById<TextView>(R.id.tv_progress).apply {
                            // findViewById can return null if the layout lacks this view, so the
                            // text is set only when the view is found.
                            if (this != null) {
                                text = String.format(
                                    "%s/%s",
                                    progress.toInt(),
                                    100
                                )
                            }
                        }
                        progressBar?.setProgress(progress.toInt())
                    }
                }

                override fun onSuccess(executionId: Long) {

                    // Waits 200 ms, then dismisses the dialog and opens the output in the player
                    // as an external preview.
                    Handler().postDelayed({
                        progressDialog?.dismiss()
                        ToastUtils.s(this@DelogoActivity, "去除水印")
                        val intent = Intent(this@DelogoActivity, VideoPlayActivity::class.java)
                        intent.putExtra("videoPath", destPath)
                        intent.putExtra("isExternalPreviewVideo", true)
                        startActivity(intent)

                    }, 200)
                }

                // Failure and cancel both close the dialog. Only failure shows the error text.
                override fun onFailure(executionId: Long, error: String?) {
                    progressDialog?.dismiss()
                    ToastUtils.s(this@DelogoActivity, error)
                }

                override fun onCancel(executionId: Long) {
                    progressDialog?.dismiss()
                }

                override fun onFFmpegExecutionMessage(logMessage: LogMessage?) {
                    Log.e("onFFmpegExecution", logMessage.toString())
                }

            })
    }


    override fun onDestroy() {
        super.onDestroy()
        mThumbnail.clear()
    }

    private fun changeSurfaceSize(videoWidth: Int, videoHeight: Int) {
        // The container height is known only after layout, so the sizing runs in a posted block.
        surface_container.post {
            val containerHeight: Int = surface_container.height
            val containerWidth: Int = ScreenUtils.getScreenWidth(this)
            var scale: Float = videoHeight / containerHeight.toFloat()
            // The larger of the two ratios makes the video fit inside both sides. Example:
            // 1920x1080 in a 1080x800 area gives max(1.35, 1.78) = 1.78, which draws 1080x607.
            scale = Math.max(scale, videoWidth / containerWidth.toFloat())
            //除以最大缩放比，算出需要绘制的长度
            val newWidth = (videoWidth / scale).toInt()
            val newHeight = (videoHeight / scale).toInt()

            //动态设置SurfaceView大小
            val lp: ConstraintLayout.LayoutParams =
                surface.layoutParams as ConstraintLayout.LayoutParams
            lp.width = newWidth
            lp.height = newHeight
            lp.verticalBias = 0.5f
            lp.horizontalBias = 0.5f
            surface.layoutParams = lp



            //重新绘制
            over_view.invalidate()
            over_view.requestLayout()
        }


    }

    /**
     * Any earlier player is stopped and released first, so each surface change starts a fresh
     * player. prepare() blocks until the file is ready.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

        if (mVideoEntity != null) {
            if (mediaPlayer != null) {
                mediaPlayer?.stop()
                mediaPlayer?.release()
            }
            mediaPlayer = MediaPlayer()
            mediaPlayer?.setDataSource(mVideoEntity?.videoPath)
            mediaPlayer?.setDisplay(holder)
            mediaPlayer?.prepare()
            mediaPlayer?.start()
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        mediaPlayer?.stop()
        mediaPlayer?.release()
        // Set to null so later taps and surfaceChanged see there is no live player.
        mediaPlayer = null
    }

    override fun surfaceCreated(holder: SurfaceHolder) {}

}
