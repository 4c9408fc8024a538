/*
 * Same shape as HomeSkins: one required background string, so input without it fails to decode.
 */
package com.yy.myuko.business.skins.data.models

import kotlinx.serialization.Serializable

@Serializable
data class MeSkins(
    val background: String
)
