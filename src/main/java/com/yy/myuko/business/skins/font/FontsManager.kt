package com.yy.myuko.business.skins.font

import kotlinx.coroutines.flow.StateFlow

/** The app font: the one in use and the ones to choose from (built-in plus server fonts). */
interface FontsManager {
    val currentFontId: StateFlow<String>
    val availableFonts: StateFlow<List<AppFontOption>>

    fun applyFont(id: String)

    /** Takes the server's font list; with [ignoreEmpty] an empty list changes nothing. */
    fun mergeServerFonts(server: List<AppFontOption>, ignoreEmpty: Boolean)
}

/** Fonts that ship with the app; "system" is the platform font. */
val builtinFontOptions: List<AppFontOption> = listOf(
    AppFontOption(id = "system", name = "系统字体"),
)
