/*
 * The shared logger, tagged QualityRelay, for the quality relay's lines.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.core.platform.logger

internal val QualityRelayLogger = logger("QualityRelay")
