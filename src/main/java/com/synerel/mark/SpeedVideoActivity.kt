/*
 * Previews one selected video on a SurfaceView and re-encodes it at a user-chosen playback speed.
 * onCreate takes the first VideoEntity from the intent extras, reads its dimensions to size the
 * surface, and links the seek bar to the speed factor. The SurfaceHolder callbacks create and
 * release the MediaPlayer used for preview, and a tap on the surface toggles pause. speed() passes
 * the source path and factor to AVEditor.changePTS, tracks progress in a dialog, then opens
 * VideoPlayActivity on the new file; mVideoEntity must be set before the surface callbacks can
 * start playback.
 */
package com.synerel.mark

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.synerel.mark.ad.AdSdk
import com.luck.picture.lib.tools.ScreenUtils
import com.luck.picture.lib.tools.ToastUtils
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUIProgressBar
import com.qmuiteam.qmui.widget.QMUISeekBar
import com.qmuiteam.qmui.widget.QMUISlider
import com.qmuiteam.qmui.widget.QMUITopBar
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import com.tool.ffmpeglib.AVEditor
import com.tool.ffmpeglib.callback.ExecuteCallback
import com.tool.ffmpeglib.entity.LogMessage
import com.tool.ffmpeglib.entity.VideoEntity
import com.tool.ffmpeglib.entity.VideoInfo
import com.tool.ffmpeglib.util.VideoUitls

/**
 * 视频变速
 */
