package com.synerel.mark.sticker

import android.content.Context
import android.view.View

/** A mark placed over the picture; DelogoActivity only declares fields of this type. */
class StickerView(context: Context) : View(context)
