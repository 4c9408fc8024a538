/*
 * The shared module's fonts, strings and the one drawable that Drawable0_commonMain.kt lacks, as
 * extension properties on Res.font, Res.string and Res.drawable, in the same form as the drawables.
 * Strings sit in values/strings.commonMain.cvr, one "string|name|base64" line each; offset and size
 * pick the line.
 */
package com.yy.myuko.shared

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

private const val DIR = "composeResources/com.yy.myuko.shared/"

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.ic_close: DrawableResource by lazy {
    DrawableResource("drawable:ic_close", setOf(ResourceItem(setOf(), DIR + "drawable/ic_close.xml", -1, -1)))
}

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.font.din: FontResource by lazy {
    FontResource("font:din", setOf(ResourceItem(setOf(), DIR + "font/din.ttf", -1, -1)))
}

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.font.din_medium: FontResource by lazy {
    FontResource("font:din_medium", setOf(ResourceItem(setOf(), DIR + "font/din_medium.ttf", -1, -1)))
}

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.font.rtws_yueroundedgothic_demo: FontResource by lazy {
    FontResource(
        "font:rtws_yueroundedgothic_demo",
        setOf(ResourceItem(setOf(), DIR + "font/rtws_yueroundedgothic_demo.ttf", -1, -1)),
    )
}

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.common_done: StringResource by lazy {
    StringResource(
        "string:common_done", "common_done",
        setOf(ResourceItem(setOf(), DIR + "values/strings.commonMain.cvr", 0, 27)),
    )
}

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.string.play_record_continue_play: StringResource by lazy {
    StringResource(
        "string:play_record_continue_play", "play_record_continue_play",
        setOf(ResourceItem(setOf(), DIR + "values/strings.commonMain.cvr", 28, 49)),
    )
}
