package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.ui.graphics.vector.ImageVector
import org.jetbrains.compose.resources.DrawableResource

/**
 * Private to this file; targetTab is a plain Int, not a tab object.
 */
internal data class QuickEntry(
    val icon: QuickEntryIcon,
    val label: String,
    val targetTab: Int,
)

/** A quick entry's icon: a vector tinted with the brand colour, or a bitmap drawn as it is. */
internal sealed interface QuickEntryIcon {
    data class Vector(val image: ImageVector) : QuickEntryIcon

    data class Bitmap(val resource: DrawableResource) : QuickEntryIcon
}
