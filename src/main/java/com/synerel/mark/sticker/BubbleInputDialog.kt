package com.synerel.mark.sticker

import android.app.Dialog
import android.content.Context

/** Asks for a mark's text; DelogoActivity only declares a field of this type. */
class BubbleInputDialog(context: Context) : Dialog(context)
