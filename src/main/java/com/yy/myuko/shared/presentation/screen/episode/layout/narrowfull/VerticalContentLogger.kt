/*
 * Holds one logger, tagged "VerticalContent", for code in this package.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull

import com.yy.myuko.core.platform.logger

internal val VerticalContentLogger = logger("VerticalContent")
