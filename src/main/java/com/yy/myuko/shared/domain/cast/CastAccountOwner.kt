/*
 * Holds a user id and a private session generation; data-class equality compares both.
 */
package com.yy.myuko.shared.domain.cast

data class CastAccountOwner(
    val userId: String,
    private val sessionGeneration: Long,
)
