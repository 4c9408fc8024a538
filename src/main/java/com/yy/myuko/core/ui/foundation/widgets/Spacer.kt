package com.yy.myuko.core.ui.foundation.widgets

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * Row gap. Use only where [androidx.compose.foundation.layout.Arrangement.spacedBy]
 * does not fit (non-uniform gaps, or no wrapping Arrangement).
 */
@Composable
fun RowScope.Spacer(width: Dp) = Spacer(Modifier.width(width))

/**
 * Column gap — see [RowScope.Spacer].
 */
@Composable
fun ColumnScope.Spacer(height: Dp) = Spacer(Modifier.height(height))
