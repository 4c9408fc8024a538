package com.yy.myuko.shared.domain.cast

/** What asked the cast session to switch to another episode. */
enum class CastSwitchReason { SelectEpisode, Previous, Next, Manual, AutoPlay }
