package com.yy.myuko.feature.videoplayer.player

import java.util.concurrent.ConcurrentHashMap

/** Which P2P room a play URL joins; a null room forgets the URL. */
object P2pRoomRegistry {
    private val rooms = ConcurrentHashMap<String, String>()

    fun mark(url: String, roomId: String?) {
        if (url.isBlank()) return
        if (roomId.isNullOrBlank()) rooms.remove(url) else rooms[url] = roomId
    }

    fun roomIdFor(url: String?): String? = url?.let { rooms[it] }
}
