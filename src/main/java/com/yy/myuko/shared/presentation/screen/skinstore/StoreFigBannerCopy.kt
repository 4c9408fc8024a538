/*
 * Title, subtitle and optional drawable art for a store banner.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import org.jetbrains.compose.resources.DrawableResource

data class StoreFigBannerCopy(
    val title: String,
    val subtitle: String,
    val art: DrawableResource?,
)
