/*
 * Tells whether a playable is online, as a function and an extension property.
 */
package com.yy.myuko.feature.videoplayer.player

/** 在线片源（远端 URL 或云点播）；本地文件与本地 HLS 不算在线。 */
fun isOnline(playable: Playable): Boolean = playable is Playable.Remote || playable is Playable.CloudVod

val Playable.isOnline: Boolean
    /**
     * Without this rename the getter would clash on the JVM with isOnline(Playable).
     */
    @JvmName("isOnlinePlayable")
    get() = isOnline(this)

