/*
 * Gives the player an address for a local media file. The bridge forwards to LoopbackMediaServer,
 * which returns the file's file: URI without starting any server.
 */
package com.yy.myuko.shared.data.playback.loopback

import java.io.File

/** 本地播放桥：把本机的媒体文件交给播放器时使用的地址。 */
interface LocalPlaybackBridge {
    fun urlFor(file: File): String
}

/** 本机回环媒体服务：JVM 上播放器可直接读 file: 地址，不另起端口。 */
class LoopbackMediaServer {
    fun urlFor(file: File): String = file.toURI().toString()
}

fun createLocalPlaybackBridge(server: LoopbackMediaServer): LocalPlaybackBridge =
    object : LocalPlaybackBridge {
        override fun urlFor(file: File): String = server.urlFor(file)
    }
