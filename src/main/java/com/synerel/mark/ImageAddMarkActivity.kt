/*
 * Reuses AddMarkActivity's flow with its own title and a .png output name, and shows the saved
 * image instead of playing it. Both values are read in onCreate, after construction, so the
 * overrides are in place.
 */
package com.synerel.mark

import kotlinx.android.synthetic.main.activity_add_mark.*

/** 图片加水印: the same as for a video, into a new image that is then shown in place of the old one. */
class ImageAddMarkActivity : AddMarkActivity() {
    override val screenTitle = "图片加水印"
    override val extension = "png"

    override fun onMarked(outPath: String) = showImage(iv_image, outPath)
}
