/*
 * Serializable id and name pair; both default to empty strings, so JSON missing either field still
 * decodes.
 */
package com.yy.myuko.shared.data.calendar.model

import kotlinx.serialization.Serializable

@Serializable
data class TypeItem(
    val id: String = "",
    val name: String = ""
)
