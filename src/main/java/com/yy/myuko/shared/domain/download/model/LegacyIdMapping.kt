package com.yy.myuko.shared.domain.download.model

/**
 * Outcome of resolving a legacy id. Mapped carries one new id, while Ambiguous and NotFound carry
 * no data and exist once each.
 */
sealed interface LegacyIdMapping {
    /**
     * newId is stored as given, with no check on sign or zero.
     */
    data class Mapped(val newId: Long) : LegacyIdMapping

    data object Ambiguous : LegacyIdMapping

    data object NotFound : LegacyIdMapping
}
