/*
 * Keeps a bounded per-video map of first-frame memory hints in one shared value that each update
 * replaces whole. record stores the latest visibility and buffering history, consumeMemory returns
 * it and freezes the entry against later records, clear drops an entry so recording resumes, and
 * peekMemory reads without freezing.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.presentation.screen.episode.danmaku.CrossThreadUiValue

object EpisodeSelectionMemoryHints {
    /**
     * The limit is checked only when record adds a new key; consumeMemory inserts ignore it, and
     * when every entry is frozen nothing is evicted.
     */
    private const val MaxEntries = 32
    private val hints = CrossThreadUiValue<Map<String, Hint>>(emptyMap())

    fun record(
        videoId: String,
        isVisible: Boolean,
        bufferingHistory: FirstFrameHistory,
    ) {
        hints.update { current ->
            val existing = current[videoId]
            val next = Hint(
                memory = FirstFrameMemory(isVisible, bufferingHistory),
                frozen = false,
            )
            when {
                // A frozen entry stays fixed until clear removes it.
                existing?.frozen == true -> current
                existing == next -> current
                else -> {
                    val map = LinkedHashMap(current)
                    // Evict the oldest unfrozen entry once the limit is reached.
                    if (map.size >= MaxEntries && !map.containsKey(videoId)) {
                        // Re-putting an existing key keeps its slot, so order reflects first
                        // insertion, not latest record.
                        map.entries.firstOrNull { !it.value.frozen }?.key?.let(map::remove)
                    }
                    map[videoId] = next
                    map
                }
            }
        }
    }

    fun consumeMemory(videoId: String): FirstFrameMemory {
        var memory: FirstFrameMemory = FirstFrameMemory.None
        hints.update { current ->
            val existing = current[videoId]
            memory = existing?.memory ?: FirstFrameMemory.None
            // Freeze the entry so later records no longer overwrite it.
            if (existing?.frozen == true) {
                current
            } else {
                // An unknown id gets a frozen None entry, which also blocks later records for that
                // id.
                current + (videoId to Hint(memory = memory, frozen = true))
            }
        }
        return memory
    }

    fun clear(videoId: String) {
        hints.update { current ->
            if (!current.containsKey(videoId)) current
            else current - videoId
        }
    }

    fun peekMemory(videoId: String): FirstFrameMemory {
        return hints.value[videoId]?.memory ?: FirstFrameMemory.None
    }

    data class Hint(
        val memory: FirstFrameMemory,
        val frozen: Boolean,
    )
}
