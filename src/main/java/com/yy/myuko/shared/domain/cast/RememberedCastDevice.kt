/*
 * Holds a remembered cast device with its capabilities and last-use time. Equality, hashing and
 * the text form are written by hand over all eight fields.
 */
package com.yy.myuko.shared.domain.cast

/**
 * A remembered cast device together with the time it was last used.
 */
class RememberedCastDevice(
    val id: String,
    val name: String,
    val manufacturer: String,
    val modelName: String,
    val supportsProgress: Boolean,
    val supportsVolume: Boolean,
    val lastUsedAtMillis: Long,
    val location: String? = null,
) {
    /**
     * Records differ if any field differs, including lastUsedAtMillis, so the same device stored
     * with two use times is not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RememberedCastDevice) return false
        if (id != other.id) return false
        if (name != other.name) return false
        if (manufacturer != other.manufacturer) return false
        if (modelName != other.modelName) return false
        if (supportsProgress != other.supportsProgress) return false
        if (supportsVolume != other.supportsVolume) return false
        if (lastUsedAtMillis != other.lastUsedAtMillis) return false
        if (location != other.location) return false
        return true
    }

    /**
     * Mixes the fields in declaration order with multiplier 31, covering the same fields as equals
     * so equal records hash alike.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + manufacturer.hashCode()
        result = 31 * result + modelName.hashCode()
        result = 31 * result + supportsProgress.hashCode()
        result = 31 * result + supportsVolume.hashCode()
        result = 31 * result + lastUsedAtMillis.hashCode()
        // A null location adds 0 to the mix.
        result = 31 * result + (location?.hashCode() ?: 0)
        return result
    }

    /**
     * Prints every field, showing location as null when it is absent.
     */
    override fun toString(): String =
        "RememberedCastDevice(id=$id, name=$name, manufacturer=$manufacturer, modelName=$modelName, " +
            "supportsProgress=$supportsProgress, supportsVolume=$supportsVolume, " +
            "lastUsedAtMillis=$lastUsedAtMillis, location=$location)"
}
