/*
 * Builds 24 by 24 single-path vectors with shape and hands them out as AppIcons extensions. The
 * fixed-colour getters go through placeholder, which builds each name once and then keeps
 * returning the same ImageVector from a name-keyed map. The parameterised functions at the end
 * call shape directly, so they build a new vector on every call.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/*
 * Placeholder art for the icons whose vectors are missing: one solid shape each (a disc, or a
 * square for the tab and action icons), in a colour of its own; paired states differ in colour.
 */
private val cache = HashMap<String, ImageVector>()

/**
 * The viewport matches the 24dp default size, so path coordinates are in dp.
 */
private fun shape(name: String, fill: Brush, round: Boolean = true): ImageVector = ImageVector.Builder(
    name = name, defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f
).apply {
    path(fill = fill) {
        if (round) {
            // The two half-circle arcs of radius 10 run from (2,12) to (22,12) and back. Together
            // they fill a disc of diameter 20 centred at (12,12).
            moveTo(2f, 12f)
            arcToRelative(10f, 10f, 0f, isMoreThanHalf = true, isPositiveArc = true, 20f, 0f)
            arcToRelative(10f, 10f, 0f, isMoreThanHalf = true, isPositiveArc = true, -20f, 0f)
        } else {
            // The square spans 3 to 21 on both axes, an 18 by 18 fill with a 3 unit margin.
            moveTo(3f, 3f); lineTo(21f, 3f); lineTo(21f, 21f); lineTo(3f, 21f)
        }
        // close joins the last point back to the start, which gives the square its fourth side.
        close()
    }
}.build()

/**
 * The map key is only the name. Colour and shape come from the first call for that name, and every
 * getter below passes fixed values for its name.
 */
private fun placeholder(name: String, color: Long, round: Boolean = true): ImageVector =
    cache.getOrPut(name) { shape(name, SolidColor(Color(color)), round) }

/**
 * Every access runs placeholder, so from the second read on each getter returns the cached
 * instance.
 */
val AppIcons.CardHolder: ImageVector get() = placeholder("CardHolder", 0xFFE67E22, round = false)
val AppIcons.Collection1: ImageVector get() = placeholder("Collection1", 0xFFF1C40F)
val AppIcons.Like: ImageVector get() = placeholder("Like", 0xFFE74C3C)
val AppIcons.More: ImageVector get() = placeholder("More", 0xFF7F8C8D, round = false)
val AppIcons.ScanQr: ImageVector get() = placeholder("ScanQr", 0xFF2C3E50, round = false)
val AppIcons.Star: ImageVector get() = placeholder("Star", 0xFFF39C12)
val AppIcons.StarOutline: ImageVector get() = placeholder("StarOutline", 0xFFBDC3C7)
val AppIcons.castSeekBackward10: ImageVector get() = placeholder("castSeekBackward10", 0xFF9B59B6)
val AppIcons.castSeekForward10: ImageVector get() = placeholder("castSeekForward10", 0xFF3498DB)
val AppIcons.clear: ImageVector get() = placeholder("clear", 0xFF95A5A6)
val AppIcons.clock: ImageVector get() = placeholder("clock", 0xFF16A085)
val AppIcons.close: ImageVector get() = placeholder("close", 0xFFC0392B)
val AppIcons.close2: ImageVector get() = placeholder("close2", 0xFFD35400)
val AppIcons.closeCircle: ImageVector get() = placeholder("closeCircle", 0xFF8E44AD)
val AppIcons.closeCircle1: ImageVector get() = placeholder("closeCircle1", 0xFF6C3483)
val AppIcons.closeSmall: ImageVector get() = placeholder("closeSmall", 0xFFA93226)
val AppIcons.episodeSider: ImageVector get() = placeholder("episodeSider", 0xFF1ABC9C, round = false)
val AppIcons.guidePic2: ImageVector get() = placeholder("guidePic2", 0xFF5DADE2, round = false)
val AppIcons.guidePic3: ImageVector get() = placeholder("guidePic3", 0xFF48C9B0, round = false)
val AppIcons.guidePic4: ImageVector get() = placeholder("guidePic4", 0xFFAF7AC5, round = false)
val AppIcons.imagePlaceholder: ImageVector get() = placeholder("imagePlaceholder", 0xFFD5D8DC, round = false)
val AppIcons.lock: ImageVector get() = placeholder("lock", 0xFF34495E, round = false)
val AppIcons.message: ImageVector get() = placeholder("message", 0xFF2E86C1)
val AppIcons.mute: ImageVector get() = placeholder("mute", 0xFFE74C3C)
val AppIcons.sound: ImageVector get() = placeholder("sound", 0xFF27AE60)
val AppIcons.speed: ImageVector get() = placeholder("speed", 0xFF2980B9)
val AppIcons.starFill: ImageVector get() = placeholder("starFill", 0xFFF1C40F)
val AppIcons.starLine: ImageVector get() = placeholder("starLine", 0xFFAAB7B8)
val AppIcons.subscribe: ImageVector get() = placeholder("subscribe", 0xFFEC7063)
val AppIcons.tv2: ImageVector get() = placeholder("tv2", 0xFF5D6D7E, round = false)
val AppIcons.warning: ImageVector get() = placeholder("warning", 0xFFF5B041)

/**
 * Only primaryColor reaches the vector, as a square fill. The result is built on each call and
 * never cached.
 */
fun AppIcons.Me(primaryColor: Color, secondaryColor: Color): ImageVector =
    shape("Me", SolidColor(primaryColor), round = false)

/**
 * The round disc is filled with a linear gradient from brandColor to textAndIconColorPrimary.
 */
fun AppIcons.VipGradientIcon(brandColor: Color, textAndIconColorPrimary: Color): ImageVector =
    shape("VipGradientIcon", Brush.linearGradient(listOf(brandColor, textAndIconColorPrimary)))

/**
 * A round shape with any brush the caller passes. The name is always "circle" and the result is
 * never cached.
 */
fun AppIcons.circle(fill: Brush): ImageVector = shape("circle", fill)
