/*
 * Holds a public authUrl next to a compress string that is private to the class.
 */
package com.garlenex.player.media

data class ImageVodDrm(
    val authUrl: String,
    private val compress: String,
)
