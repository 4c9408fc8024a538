package com.yy.myuko.core.bundle

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * What the slot record file holds: the bundle installed in the slot, the shell key it was
 * installed under, and how many launches in a row it has crashed.
 */
@Serializable
data class SlotRecord(
    val active: SlotBundle? = null,
    val shellKey: String? = null,
    val crashCount: Int = 0,
) {
    fun encode(): String = json.encodeToString(serializer(), this)

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        fun decode(text: String): SlotRecord = json.decodeFromString(serializer(), text)
    }
}
