/*
 * BaseActivity.pickedEntity and the tests read the picked list back under this key.
 */
package com.synerel.mark

/** Holds the extras key under which the pickers hand on the picked items. */
class VideoListsActivity : BaseActivity() {
    companion object {
        const val VIDEO_ENTITY = "video_entity"
    }
}
