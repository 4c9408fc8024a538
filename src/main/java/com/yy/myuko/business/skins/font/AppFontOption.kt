/*
 * Describes one selectable app font: an id, a display name, sample text, whether it is builtin,
 * and a download URL.
 */
package com.yy.myuko.business.skins.font

data class AppFontOption(
    val id: String,
    val name: String,
    val previewText: String = "追番刷剧 Aa 0123",
    val builtin: Boolean = true,
    val fontUrl: String = "",
) {
    companion object
}
