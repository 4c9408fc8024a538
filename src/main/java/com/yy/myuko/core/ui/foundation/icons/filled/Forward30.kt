/*
 * Adds Icons.Filled.Forward30 as the shared placeholder disc, cached under its name.
 */
package com.yy.myuko.core.ui.foundation.icons.filled

import androidx.compose.material.icons.Icons
import androidx.compose.ui.graphics.vector.ImageVector
import com.yy.myuko.core.ui.foundation.icons.placeholderIcon

val Icons.Filled.Forward30: ImageVector get() = placeholderIcon("Filled.Forward30")
