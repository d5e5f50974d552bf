package com.synerel.mark

import com.luck.picture.lib.PictureVideoPlayActivity

/** Plays the extra videoPath; PictureSelector's player reads it and isExternalPreviewVideo. */
class VideoPlayActivity : PictureVideoPlayActivity()
