/*
 * Lets the user pick videos with PictureSelector and keeps their real paths in paths, listing
 * their file names. On a tap, it passes the paths to AVEditor.merge in the order picked and plays
 * the joined output. paths is the only state shared between the pick tap and the merge tap.
 */
package com.synerel.mark.main

import android.os.Bundle

import com.synerel.mark.BaseActivity
import com.synerel.mark.R
import com.synerel.mark.utils.GlideEngine
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.luck.picture.lib.tools.ToastUtils
import com.tool.ffmpeglib.AVEditor

import kotlinx.android.synthetic.main.activity_merge.*

/** 视频合并: joins the picked videos in the order picked. */
class MergeVideoActivity : BaseActivity() {
    private val paths = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_merge)
        setTopBar(top_bar, "视频合并")
        btn_pick.setOnClickListener {
            PictureSelector.create(this)
                .openGallery(PictureMimeType.ofVideo())
                .isCamera(false)
                .isPreviewVideo(false)
                .imageEngine(GlideEngine.createGlideEngine())
                .forResult(object : OnResultCallbackListener<LocalMedia> {
                    override fun onResult(result: List<LocalMedia>) {
                        // The list is cleared first, so a new pick replaces the old one instead of
                        // adding to it. A cancelled pick leaves it as it was.
                        paths.clear()
                        result.forEach { paths.add(it.realPath) }
                        tv_list.text = result.joinToString("\n") { it.fileName }
                    }

                    override fun onCancel() {
                    }
                })
        }
        btn_merge.setOnClickListener {
            // This check comes before showAd, so a tap with fewer than two videos only shows the
            // hint and keeps the one ad for a real run.
            if (paths.size < 2) {
                ToastUtils.s(this, "请选择至少两个视频")
                return@setOnClickListener
            }
            if (showAd()) return@setOnClickListener
            val outPath = "sdcard/aveditor/merge_${System.currentTimeMillis()}.mp4"
            AVEditor.merge(paths, outPath, progressCallback { playVideo(outPath) })
        }
    }
}
