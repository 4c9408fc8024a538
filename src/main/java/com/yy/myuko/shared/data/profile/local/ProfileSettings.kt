/*
 * Stores one JSON snapshot per user in the user_profile Settings store, keyed by the id inside the
 * snapshot when saving and by the given user id when reading.
 */
package com.yy.myuko.shared.data.profile.local

import com.russhwolf.settings.Settings
import kotlinx.serialization.json.Json

/** 按用户保存的资料快照（昵称、头像，加载过详情时还有性别与生日）。 */
class ProfileSettings(settingsFactory: Settings.Factory) {
    private val settings = settingsFactory.create("user_profile")
    private val json = Json { ignoreUnknownKeys = true }

    internal fun read(userId: String): PersistedUserProfile? =
        settings.getStringOrNull(userId)?.let { runCatching { json.decodeFromString(PersistedUserProfile.serializer(), it) }.getOrNull() }

    internal fun save(profile: PersistedUserProfile) {
        settings.putString(profile.id, json.encodeToString(PersistedUserProfile.serializer(), profile))
    }
}
