/*
 * Serializable holder for three optional strings; any field absent from the input decodes as null.
 */
package com.yy.myuko.business.skins.data.models

import kotlinx.serialization.Serializable

@Serializable
data class LoadingSkins(
    val page: String? = null,
    val search: String? = null,
    val refresh: String? = null
)
