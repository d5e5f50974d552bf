/*
 * Drives MainActivity under Robolectric. JUnit makes a new test object for each test, so each test
 * gets a freshly started home screen, and it clicks views to check page switching, the tip and
 * banner pages, the media-permission prompt and the hand-over from the picker to a tool. Started
 * activities come from the application shadow, where nextStartedActivity takes the oldest intent
 * off the queue, so each intent is read once and in order.
 */
package com.synerel.mark

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.synerel.mark.model.skillData
import com.tool.ffmpeglib.entity.VideoEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun startsOnTheHomeScreen() {
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.page_home).visibility)
        assertEquals(skillData.size, home.findViewById<LinearLayout>(R.id.skill_ll).childCount)
    }

    @Test
    fun item3AndMoreShowTheTips() {
        // item3, and then tv_more after going back with tab_home, must each bring up page_tips.
        home.findViewById<View>(R.id.item3).performClick()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.page_tips).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.page_home).visibility)
        home.findViewById<View>(R.id.tab_home).performClick()
        home.findViewById<View>(R.id.tv_more).performClick()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.page_tips).visibility)
        assertEquals(skillData.size, home.findViewById<LinearLayout>(R.id.tips_ll).childCount)
    }

    @Test
    fun bannerAndTipOpenTheirPage() {
        home.findViewById<View>(R.id.banner).performClick()
        val banner = shadowOf(app).nextStartedActivity
        // Building WebPage from the banner's intent runs its onCreate, so the test can check the
        // loaded URL and the title set by setTopBar.
        val page = Robolectric.buildActivity(WebPage::class.java, banner).setup().get()
        assertEquals("https://notes.example/fx/video-editing-tips", shadowOf(page.findViewById<android.webkit.WebView>(R.id.web_view)).lastLoadedUrl)
        assertEquals("视频剪辑技巧", page.title)

        // Child 1 is the second tip, so its extras must match skillData[1].
        home.findViewById<LinearLayout>(R.id.skill_ll).getChildAt(1).performClick()
        val tip = shadowOf(app).nextStartedActivity
        assertEquals(WebPage::class.java.name, tip.component!!.className)
        assertEquals(skillData[1].title, tip.getStringExtra("data:title"))
        assertEquals(skillData[1].link, tip.getStringExtra("data:link"))
    }

    @Test
    fun permissionAskedThenRefused() {
        home.findViewById<View>(R.id.iv_crop).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        find(dialog.window!!.decorView, "允许")!!.performClick()
        val request = shadowOf(home).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO), request.requestedPermissions.toList())
        // Both permissions are answered as denied, as if the user refused. Idling the main looper
        // then runs the work the refusal posted, including the toast.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(find(ShadowToast.getLatestToast().view!!, "请允许获取相关授权"))
    }

    @Test
    fun pickedVideoReachesItsTool() {
        // With both permissions granted, the tap goes straight to the picker with no prompt
        // dialog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        home.findViewById<View>(R.id.iv_crop).performClick()
        assertTrue(shadowOf(app).nextStartedActivity.component!!.className.startsWith("com.luck.picture.lib"))
        // PictureSelectionConfig.listener is the static callback the picker was opened with, and
        // calling it delivers a pick of one video.
        PictureSelectionConfig.listener.onResult(listOf(LocalMedia().apply { realPath = "/videos/a.mp4"; fileName = "a.mp4" }))
        val tool = shadowOf(app).nextStartedActivity
        assertEquals(CropActivity::class.java.name, tool.component!!.className)
        val picked = tool.getParcelableArrayListExtra<VideoEntity>(VideoListsActivity.VIDEO_ENTITY)!!
        assertEquals("/videos/a.mp4", picked.single().videoPath)
    }

    companion object {
        /** The view under root that shows the text. */
        fun find(root: View, text: String): TextView? = when {
            // The search is depth first in child order. The first view whose whole text matches
            // wins, and a tree without one gives null.
            root is TextView && root.text.toString() == text -> root
            root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
            else -> null
        }
    }
}
