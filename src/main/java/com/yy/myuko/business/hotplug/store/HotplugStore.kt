package com.yy.myuko.business.hotplug.store

import androidx.datastore.core.DataStore
import com.yy.myuko.business.hotplug.model.PatchReportEventType
import com.yy.myuko.component.datastore.DataStoreFactory
import com.yy.myuko.component.datastore.jsonDataStoreSerializer
import kotlinx.coroutines.flow.first
import kotlinx.serialization.Serializable

/**
 * The durable progress of the current patch task: the last reported event and what it left
 * behind (package id, downloaded file). A record for the same task keeps the package id and file
 * path of the one before when it does not carry its own.
 */
class HotplugStore(private val dataStore: PatchStateDataStore) {
    @Serializable
    data class Progress(
        val recordId: String? = null,
        val taskId: String? = null,
        val eventType: PatchReportEventType? = null,
        val cost: Int? = null,
        val serverEventId: String? = null,
        val errorCode: String? = null,
        val errorMsg: String? = null,
        val timestampMs: Long = 0L,
        val updatePackageId: String? = null,
        val fallbackDepth: Int? = null,
        val filePath: String? = null,
    )

    @Serializable
    data class PatchState(val progress: Progress? = null)

    /** The patch state file of the hotplug store. */
    class PatchStateDataStore(factory: DataStoreFactory) {
        val store: DataStore<PatchState> =
            factory.create("hotplug_patch_state.json", jsonDataStoreSerializer(PatchState(), PatchState.serializer()))
    }

    suspend fun getPatchProgress(): Progress? = dataStore.store.data.first().progress

    suspend fun getPatchProgressForTaskId(taskId: String?): Progress? =
        getPatchProgress()?.takeIf { it.taskId == taskId }

    suspend fun recordPatchProgress(progress: Progress) {
        dataStore.store.updateData { state ->
            val previous = state.progress?.takeIf { it.taskId == progress.taskId }
            PatchState(
                progress.copy(
                    updatePackageId = progress.updatePackageId ?: previous?.updatePackageId,
                    fallbackDepth = progress.fallbackDepth ?: previous?.fallbackDepth,
                    filePath = progress.filePath ?: previous?.filePath,
                ),
            )
        }
    }
}
