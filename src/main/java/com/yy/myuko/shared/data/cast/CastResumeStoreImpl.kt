/*
 * Keeps one cast session record as JSON under a single key. save overwrites it, clear removes it,
 * and load decodes it or returns null when it is absent or unreadable.
 */
package com.yy.myuko.shared.data.cast

import co.touchlab.kermit.Logger

import com.russhwolf.settings.Settings
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.cast.CastResumeRecord
import com.yy.myuko.shared.domain.cast.CastResumeStore

import kotlinx.serialization.json.Json

/**
 * 会话快照存储：用 Settings 里的一条 JSON 记录。
 *
 * 一次性读写；只存最后一份。解析失败时丢弃该记录。
 */
class CastResumeStoreImpl(
    factory: Settings.Factory,
    private val json: Json = Json { ignoreUnknownKeys = true },
) : CastResumeStore {

    private val settings: Settings = factory.create("castSettings")
    private val log: Logger = logger("CastResumeStore")

    override fun load(): CastResumeRecord? {
        val raw = settings.getStringOrNull(KEY) ?: return null
        return runCatching { json.decodeFromString(CastResumeRecord.serializer(), raw) }
            .onFailure { e ->
                log.e(e) { "投屏会话快照无法解析，丢弃" }
                // Removing the bad value makes later loads return null straight away, without
                // logging the error again.
                settings.remove(KEY)
            }
            .getOrNull()
    }

    override fun save(record: CastResumeRecord) {
        settings.putString(KEY, json.encodeToString(CastResumeRecord.serializer(), record))
    }

    override fun clear() {
        settings.remove(KEY)
    }

    private companion object {
        const val KEY: String = "lastCastSession"
    }
}
