/*
 * Serializable holder for one required background string; decoding fails if that field is missing.
 */
package com.yy.myuko.business.skins.data.models

import kotlinx.serialization.Serializable

@Serializable
data class HomeSkins(
    val background: String
)
