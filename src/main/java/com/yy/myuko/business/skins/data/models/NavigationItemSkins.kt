/*
 * Serializable skin entry giving a navigation item its icon URLs, with an optional selected icon.
 */
package com.yy.myuko.business.skins.data.models

import kotlinx.serialization.Serializable

@Serializable
data class NavigationItemSkins(
    val itemId: String,
    val iconUrl: String,
    val selectedIconUrl: String? = null,
)
