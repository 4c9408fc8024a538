package com.yy.myuko.feature.videoplayer.player

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.Display

/**
 * The default display's supported HDR types as a token such as "hdr10,hlg", or null when
 * unavailable. API 34+ reads them from the display mode, older releases from HdrCapabilities.
 */
fun displayHdrTypesOf(context: Context): String? = runCatching {
    // No display service or default display gives null.
    val display = (context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)
        ?.getDisplay(Display.DEFAULT_DISPLAY) ?: return@runCatching null
    val types = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        display.mode.supportedHdrTypes
    } else {
        display.hdrCapabilities?.supportedHdrTypes
    }
    hdrTypesToken(types)
}.getOrNull()

/**
 * Unknown types are dropped, duplicates removed and names sorted, so [HLG, HDR10, HLG] gives
 * "hdr10,hlg". A null array gives null; an empty or all-unknown array gives "none".
 */
internal fun hdrTypesToken(types: IntArray?): String? = types?.map {
    when (it) {
        Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION -> "dv"
        Display.HdrCapabilities.HDR_TYPE_HDR10 -> "hdr10"
        Display.HdrCapabilities.HDR_TYPE_HLG -> "hlg"
        Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS -> "hdr10p"
        else -> null
    }
}?.filterNotNull()?.distinct()?.sorted()?.joinToString(",")?.ifEmpty { "none" }
