/*
 * Serializable skin for secondary pages, holding only a required background value.
 */
package com.yy.myuko.business.skins.data.models

import kotlinx.serialization.Serializable

@Serializable
data class SecondaryPageSkins(
    val background: String,
)
