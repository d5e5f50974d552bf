/*
 * Gives every tool screen the same steps. It reads the picked item from the intent and sets up the
 * top bar. On a tap, showAd decides between a reward ad and the work. The work is an AVEditor call
 * wrapped in progressCallback, whose onDone ends in playVideo or showImage with the output path.
 * pickedEntity reads the intent on each access and throws when the extra is missing or holds an
 * empty list. adShowCnt is the only state, and it lives in each screen instance.
 */
package com.synerel.mark

import android.content.Intent
import android.util.Log
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.synerel.mark.ad.AdSdk
import com.luck.picture.lib.tools.ToastUtils
import com.qmuiteam.qmui.widget.QMUIProgressBar
import com.qmuiteam.qmui.widget.QMUITopBar
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import com.tool.ffmpeglib.callback.ExecuteCallback
import com.tool.ffmpeglib.entity.LogMessage
import com.tool.ffmpeglib.entity.VideoEntity

import java.io.File

/** The screens' common base, with what the tool screens share. */
open class BaseActivity : AppCompatActivity() {
    /**
     * Every new screen starts at 0. After the first ad it is 1, and 1 % 3 = 1, so the test in
     * showAd fails from then on.
     */
    private var adShowCnt = 0

    /** The first picked item that HomeFragment hands on under VIDEO_ENTITY. */
    protected val pickedEntity: VideoEntity
        get() = intent.getParcelableArrayListExtra<VideoEntity>(VideoListsActivity.VIDEO_ENTITY)!![0]

    /** Shows the back button and the title on the screen's top bar. */
    protected fun setTopBar(topBar: QMUITopBar, text: String) {
        topBar.addLeftBackImageButton().apply {
            setImageResource(R.drawable.back)
            setOnClickListener { finish() }
        }
        topBar.setTitle(text)
        title = text
    }

    /**
     * While ads are open, a tap shows a reward ad instead of doing the work, and true is returned.
     * As on the other tool screens, the count moves only then, so that is the first tap alone.
     */
    protected fun showAd(): Boolean {
        if (adShowCnt % 3 == 0 && AdSdk.getInstance().isAdOpen) {
            adShowCnt++
            AdSdk.getInstance().showReward(this)
            return true
        }
        return false
    }

    /** Opens the preview of a new video. */
    protected fun playVideo(path: String) {
        val intent = Intent(this, VideoPlayActivity::class.java)
        intent.putExtra("videoPath", path)
        intent.putExtra("isExternalPreviewVideo", true)
        startActivity(intent)
    }

    /** Shows a new image in place of the old one and names its file. */
    protected fun showImage(view: ImageView, path: String) {
        Glide.with(this).load(File(path)).into(view)
        ToastUtils.s(this, "已保存：$path")
    }

    /** Shows layout_progress while ffmpeg runs, the error when it fails, and then runs onDone. */
    protected fun progressCallback(onDone: () -> Unit): ExecuteCallback = object : ExecuteCallback {
        // The dialog is built when progressCallback is called, so each tap gets its own dialog,
        // which the callbacks below show and dismiss.
        val dialog: QMUITipDialog = QMUITipDialog.CustomBuilder(this@BaseActivity)
            .setContent(R.layout.layout_progress)
            .create()

        override fun onStart(executionId: Long?) = dialog.show()

        override fun onProgress(progress: Float) {
            // ?. skips a view the dialog does not hold. The float is cut, not rounded: 42.7 shows
            // 42/100 and sets the bar to 42.
            dialog.findViewById<TextView>(R.id.tv_progress)?.text =
                String.format("%s/%s", progress.toInt(), 100)
            dialog.findViewById<QMUIProgressBar>(R.id.progress_bar)?.progress = progress.toInt()
        }

        // onDone runs only here, after the dialog is gone; failure and cancel never call it.
        override fun onSuccess(executionId: Long) {
            dialog.dismiss()
            onDone()
        }

        // The error text goes into a toast as it is given, and the screen stays open.
        override fun onFailure(executionId: Long, error: String?) {
            dialog.dismiss()
            ToastUtils.s(this@BaseActivity, error)
        }

        override fun onCancel(executionId: Long) = dialog.dismiss()

        // Every ffmpeg log line goes to Logcat at error level, whatever its own level.
        override fun onFFmpegExecutionMessage(logMessage: LogMessage?) {
            Log.e("onFFmpegExecution", "$logMessage")
        }
    }
}
