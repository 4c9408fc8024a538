/*
 * Adds Icons.Outlined.CloudDownload as the shared placeholder disc, cached under its name.
 */
package com.yy.myuko.core.ui.foundation.icons.outlined

import androidx.compose.material.icons.Icons
import androidx.compose.ui.graphics.vector.ImageVector
import com.yy.myuko.core.ui.foundation.icons.placeholderIcon

val Icons.Outlined.CloudDownload: ImageVector get() = placeholderIcon("Outlined.CloudDownload")
