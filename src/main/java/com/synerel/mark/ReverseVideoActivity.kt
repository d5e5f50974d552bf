/*
 * Plays a selected video in a surface and lets the user reverse it into a new MP4 file. The video
 * comes from the launching intent, and its size is used to scale the surface to fit. Playback
 * follows the surface lifecycle: a new player is made on each surface change and released when the
 * surface is destroyed, and tapping the surface toggles pause. Reversing may first show a reward
 * ad, then runs the reverse job with a progress dialog and opens the result in VideoPlayActivity.
 */
package com.synerel.mark

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.SurfaceHolder
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.synerel.mark.ad.AdSdk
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

import kotlinx.android.synthetic.main.activity_reverse.*

class ReverseVideoActivity : BaseActivity() ,SurfaceHolder.Callback{

    // Mirrors the player state for the tap toggle; surfaceChanged resets it to false because
    // playback restarts there.
    private var mIsPaused = false

    var mediaPlayer: MediaPlayer? = null

    private var w: Float = 0f
    private var h: Float = 0f
    private var x: Float = 0f
    private var y: Float = 0f



    private var mVideoEntity: VideoEntity? = null
    private var mVideoInfo: VideoInfo? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reverse)
        surface.holder.addCallback(this)
        top_bar.addLeftBackImageButton().apply {
            setImageResource(R.drawable.back)
            setOnClickListener {
                finish()
            }
        }
        top_bar.setTitle("视频倒放")
        title = "视频倒放"
        // The intent must carry a video entity, because the !! on the next line throws if it is
        // null.
        mVideoEntity = videoEntity
        mVideoInfo = VideoUitls.getVideoInfo(mVideoEntity!!.videoPath)
        // 动态缩放一下控件大小

        changeSurfaceSize(mVideoInfo!!.videoWidth.toInt(), mVideoInfo!!.videoHeight.toInt())

        surface.setOnClickListener {
            if (mIsPaused) {
                iv_play_status.visibility = View.GONE
                mediaPlayer?.start()
            }else {
                iv_play_status.visibility = View.VISIBLE
                mediaPlayer?.pause()
            }
            // Flipped after acting, so the first tap, made while playing, pauses and shows the
            // play icon.
            mIsPaused = !mIsPaused
        }
        btn_reverse.setOnClickListener{
            reverse()
        }

    }


    // Reads only the first entry of the parcelable list stored under VIDEO_ENTITY, and returns
    // null when there are no extras or no list.
    private val videoEntity: VideoEntity?
        get() {
            intent?.extras?.apply {
                getParcelableArrayList<VideoEntity>(VideoListsActivity.VIDEO_ENTITY)?.apply {
                    return get(0)
                }
            }
            return null
        }

    // Starts at 0 and grows only in the ad branch. With ads on, the first call shows the reward ad
    // and returns without reversing. The count then stays at 1, so each later call reverses.
    private var adShowCnt :Int= 0
        fun reverse(){
            if (adShowCnt % 3 == 0 && AdSdk.getInstance().isAdOpen){
                ++ adShowCnt
                AdSdk.getInstance().showReward(this)
                return
            }
            // The timestamp gives each output a distinct name, so earlier results are not
            // overwritten.
            val targetPath = "sdcard/aveditor/reverse_${System.currentTimeMillis()}.mp4"
            val context = this
            val builder = QMUITipDialog.CustomBuilder(context).setContent(R.layout.layout_progress)
            val dialog: QMUITipDialog? = builder.create()
            try {
                AVEditor.reverse(mVideoEntity!!.videoPath, targetPath,true,true, object:ExecuteCallback{
                    override fun onStart(executionId: Long?) {
                        dialog!!.show()
                    }

                    override fun onProgress(progress: Float) {
                        if (dialog != null && dialog.isShowing()) {
                            val progressBar = dialog.findViewById<QMUIProgressBar>(R.id.progress_bar)
                            val tvProgress = dialog.findViewById<TextView>(R.id.tv_progress)
                            // The value is capped at 99, so the dialog shows "99/100" until
                            // onSuccess dismisses it. The bar never reads complete before the file
                            // is done.
                            var percent = progress.toInt()
                            if (percent >= 100) {
                                percent = 99
                            }
                            tvProgress?.apply {
                                text = String.format("%s/%s", percent, 100)
                            }
                            progressBar?.apply {
                                setProgress(percent)
                            }
                        }

                    }

                    override fun onSuccess(executionId: Long) {
                        // Waits 200 ms before dismissing the dialog and opening the result in
                        // VideoPlayActivity, marked as an external preview.
                        android.os.Handler().postDelayed({
                            if (dialog != null) {
                                dialog.dismiss()
                            }
                            ToastUtils.s(context, "处理成功")
                            val intent= Intent(context,VideoPlayActivity::class.java)
                            intent.putExtra("videoPath", targetPath)
                            intent.putExtra("isExternalPreviewVideo", true)
                            startActivity(intent)
                        }, 200)
                    }

                    override fun onFailure(executionId: Long, errorMessage: String?) {
                        if (dialog != null) {
                            dialog.dismiss()
                            ToastUtils.s(context, errorMessage)
                        }
                    }

                    override fun onCancel(executionId: Long) {
                        if (dialog != null) {
                            dialog.dismiss()
                        }
                    }

                    override fun onFFmpegExecutionMessage(logMessage: LogMessage?) {
                        Log.e("onFFmpegExecution","$logMessage")
                    }
                })
            }catch (e:Exception) {
                // Covers errors thrown while starting the job; errors during the job arrive
                // through onFailure instead.
                ToastUtils.s(context, e.toString())
            }
        }



    override fun onDestroy() {

    super.onDestroy()
}


    override fun surfaceCreated(holder: SurfaceHolder) {

    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Stops and releases any earlier player before making a new one. prepare() is synchronous,
        // so start() runs on a ready player.
        if (mVideoEntity != null){
            if(mediaPlayer != null) {
                mediaPlayer?.stop()
                mediaPlayer?.release()
            }
            val player = MediaPlayer()
            mediaPlayer = player
            player.setDataSource(mVideoEntity?.videoPath)
            player.setDisplay(holder)
            player.prepare()
            player.start()
            mIsPaused = false
            iv_play_status.visibility = View.GONE
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        mediaPlayer?.stop()
        mediaPlayer?.release()
        // Nulling the field makes the tap handler's safe calls do nothing until the next
        // surfaceChanged.
        mediaPlayer = null
    }


    private fun changeSurfaceSize(videoWidth:Int, videoHeight:Int) {
        // Posted so the container has been laid out and has a real height. Before layout it would
        // be 0.
        surface_container.post {
            val containerHeight = surface_container.height  // 得到surface父容器的高度
            val containerWidth = ScreenUtils.getScreenWidth(this)
            // Uses the larger of the two shrink factors so the video fits both sides and keeps its
            // aspect. Example: a 1920x1080 video in a 1080x1500 container gives max(0.72, 1.78) =
            // 1.78, so the surface becomes 1080x607, centred by the 0.5 biases.
            val ratio = Math.max(videoHeight / containerHeight.toFloat(), videoWidth / containerWidth.toFloat())
            val layoutParams = surface.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.width = (videoWidth / ratio).toInt()
            layoutParams.height = (videoHeight / ratio).toInt()
            layoutParams.verticalBias = 0.5f
            layoutParams.horizontalBias = 0.5f
            surface.layoutParams = layoutParams
        }
    }

}
