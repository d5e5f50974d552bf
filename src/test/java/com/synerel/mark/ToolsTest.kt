/*
 * Runs each tool end to end under Robolectric, starting the real ffmpeg and ffprobe programs as
 * processes, so both must be on the PATH. open builds the home screen, taps an entry and answers
 * the picker. The test then drives the tool through its views, played or savedImage waits for the
 * result, and size, seconds and diff measure the output file. Inputs are made with ffmpeg's lavfi
 * sources under samples in the working directory and are rewritten on each test that uses them.
 */
package com.synerel.mark

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.tools.DoubleUtils
import com.luck.picture.lib.tools.ToastUtils
import com.qmuiteam.qmui.widget.QMUISeekBar
import com.synerel.mark.HomeTest.Companion.find
import com.synerel.mark.crop.OverlayView
import com.synerel.mark.main.MergeVideoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/** Each tool from its home entry to its output, on real ffmpeg. */
@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    private val app = shadowOf(RuntimeEnvironment.getApplication())

    @Before
    fun letToastsAndPickersShow() {
        // PictureSelector drops a toast within 1.5 s of the one before, and a picker within 0.8 s.
        for (type in listOf(ToastUtils::class.java, DoubleUtils::class.java)) {
            // Each class must hold exactly one declared field whose name starts with last, or
            // single throws. It is set to 0 so the last time lies far in the past.
            type.declaredFields.single { it.name.startsWith("last") }.apply { isAccessible = true }.setLong(null, 0)
        }
    }

    @Test
    fun cropKeepsTheOverlayRectangle() {
        val crop = open<CropActivity>(R.id.iv_crop, sample)
        crop.findViewById<View>(R.id.rate_4_3).performClick()
        val overlay = crop.findViewById<OverlayView>(R.id.over_view)
        val rect = overlay.cropViewRect
        // Dragging a corner keeps the chosen ratio.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to rect.right, MotionEvent.ACTION_MOVE to rect.right - 60, MotionEvent.ACTION_UP to rect.right - 60)) {
            overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, rect.bottom, 0))
        }
        // The sample is 240 pixels high, so this ratio turns the overlay's view pixels into video
        // pixels.
        val scale = 240f / crop.findViewById<View>(R.id.crop_container).height
        find(crop.window.decorView, "裁切")!!.performClick()
        val out = played()
        // Each side is rounded down to an even number: 213.7 becomes 213 and then 212.
        assertEquals(listOf((rect.width() * scale).toInt() / 2 * 2, (rect.height() * scale).toInt() / 2 * 2), size(out))
        // 4:3 is about 1.333, so the dragged rectangle must still be near it.
        assertTrue(rect.width() / rect.height() in 1.3f..1.36f)
    }

    @Test
    fun delogoKeepsSizeAndLength() {
        val delogo = open<DelogoActivity>(R.id.iv_delogo, sample)
        find(delogo.window.decorView, "去除水印")!!.performClick()
        val out = played()
        assertEquals(listOf(320, 240), size(out))
        assertEquals(4.0, seconds(out), 0.1)
    }

    @Test
    fun speedFromTheSeekBar() {
        val speed = open<SpeedVideoActivity>(R.id.video_speed, sample)
        speed.findViewById<QMUISeekBar>(R.id.seek_bar).currentProgress = 3
        assertEquals("x2.0", speed.findViewById<android.widget.TextView>(R.id.peed_info).text)
        find(speed.window.decorView, "变速")!!.performClick()
        assertEquals(2.0, seconds(played()), 0.15)
    }

    @Test
    fun reverseKeepsTheLength() {
        val reverse = open<ReverseVideoActivity>(R.id.iv_reverse, sample)
        reverse.findViewById<View>(R.id.btn_reverse).performClick()
        assertEquals(4.0, seconds(played()), 0.1)
    }

    @Test
    fun failureDismissesTheDialogAndShowsTheError() {
        // The input exists while the tool opens and is deleted just before the tap, so ffmpeg
        // fails on a missing file.
        val input = make("gone.mp4", "testsrc=size=320x240:rate=25:duration=4")
        val reverse = open<ReverseVideoActivity>(R.id.iv_reverse, input)
        File(input).delete()
        reverse.findViewById<View>(R.id.btn_reverse).performClick()
        // waitFor keeps the main looper moving until the failure's toast appears.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("No such file"))
    }

    @Test
    fun clipKeepsTheChosenSpan() {
        val clip = open<ClipActivity>(R.id.iv_clip, sample)
        clip.findViewById<SeekBar>(R.id.seek_start).progress = 1000
        clip.findViewById<SeekBar>(R.id.seek_end).progress = 2500
        clip.findViewById<View>(R.id.btn_clip).performClick()
        assertEquals(1.5, seconds(played()), 0.1)
    }

    @Test
    fun mergeJoinsInOrder() {
        // A 2 s clip at 160x120. The merged file must keep the first video's 320x240 and last 4 +
        // 2 = 6 s.
        val small = make("small.mp4", "testsrc=size=160x120:rate=25:duration=2", "sine=duration=2")
        val merge = open<MergeVideoActivity>(R.id.iv_merge)
        merge.findViewById<View>(R.id.btn_pick).performClick()
        // open got no picked files, so the picker's intent is still queued and is checked here.
        assertEquals("com.luck.picture.lib.PictureSelectorActivity", app.nextStartedActivity.component!!.className)
        PictureSelectionConfig.listener.onResult(listOf(media(sample), media(small)))
        assertEquals("sample.mp4\nsmall.mp4", merge.findViewById<android.widget.TextView>(R.id.tv_list).text)
        merge.findViewById<View>(R.id.btn_merge).performClick()
        val out = played()
        assertEquals(listOf(320, 240), size(out))
        assertEquals(6.0, seconds(out), 0.15)
    }

    @Test
    fun videoMarkKeepsSizeAndLength() {
        val mark = open<AddMarkActivity>(R.id.item2, sample)
        mark.findViewById<EditText>(R.id.et_mark).setText("Mark")
        mark.findViewById<View>(R.id.btn_mark).performClick()
        val out = played()
        assertEquals(listOf(320, 240), size(out))
        assertEquals(4.0, seconds(out), 0.1)
    }

    @Test
    fun imageMarkChangesOnlyTheCorner() {
        val input = make("plain.png", "color=c=0x3050A0:size=320x240:duration=1")
        val mark = open<ImageAddMarkActivity>(R.id.item1, input)
        mark.findViewById<EditText>(R.id.et_mark).setText("Mark")
        mark.findViewById<View>(R.id.btn_mark).performClick()
        val out = savedImage()
        // The bottom-right box, x 220 to 319 and y 190 to 239, must change by more than 50 in some
        // channel, while rows 0 to 149 must not change at all.
        assertTrue(diff(input, out, 220, 190, 320, 240) > 50)
        assertEquals(0, diff(input, out, 0, 0, 320, 150))
    }

    @Test
    fun imageDelogoChangesOnlyTheRectangle() {
        val input = make("logo.png", "color=c=0x3050A0:size=320x240:duration=1,drawbox=x=140:y=100:w=40:h=40:c=white:t=fill")
        val delogo = open<DelogoImageActivity>(R.id.iv_delogo_image, input)
        // The overlay starts as the centred square, x from 40 to 280 in image pixels.
        delogo.findViewById<View>(R.id.btn_delogo).performClick()
        val out = savedImage()
        // The white box covers x 140 to 179. Its middle, x 150 to 169 and y 110 to 129, must
        // change by more than 100.
        assertTrue(diff(input, out, 150, 110, 170, 130) > 100)
        // The strip left of x 36 lies outside the square, so it may change by at most 6.
        assertTrue(diff(input, out, 0, 0, 36, 240) <= 6)
    }

    /**
     * by lazy makes the sample on first use within a test, and only in tests that use it. It
     * carries a sine audio track, and -shortest ends the file at the shorter input.
     */
    private val sample by lazy { make("sample.mp4", "testsrc=size=320x240:rate=25:duration=4", "sine=duration=4") }

    /** Makes a sample from lavfi sources with ffmpeg. */
    private fun make(name: String, video: String, audio: String? = null): String {
        val args = mutableListOf("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", video)
        if (audio != null) args += listOf("-f", "lavfi", "-i", audio, "-shortest")
        // -frames:v 1 writes a single image; any other name gets the yuv420p pixel format.
        if (name.endsWith(".png")) args += listOf("-frames:v", "1") else args += listOf("-pix_fmt", "yuv420p")
        val path = File("samples/$name").apply { parentFile!!.mkdirs() }.absolutePath
        // inheritIO shows ffmpeg's errors in the test output, and a non-zero exit fails the test
        // at once.
        assertEquals(0, ProcessBuilder(args + path).inheritIO().start().waitFor())
        return path
    }

    private fun media(path: String) = LocalMedia().apply { realPath = path; fileName = File(path).name }

    /** The tool as the home screen opens it: the permission held, its entry tapped, the picker answered. */
    private inline fun <reified T : Activity> open(entry: Int, vararg picked: String): T {
        app.grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(entry).performClick()
        if (picked.isNotEmpty()) {
            // The picker's own start is taken off the queue first, so the next intent read is the
            // one the pick leads to.
            app.nextStartedActivity
            PictureSelectionConfig.listener.onResult(picked.map { media(it) })
        }
        val intent = app.nextStartedActivity
        assertEquals(T::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            // Gives up after 60 s with the message timed out.
            assertTrue("timed out", System.currentTimeMillis() < end)
            // The sleep gives ffmpeg's own threads time to work, and idleFor then runs main-looper
            // tasks due within the next 100 ms.
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /** The output that the player was opened on; the player starts on it. */
    private fun played(): String {
        var intent: Intent? = null
        // also stores the intent as it is taken, because reading nextStartedActivity again would
        // take the next one.
        waitFor { app.nextStartedActivity?.also { intent = it } != null }
        assertEquals(VideoPlayActivity::class.java.name, intent!!.component!!.className)
        assertTrue(intent!!.getBooleanExtra("isExternalPreviewVideo", false))
        Robolectric.buildActivity(VideoPlayActivity::class.java, intent).setup()
        return intent!!.getStringExtra("videoPath")!!
    }

    /** The image named in the toast once the work is done. */
    private fun savedImage(): String {
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("已保存：") == true }
        // The path is the toast's text after the 已保存： prefix that showImage writes.
        return ShadowToast.getTextOfLatestToast().removePrefix("已保存：")
    }

    private fun probe(path: String, entries: String): List<String> {
        val process = ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", entries,
            "-of", "default=nw=1:nk=1", path).start()
        // Waits up to 30 s. With nw=1:nk=1 each value is printed bare on its own line, so width
        // and height come back as two lines, such as 320 and 240.
        process.waitFor(30, TimeUnit.SECONDS)
        return process.inputStream.bufferedReader().readLines()
    }

    private fun size(path: String) = probe(path, "stream=width,height").map { it.toInt() }

    private fun seconds(path: String) = probe(path, "format=duration").single().toDouble()

    /** The largest colour difference between the two images in the box. */
    private fun diff(a: String, b: String, left: Int, top: Int, right: Int, bottom: Int): Int {
        val first = ImageIO.read(File(a))
        val second = ImageIO.read(File(b))
        var most = 0
        // right and bottom are exclusive. Shifts 0, 8 and 16 pick blue, green and red from the
        // packed ARGB int, so channel values 80 and 90 differ by 10.
        for (x in left until right) for (y in top until bottom) for (shift in listOf(0, 8, 16)) {
            most = maxOf(most, Math.abs((first.getRGB(x, y) shr shift and 255) - (second.getRGB(x, y) shr shift and 255)))
        }
        return most
    }
}
