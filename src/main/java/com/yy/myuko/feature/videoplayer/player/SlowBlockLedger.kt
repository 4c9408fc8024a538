package com.yy.myuko.feature.videoplayer.player

/**
 * Slow-block marks recorded per episode. Bounded: each episode keeps at most 16 marks, the oldest dropped first.
 */
internal class SlowBlockLedger {
    private val marks = HashMap<String, MutableList<SlowBlockMark>>()

    fun clear(episodeKey: String) {
        marks.remove(episodeKey)
    }

    fun clearAll() {
        marks.clear()
    }

    /**
     * A copy, so later records do not change a list already handed out.
     */
    fun marksOf(episodeKey: String): List<SlowBlockMark> = marks[episodeKey]?.toList().orEmpty()

    fun record(episodeKey: String, fresh: List<SlowBlockMark>) {
        if (fresh.isEmpty()) return
        val list = marks.getOrPut(episodeKey) { mutableListOf() }
        for (mark in fresh) {
            // Equal marks (same key, start and end) are stored once; trimming after each add keeps
            // at most 16.
            if (mark !in list) {
                list += mark
                if (list.size > 16) list.removeAt(0)
            }
        }
    }
}
