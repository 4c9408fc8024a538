/*
 * Once onTailLost arms the guard with a normalized room, the next resolveStartMs call disarms it
 * and returns 0 unless both rooms are known and differ. onCompleted disarms it without changing a
 * start position.
 */
package com.garlenex.player.engine

/**
 * 收尾丢失后的起播位置守卫：[onTailLost] 之后的下一次起播，若房间一致（或任一方未知）则从 0 开始。
 */
class TailLostGuard {

    private var armed = false

    private var armedRoom: String? = null

    /** 空白视为 null，并去掉 `_fb` 后缀。 */
    private fun normalizeRoom(s: String?): String? {
        var trimmed = s
        trimmed = trimmed?.takeIf { it.isNotBlank() }
        return trimmed?.removeSuffix("_fb")
    }

    /** 正常播完，撤销待生效的复位。 */
    fun onCompleted() { armed = false }

    fun onTailLost(room: String?) {
        armed = true
        armedRoom = normalizeRoom(room)
    }

    /**
     * 计算起播毫秒。已触发时只消费一次：房间不同则保持 [startMs]，否则归零。
     */
    fun resolveStartMs(startMs: Long, room: String?): Long {
        if (!armed) return startMs
        // The guard is disarmed before the room comparison, so it applies to only one start,
        // whatever the result.
        armed = false
        val currentRoom = normalizeRoom(room)
        // If armed with "r1_fb", resolving with "r1" gives 0, resolving with "r2" keeps startMs,
        // and a blank room gives 0.
        return if (armedRoom != null && currentRoom != null && currentRoom != armedRoom) {
            startMs
        } else {
            0L
        }
    }
}
