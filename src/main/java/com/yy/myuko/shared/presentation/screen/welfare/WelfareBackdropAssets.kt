/*
 * Bundles nullable backdrop image strings with a default-decorations flag.
 */
package com.yy.myuko.shared.presentation.screen.welfare

internal data class WelfareBackdropAssets(
    val background: String?,
    val decorativeImages: String?,
    val shouldShowDefaultDecorations: Boolean,
)
