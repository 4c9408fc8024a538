package com.garlenex.player.media

/** Fetches the key chain of an image-VOD video. */
interface ImageVodKeyProvider {
    fun fetchKeys(authUrl: String, videoId: String): ImageVodChainKeys
}
