/*
 * Converts pixel counts to dp using the density read from the current composition.
 */
package com.yy.myuko.core.ui.foundation.extension

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp

/** Pixels to dp at the current density. */
@Composable
fun Int.toDp(): Dp = with(LocalDensity.current) { this@toDp.toDp() }

/**
 * Same conversion for fractional pixel values.
 */
@Composable
@JvmName("floatToDp")
fun Float.toDp(): Dp = with(LocalDensity.current) { this@toDp.toDp() }