class SpeedVideoActivity : BaseActivity() , SurfaceHolder.Callback{
    /**
     * Tracks whether the preview is paused; each new player in surfaceChanged resets it to false,
     * and each tap on the surface flips it.
     */
    private var mIsPaused = false
    private var mVideoEntity: VideoEntity? = null
    private var mVideoInfo: VideoInfo? = null
    private var x = 0f
    private var y = 0f
    private var w = 0f
    private var h = 0f
    var mediaPlayer: MediaPlayer? = null
    /**
     * Counts reward ads shown from speed(); it starts at 0, so the first press can show an ad
     * instead of converting.
     */
    private var adShowCnt = 0
    /**
     * Speed factor passed to changePTS; 0.5 is what the seek bar formula gives for progress 0.
     */
    private var speed = 0.5f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_speed)
        val surfaceView: SurfaceView = findViewById(R.id.surface)
        surfaceView.holder.addCallback(this)
        val btnLeft: QMUIAlphaImageButton = findViewById<QMUITopBar>(R.id.top_bar).addLeftBackImageButton()
        btnLeft.setImageResource(R.drawable.back)
        btnLeft.setOnClickListener { view -> finish() }

        findViewById<QMUITopBar>(R.id.top_bar).setTitle("视频变速")
        title = "视频变速"
        mVideoEntity = getVideoEntity()
        // The activity needs a VideoEntity list in its extras, because the !! here throws when
        // getVideoEntity returned null.
        mVideoInfo = VideoUitls.getVideoInfo(mVideoEntity!!.videoPath)
        val width = mVideoInfo!!.videoWidth
        val height = mVideoInfo!!.videoHeight
        // The surface is resized only after the container is laid out, inside changeSurfaceSize.
        changeSurfaceSize(width.toInt(), height.toInt())
        // The play-status icon is shown only while the preview is paused.
        findViewById<SurfaceView>(R.id.surface).setOnClickListener {
            if(mIsPaused){
                findViewById<ImageView>(R.id.iv_play_status).visibility = View.GONE
                mediaPlayer?.start()
            }else{
                findViewById<ImageView>(R.id.iv_play_status).visibility = View.VISIBLE
                mediaPlayer?.pause()
            }

            mIsPaused = !mIsPaused
        }

        findViewById<TextView>(R.id.peed_info).text = "x${this.speed}"

        val seekBar = findViewById<QMUISeekBar>(R.id.seek_bar)
        seekBar.setCallback(object : QMUISlider.Callback {
            override fun onTouchDown(slider: QMUISlider?, progress: Int, tickCount: Int, hitThumb: Boolean) {}

            override fun onTouchUp(slider: QMUISlider?, progress: Int, tickCount: Int) {}

            override fun onProgressChange(slider: QMUISlider?, progress: Int, tickCount: Int, fromUser: Boolean) {
                // Each seek bar step adds 0.5: progress 0 gives x0.5, progress 1 gives x1.0, and
                // progress 3 gives x2.0.
                speed = 0.5f * (progress+1)
                findViewById<TextView>(R.id.peed_info).text = "x${this@SpeedVideoActivity.speed}"
            }

            override fun onStartMoving(slider: QMUISlider?, progress: Int, tickCount: Int) {}

            override fun onStopMoving(slider: QMUISlider?, progress: Int, tickCount: Int) {}

            override fun onLongTouch(slider: QMUISlider?, progress: Int, tickCount: Int) {}
        })
    }

    /**
     * Returns the first entry of the parcelable list stored under VideoListsActivity.VIDEO_ENTITY,
     * or null when the intent has no extras or no such list.
     */
    private fun getVideoEntity(): VideoEntity? {
        var videoEntity: VideoEntity? = null
        if (intent != null) {
            val extras: Bundle = intent.getExtras() ?: return null
            val selectList: ArrayList<VideoEntity> = extras.getParcelableArrayList(VideoListsActivity.VIDEO_ENTITY) ?: return null
            videoEntity = selectList[0]
        }

        return videoEntity
    }

    /**
     * adShowCnt grows only when an ad is shown. With ads open, the first press shows the reward ad
     * and returns without converting (0 becomes 1), and later presses convert because 1 % 3 is not
     * 0. With ads closed, the count stays 0 and every press converts.
     */
    fun speed(view: View) {
        if (adShowCnt % 3 == 0 &&  AdSdk.getInstance().isAdOpen() ) {
            adShowCnt++
            AdSdk.getInstance().showReward(this)
            return
        }

        // The millisecond timestamp gives each conversion its own output file.
        val outPath = "sdcard/aveditor/speed_${System.currentTimeMillis()}.mp4"
        val builder = QMUITipDialog.CustomBuilder(this)
        builder.setContent(R.layout.layout_progress)
        val dialog = builder.create()
        // The callbacks below control the dialog: onStart shows it, onProgress updates it, and the
        // success, failure and cancel paths dismiss it.
        AVEditor.changePTS(mVideoEntity!!.videoPath, outPath, speed, AVEditor.PTS.ALL, object : ExecuteCallback {
            override fun onStart(executionId: Long?) {
                dialog.show()
            }

            // Progress is shown as a percentage truncated to an integer, so 42.7 shows as "42/100"
            // and sets the bar to 42.
            override fun onProgress(progress: Float) {
                if (dialog != null && dialog.isShowing) {
                    val progressBar = dialog.findViewById<QMUIProgressBar>(R.id.progress_bar)
                    val tvProgress = dialog.findViewById<TextView>(R.id.tv_progress)
                    if (tvProgress != null) tvProgress.text = String.format("%s/%s", progress.toInt(), 100)
                    progressBar?.setProgress(progress.toInt())
                }
            }

            override fun onSuccess(executionId: Long) {
                // Dismissing the dialog and opening the player run 200 ms after success. The
                // player gets the output path and the isExternalPreviewVideo flag.
                Handler().postDelayed({
                    dialog?.dismiss()
                    ToastUtils.s(this@SpeedVideoActivity, "变速成功")
                    val intent = Intent(this@SpeedVideoActivity, VideoPlayActivity::class.java)
                    intent.putExtra("videoPath", outPath)
                    intent.putExtra("isExternalPreviewVideo", true)
                    this@SpeedVideoActivity.startActivity(intent)
                }, 200)
            }

            // The error text from the editor is shown to the user as a toast.
            override fun onFailure(executionId: Long, error: String?) {
                if (dialog != null) {
                    dialog.dismiss()
                    ToastUtils.s(this@SpeedVideoActivity, error)
                }
            }

            override fun onCancel(executionId: Long) {
                dialog?.dismiss()
            }

            // FFmpeg log messages go to Logcat at error level, whatever their actual severity.
            override fun onFFmpegExecutionMessage(logMessage: LogMessage?) {
                Log.e("onFFmpegExecution", "$logMessage")
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {

    }

    /**
     * Each surface change replaces the player: it stops and releases the old one, then prepares
     * the video synchronously and starts it. Playback begins only when a video entity was loaded.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        if (mVideoEntity != null) {
            if (this.mediaPlayer != null) {
                mediaPlayer?.stop()
                mediaPlayer?.release()
            }
            mediaPlayer = MediaPlayer()
            mediaPlayer!!.setDataSource(mVideoEntity?.videoPath)
            mediaPlayer!!.setDisplay(holder)
            mediaPlayer!!.prepare()
            mediaPlayer!!.start()
            mIsPaused = false
            findViewById<ImageView>(R.id.iv_play_status).visibility = View.GONE

        }
    }

    /**
     * The player is set to null after release, so the tap handler's ?. calls do nothing until a
     * new surface builds a new player.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    private fun changeSurfaceSize(videoWidth: Int, videoHeight: Int) {
        val constraintLayout = findViewById<ConstraintLayout>(R.id.surface_container)
        // This is posted so the container has been laid out; before layout its height is 0 and the
        // division below would not give a usable size.
        constraintLayout.post {
            val containerHeight = constraintLayout.height
            val containerWidth = ScreenUtils.getScreenWidth(this)
            // The larger ratio is used so the video fits in both directions with its aspect ratio
            // kept. For example, a 1920x1080 video in a container 1080 wide and 1500 tall gives
            // max(0.72, 1.778) = 1.778, so the surface becomes 1080x607. The width is taken from
            // the screen, not from the container.
            val scale = Math.max(videoHeight / containerHeight.toFloat(), videoWidth / containerWidth.toFloat())
            val params = findViewById<SurfaceView>(R.id.surface).layoutParams as ConstraintLayout.LayoutParams
            params.width = (videoWidth / scale).toInt()
            params.height = (videoHeight / scale).toInt()
            // The 0.5 biases center the resized surface in the container.
            params.verticalBias = 0.5f
            params.horizontalBias = 0.5f
            findViewById<SurfaceView>(R.id.surface).layoutParams = params
        }
    }

}
