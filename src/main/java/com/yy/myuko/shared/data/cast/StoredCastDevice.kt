/*
 * Serializable stored form of a remembered cast device, with conversion to and from
 * RememberedCastDevice. location defaults to null, so stored data without that field still
 * decodes.
 */
package com.yy.myuko.shared.data.cast

import com.yy.myuko.shared.domain.cast.RememberedCastDevice
import kotlinx.serialization.Serializable

@Serializable
internal data class StoredCastDevice(
    val id: String,
    val name: String,
    val manufacturer: String,
    val modelName: String,
    val supportsProgress: Boolean,
    val supportsVolume: Boolean,
    val lastUsedAtMillis: Long,
    val location: String? = null,
) {
    fun toDomain(): RememberedCastDevice =
        RememberedCastDevice(
            id = id,
            name = name,
            manufacturer = manufacturer,
            modelName = modelName,
            supportsProgress = supportsProgress,
            supportsVolume = supportsVolume,
            lastUsedAtMillis = lastUsedAtMillis,
            location = location,
        )
}

/**
 * The arguments are positional, so their order must match the constructor's parameter order.
 */
internal fun RememberedCastDevice.toStored(): StoredCastDevice =
    StoredCastDevice(id, name, manufacturer, modelName, supportsProgress, supportsVolume, lastUsedAtMillis, location)
