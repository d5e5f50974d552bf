/*
 * Builds the home screen of the main activity. It inflates the layout, fills a skill list, and
 * wires each tile or icon either to a navigation call on the host activity or to an editing flow.
 * Most editing flows take one path. authPerm checks the gallery permissions for the running SDK
 * level and, if they are missing, falls back to a dialog and then applyPerms. Once granted,
 * PictureSelector opens a gallery limited to one item. The chosen media is wrapped as VideoEntity
 * objects in a bundle and handed to the matching editing activity. The class holds no fields, so
 * each flow builds its own permission helper, picker and intent.
 */
package com.synerel.mark.main

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.synerel.mark.AddMarkActivity
import com.synerel.mark.ClipActivity
import com.synerel.mark.CropActivity
import com.synerel.mark.DelogoActivity
import com.synerel.mark.DelogoImageActivity
import com.synerel.mark.ImageAddMarkActivity
import com.synerel.mark.MainActivity
import com.synerel.mark.R
import com.synerel.mark.ReverseVideoActivity
import com.synerel.mark.SpeedVideoActivity
import com.synerel.mark.VideoListsActivity
import com.synerel.mark.WebPage
import com.synerel.mark.model.skillData
import com.synerel.mark.utils.GlideEngine
import com.synerel.mark.widget.SkillView
import com.blankj.utilcode.util.ToastUtils
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.tbruyelle.rxpermissions3.RxPermissions
import com.tool.ffmpeglib.entity.VideoEntity

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import java.util.ArrayList

/**
 * Several click handlers cast the host to MainActivity, so this fragment must be attached to a
 * MainActivity or those taps throw ClassCastException.
 */
class HomeFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    /**
     * All listeners are attached here rather than in onCreateView because requireView() only
     * returns the view once onCreateView has returned it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // One SkillView is created per entry in skillData, in list order. An empty list leaves
        // skill_ll empty. The view is inflated afresh each time the fragment's view is recreated,
        // so entries are not added twice.
        skillData.forEach {
            val skill = SkillView(activity)
            skill.setData(it)
            // The container is looked up again on each pass. Each SkillView already holds its data
            // from setData before it is attached.
            requireView().findViewById<LinearLayout>(R.id.skill_ll).addView(skill)
        }

        // The banner opens WebPage with two string extras, a page title and a page link. The keys
        // "data:title" and "data:link" must match what WebPage reads.
        requireView().findViewById<ImageView>(R.id.banner).setOnClickListener {
            val intent = Intent(activity, WebPage::class.java)
            intent.putExtra(
                "data:title",
                "视频剪辑技巧"
            )
            intent.putExtra(
                "data:link",
                "https://notes.example/fx/video-editing-tips"
            )
            startActivity(intent)
        }

        // The first two tiles lead to the image and video watermark flows. Both go through the
        // permission check before any picker opens.
        requireView().findViewById<LinearLayout>(R.id.item1).setOnClickListener {
            addImageMark()
        }
        requireView().findViewById<LinearLayout>(R.id.item2).setOnClickListener {
            addVideoMark()
        }

        // Tile item3 does not open an editor. It asks the host to switch to position 1.
        requireView().findViewById<LinearLayout>(R.id.item3).setOnClickListener {
            (activity as MainActivity).setPos(1)
        }

        // Each icon below maps one to one onto a private flow method. Only iv_reverse bypasses
        // authPerm.
        requireView().findViewById<ImageView>(R.id.iv_clip).setOnClickListener {
            clipVideo()
        }

        // The "more" text calls the host's selectTab with index 1, which differs from item3's
        // setPos(1).
        requireView().findViewById<TextView>(R.id.tv_more).setOnClickListener {
            (activity as MainActivity).selectTab(1)
        }

        // Merge has its own screen, so this icon only checks permission and starts
        // MergeVideoActivity without a picker.
        requireView().findViewById<ImageView>(R.id.iv_merge).setOnClickListener {
            mergeVideo()
        }

        requireView().findViewById<ImageView>(R.id.iv_delogo).setOnClickListener {
            delogo()
        }

        requireView().findViewById<ImageView>(R.id.iv_delogo_image).setOnClickListener {
            delogoImage()
        }

        requireView().findViewById<ImageView>(R.id.iv_crop).setOnClickListener {
            cropVideo()
        }

        requireView().findViewById<ImageView>(R.id.video_speed).setOnClickListener {
            speedVideo()
        }

        requireView().findViewById<ImageView>(R.id.iv_reverse).setOnClickListener {
            reverseVideo()
        }
    }

    // Runs the callback when the storage/media permission is held, otherwise asks the user first.
    private fun authPerm(callback: PermissionCallback) {
        when {
            // Below API 33 (TIRAMISU) the broad READ_EXTERNAL_STORAGE permission governs gallery
            // access. From 33 on, READ_MEDIA_IMAGES and READ_MEDIA_VIDEO are checked instead, as
            // pickers in this class open both images and videos through this same check.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && RxPermissions(this).isGranted(
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) -> {
                callback.onGranted()
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && RxPermissions(this).isGranted(
                Manifest.permission.READ_MEDIA_IMAGES
            ) && RxPermissions(this).isGranted(Manifest.permission.READ_MEDIA_VIDEO) -> {
                callback.onGranted()
            }
            else -> {
                // The dialog text depends on the same SDK split as the checks above. It names
                // broad storage access below TIRAMISU and album access from TIRAMISU on.
                var msg = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) "选择图片需要获取您存储权限是否允许？" else "选择图片需要获取您的读取相册权限是否允许？"
                // The dialog only explains why access is needed before the system prompt. The
                // negative action just dismisses it, so the callback is never called on refusal.
                QMUIDialog.MessageDialogBuilder(activity)
                    .setMessage(msg)
                    .addAction(QMUIDialogAction("不允许") { dialog, _ -> dialog.dismiss() })
                    .addAction(QMUIDialogAction("允许") { dialog, _ ->
                        dialog.dismiss()
                        // The system request is made only after the user accepts the explanation.
                        // It then repeats the SDK-dependent permission set through applyPerms.
                        applyPerms(callback)
                    }).create().show()
            }
        }

    }

    /**
     * Asks the system for the same SDK-dependent permissions that authPerm checks. The callback is
     * invoked only when the request emits true.
     */
    private fun applyPerms(callback: PermissionCallback) {
        // The split must match authPerm's. Otherwise the fragment could request one set of
        // permissions and then check another.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // RxPermissions emits on a background-neutral stream. observeOn(mainThread) makes sure
            // the callback, which opens UI, runs on the main thread.
            RxPermissions(this).request(
                Manifest.permission.READ_EXTERNAL_STORAGE,
            )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { granted ->
                    if (granted) {
                        callback.onGranted()
                    } else {
                        ToastUtils.showLong("请允许获取相关授权")
                    }
                }
        } else {
            // When several permissions are requested together, RxPermissions.request emits a
            // single boolean that is true only if every one of them is granted. So denying either
            // media permission leads to the toast.
            RxPermissions(this).request(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
            )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { granted ->
                    if (granted) {
                        callback.onGranted()
                    } else {
                        ToastUtils.showLong("请允许获取相关授权")
                    }
                }
        }

    }

    /**
     * Contract for authPerm and applyPerms: onGranted runs once the permission is held. In this
     * class onDenied is never called; a refusal ends in a dismissed dialog or a toast.
     */
    interface PermissionCallback {
        /**
         * Called on the main thread by both authPerm and applyPerms, so implementations may open
         * UI directly.
         */
        fun onGranted()
        fun onDenied()
    }


    /**
     * Speed change flow: permission, then a single video of at least 3 seconds, then
     * SpeedVideoActivity.
     */
    private fun speedVideo() {
        authPerm(object : PermissionCallback{
            override fun onGranted() {
                // The picker is created with this@HomeFragment because inside the anonymous
                // callback, this refers to the PermissionCallback object. Camera capture and video
                // preview are turned off, and videoMinSecond(3) filters out clips shorter than 3
                // seconds.
                PictureSelector.create(this@HomeFragment)
                    .openGallery(PictureMimeType.ofVideo())
                    .isCamera(false)
                    .maxSelectNum(1)
                    .videoMinSecond(3)
                    .isPreviewVideo(false)
                    .imageEngine(GlideEngine.createGlideEngine())
                    .forResult(object : OnResultCallbackListener<LocalMedia> {
                        // With maxSelectNum(1) the result normally holds a single LocalMedia. The
                        // loop still converts whatever list comes back.
                        override fun onResult(result: List<LocalMedia>) {
                            val videoList = ArrayList<VideoEntity>()
                            for (media in result) {
                                // The id is narrowed with toInt(). Name, real path, duration and
                                // size are copied as reported by the picker, and the last argument
                                // is always true in this class.
                                videoList.add(
                                    VideoEntity(
                                        media.id.toInt(),
                                        media.fileName,
                                        media.realPath,
                                        media.duration,
                                        media.size,
                                        true
                                    )
                                )
                            }
                            // VideoEntity objects must be Parcelable for putParcelableArrayList.
                            // The list travels under VideoListsActivity.VIDEO_ENTITY, the same key
                            // every flow here uses, so receiving activities read it under that
                            // name.
                            val bundle = Bundle()
                            bundle.putParcelableArrayList(VideoListsActivity.VIDEO_ENTITY, videoList)
                            val intent = Intent(
                                activity,
                                SpeedVideoActivity::class.java
                            )
                            intent.putExtras(bundle)
                            startActivity(intent)
                        }

                        // Backing out of the picker does nothing. The user stays on the home
                        // screen with no message.
                        override fun onCancel() {
                        }
                    })
            }

            // Never reached from this class, since neither authPerm nor applyPerms calls onDenied.
            override fun onDenied() {
            }

        })

    }

    /**
     * Reverse flow: unlike the other pickers here, it opens the video gallery without calling
     * authPerm first. It then sends one video of at least 3 seconds to ReverseVideoActivity.
     */
    private fun reverseVideo() {
       // Here this is already the fragment, because the call is not nested inside a
       // PermissionCallback.
       PictureSelector.create(this)
           .openGallery(PictureMimeType.ofVideo())
           .isCamera(false)
           .maxSelectNum(1)
           .videoMinSecond(3)
           .isPreviewVideo(false)
           .imageEngine(GlideEngine.createGlideEngine())
           .forResult(object : OnResultCallbackListener<LocalMedia> {
               // Same conversion and bundling as the other flows, ending in ReverseVideoActivity.
               override fun onResult(result: List<LocalMedia>) {
                   val videoList = ArrayList<VideoEntity>()
                   for (media in result) {
                       videoList.add(
                           VideoEntity(
                               media.id.toInt(),
                               media.fileName,
                               media.realPath,
                               media.duration,
                               media.size,
                               true
                           )
                       )
                   }
                   val bundle = Bundle()
                   bundle.putParcelableArrayList(VideoListsActivity.VIDEO_ENTITY, videoList)
                   val intent = Intent(
                       activity,
                       ReverseVideoActivity::class.java
                   )
                   intent.putExtras(bundle)
                   startActivity(intent)
               }

               override fun onCancel() {
               }
           })
    }


    /**
     * Crop flow: the same gate and picker settings as speedVideo, with the result sent to
     * CropActivity.
     */
    private fun cropVideo() {
        authPerm(object : PermissionCallback{
            override fun onGranted() {
                // The settings match the other video pickers: one item, no camera, no preview, and
                // at least 3 seconds.
                PictureSelector.create(this@HomeFragment)
                    .openGallery(PictureMimeType.ofVideo())
                    .isCamera(false)
                    .maxSelectNum(1)
                    .videoMinSecond(3)
                    .isPreviewVideo(false)
                    .imageEngine(GlideEngine.createGlideEngine())
                    .forResult(object : OnResultCallbackListener<LocalMedia> {
                        override fun onResult(result: List<LocalMedia>) {
                            val videoList = ArrayList<VideoEntity>()
                            for (media in result) {
                                videoList.add(
                                    VideoEntity(
                                        media.id.toInt(),
                                        media.fileName,
                                        media.realPath,
                                        media.duration,
                                        media.size,
                                        true
                                    )
                                )
                            }
                            val bundle = Bundle()
                            bundle.putParcelableArrayList(VideoListsActivity.VIDEO_ENTITY, videoList)
                            val intent = Intent(
                                activity,
                                CropActivity::class.java
                            )
                            intent.putExtras(bundle)
                            startActivity(intent)
                        }

                        override fun onCancel() {
                        }
                    })
            }

            override fun onDenied() {
            }

        })


    }

    /**
     * Image logo-removal flow. It picks a single image, not a video, and passes it as a
     * VideoEntity to DelogoImageActivity.
     */
    private fun delogoImage() {
        authPerm(object : PermissionCallback{
            override fun onGranted() {
                // ofImage() limits the gallery to pictures, so the video-specific options in this
                // chain have no clip to filter.
                PictureSelector.create(this@HomeFragment)
                    .openGallery(PictureMimeType.ofImage())
                    .isCamera(false)
                    .maxSelectNum(1)
                    .videoMinSecond(3)
                    .isPreviewVideo(false)
                    .imageEngine(GlideEngine.createGlideEngine())
                    .forResult(object : OnResultCallbackListener<LocalMedia> {
                        // For an image, the picker's duration field is copied into the entity as
                        // it is reported.
                        override fun onResult(result: List<LocalMedia>) {
                            val videoList = ArrayList<VideoEntity>()
                            for (media in result) {
                                videoList.add(
                                    VideoEntity(
                                        media.id.toInt(),
                                        media.fileName,
                                        media.realPath,
                                        media.duration,
                                        media.size,
                                        true
                                    )
                                )
                            }
                            val bundle = Bundle()
                            bundle.putParcelableArrayList(VideoListsActivity.VIDEO_ENTITY, videoList)
                            val intent = Intent(
                                activity,
                                DelogoImageActivity::class.java
                            )
                            intent.putExtras(bundle)
                            startActivity(intent)
                        }

                        override fun onCancel() {
                        }
                    })
            }

            override fun onDenied() {
            }

        })

    }

    /**
     * Video logo-removal flow: one video of at least 3 seconds is sent to DelogoActivity.
     */
    private fun delogo() {
        authPerm(object : PermissionCallback{
            override fun onGranted() {
                PictureSelector.create(this@HomeFragment)
                    .openGallery(PictureMimeType.ofVideo())
                    .isCamera(false)
                    .maxSelectNum(1)
                    .videoMinSecond(3)
                    .isPreviewVideo(false)
                    .imageEngine(GlideEngine.createGlideEngine())
                    .forResult(object : OnResultCallbackListener<LocalMedia> {
                        override fun onResult(result: List<LocalMedia>) {
                            val videoList = ArrayList<VideoEntity>()
                            for (media in result) {
                                videoList.add(
                                    VideoEntity(
                                        media.id.toInt(),
                                        media.fileName,
                                        media.realPath,
                                        media.duration,
                                        media.size,
                                        true
                                    )
                                )
                            }
                            val bundle = Bundle()
                            bundle.putParcelableArrayList(VideoListsActivity.VIDEO_ENTITY, videoList)
                            val intent = Intent(
                                activity,
                                DelogoActivity::class.java
                            )
                            intent.putExtras(bundle)
                            startActivity(intent)
                        }

                        override fun onCancel() {
                        }
                    })
            }

            override fun onDenied() {
            }

        })

    }

    /**
     * Image watermark flow. It is the only image picker here without the video-only options, and
     * its result goes to ImageAddMarkActivity.
     */
    private fun addImageMark() {
        authPerm(object : PermissionCallback{
            override fun onGranted() {
                // One image, camera disabled. The Glide engine supplies thumbnail loading for the
                // gallery grid.
                PictureSelector.create(this@HomeFragment)
                    .openGallery(PictureMimeType.ofImage())
                    .isCamera(false)
                    .maxSelectNum(1)
                    .imageEngine(GlideEngine.createGlideEngine())
                    .forResult(object : OnResultCallbackListener<LocalMedia> {
                        override fun onResult(result: List<LocalMedia>) {
                            val videoList = ArrayList<VideoEntity>()
                            for (media in result) {
                                videoList.add(
                                    VideoEntity(
                                        media.id.toInt(),
                                        media.fileName,
                                        media.realPath,
                                        media.duration,
                                        media.size,
                                        true
                                    )
                                )
                            }
                            val bundle = Bundle()
                            bundle.putParcelableArrayList(VideoListsActivity.VIDEO_ENTITY, videoList)
                            val intent = Intent(
                                activity,
                                ImageAddMarkActivity::class.java
                            )
                            intent.putExtras(bundle)
                            startActivity(intent)
                        }

                        override fun onCancel() {
                        }
                    })
            }

            override fun onDenied() {
            }

        })

    }

    /**
     * Video watermark flow: one video of at least 3 seconds is sent to AddMarkActivity.
     */
    private fun addVideoMark() {
        authPerm(object : PermissionCallback{
            override fun onGranted() {
                // The builder calls are in a different order than in the other flows. Each call
                // sets an independent option, so the order does not change the result.
                PictureSelector.create(this@HomeFragment)
                    .openGallery(PictureMimeType.ofVideo())
                    .maxSelectNum(1)
                    .isCamera(false)
                    .videoMinSecond(3)
                    .isPreviewVideo(false)
                    .imageEngine(GlideEngine.createGlideEngine())
                    .forResult(object : OnResultCallbackListener<LocalMedia> {
                        override fun onResult(result: List<LocalMedia>) {
                            val videoList = ArrayList<VideoEntity>()
                            for (media in result) {
                                videoList.add(
                                    VideoEntity(
                                        media.id.toInt(),
                                        media.fileName,
                                        media.realPath,
                                        media.duration,
                                        media.size,
                                        true
                                    )
                                )
                            }
                            val bundle = Bundle()
                            bundle.putParcelableArrayList(VideoListsActivity.VIDEO_ENTITY, videoList)
                            val intent = Intent(
                                activity,
                                AddMarkActivity::class.java
                            )
                            intent.putExtras(bundle)
                            startActivity(intent)
                        }

                        override fun onCancel() {
                        }
                    })
            }

            override fun onDenied() {
            }

        })

    }

    /**
     * The merge flow gates only on permission. The merge screen picks its own inputs, so no bundle
     * is passed.
     */
    private fun mergeVideo() {
        authPerm(object : PermissionCallback{
            override fun onGranted() {
                // context is used instead of activity. Both refer to the host while the fragment
                // is attached, which a click implies.
                startActivity(Intent(context,MergeVideoActivity::class.java))
            }

            override fun onDenied() {
            }

        })

    }

    /**
     * Clip flow: one video of at least 3 seconds is sent to ClipActivity.
     */
    private fun clipVideo() {
        authPerm(object : PermissionCallback{
            override fun onGranted() {
                PictureSelector.create(this@HomeFragment)
                    .openGallery(PictureMimeType.ofVideo())
                    .isCamera(false)
                    .maxSelectNum(1)
                    .videoMinSecond(3)
                    .isPreviewVideo(false)
                    .imageEngine(GlideEngine.createGlideEngine())
                    .forResult(object : OnResultCallbackListener<LocalMedia> {
                        // Builds the same single-entry list under the same bundle key as every
                        // other picker here.
                        override fun onResult(result: List<LocalMedia>) {
                            val videoList = ArrayList<VideoEntity>()
                            for (media in result) {
                                videoList.add(
                                    VideoEntity(
                                        media.id.toInt(),
                                        media.fileName,
                                        media.realPath,
                                        media.duration,
                                        media.size,
                                        true
                                    )
                                )
                            }
                            val bundle = Bundle()
                            bundle.putParcelableArrayList(VideoListsActivity.VIDEO_ENTITY, videoList)
                            val intent = Intent(
                                activity,
                                ClipActivity::class.java
                            )
                            intent.putExtras(bundle)
                            startActivity(intent)
                        }

                        // Cancelling leaves no trace. The permission already granted stays in
                        // place for the next attempt.
                        override fun onCancel() {
                        }
                    })
            }

            override fun onDenied() {
            }

        })
    }
}
