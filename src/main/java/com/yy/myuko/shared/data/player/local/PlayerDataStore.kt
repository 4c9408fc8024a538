/*
 * Keeps player preferences in one JSON file through a DataStore made by the shared factory.
 * PlayerPreferences holds three string-keyed maps, and StoredSkipConfiguration is the serialized
 * form of the skip settings. Every field has a default, so partial files still decode.
 */
package com.yy.myuko.shared.data.player.local

import androidx.datastore.core.DataStore
import com.yy.myuko.component.datastore.DataStoreFactory
import com.yy.myuko.component.datastore.DataStorePath
import com.yy.myuko.component.datastore.JsonDataStoreSerializer
import kotlinx.coroutines.flow.first
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okio.FileSystem

/** 片头片尾设置的存储形态。 */
@Serializable
data class StoredSkipConfiguration(
    val isEnabled: Boolean = false,
    val introStartSeconds: Int = 0,
    val introEndSeconds: Int = 0,
    val outroStartSecondsBeforeEnd: Int = 0,
    val outroEndSecondsBeforeEnd: Int = 0,
)

/** 播放器偏好：按视频的画质、线路与片头片尾设置。 */
@Serializable
data class PlayerPreferences(
    val qualities: Map<String, String> = emptyMap(),
    val playerCodes: Map<String, String> = emptyMap(),
    val skipConfigurations: Map<String, StoredSkipConfiguration> = emptyMap(),
)

/** 播放器偏好的 DataStore（一个 JSON 文件）；三个仓库共用。 */
class PlayerDataStore(
    factory: DataStoreFactory,
    @Suppress("unused") fileSystem: FileSystem,
    @Suppress("unused") path: DataStorePath,
) {
    /**
     * An empty PlayerPreferences is the default value when the file holds nothing yet.
     * ignoreUnknownKeys lets the file carry fields this class does not declare.
     */
    private val store: DataStore<PlayerPreferences> = factory.create(
        fileName = FILE_NAME,
        serializer = JsonDataStoreSerializer(PlayerPreferences(), PlayerPreferences.serializer(), Json { ignoreUnknownKeys = true }),
    )

    /**
     * Takes the first value of the data flow, which is the current snapshot; it does not keep
     * observing.
     */
    suspend fun read(): PlayerPreferences = store.data.first()

    /**
     * DataStore applies each transform to the latest stored value, one update at a time, so writes
     * from the three repositories do not overwrite one another.
     */
    suspend fun update(transform: (PlayerPreferences) -> PlayerPreferences) {
        store.updateData { transform(it) }
    }

    private companion object {
        const val FILE_NAME = "player_preferences.json"
    }
}
