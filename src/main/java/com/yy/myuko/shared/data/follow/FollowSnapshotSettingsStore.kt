/*
 * Stores follow snapshots as JSON strings in the follow_update settings namespace, each under a
 * key built from the owner.
 */
package com.yy.myuko.shared.data.follow

import com.russhwolf.settings.Settings
import com.yy.myuko.shared.domain.follow.FollowSnapshot
import com.yy.myuko.shared.domain.follow.FollowSnapshotStore
import kotlinx.serialization.json.Json

/** Settings-backed per-owner [FollowSnapshotStore]; one JSON blob per owner. */
class FollowSnapshotSettingsStore(factory: Settings.Factory) : FollowSnapshotStore {

    private val settings = factory.create("follow_update")

    /**
     * A missing key and a failed decode both give null, so corrupt data reads as no snapshot.
     */
    override fun read(owner: String): FollowSnapshot? = settings.getStringOrNull(key(owner))
        ?.let { runCatching { JSON.decodeFromString(FollowSnapshot.serializer(), it) }.getOrNull() }

    override fun write(owner: String, snapshot: FollowSnapshot) {
        settings.putString(key(owner), JSON.encodeToString(FollowSnapshot.serializer(), snapshot))
    }

    /**
     * Owner "a" maps to key "snapshot.a".
     */
    private fun key(owner: String): String = "snapshot.$owner"

    private companion object {
        /**
         * This lets stored blobs that carry extra fields still decode.
         */
        val JSON = Json { ignoreUnknownKeys = true }
    }
}
