package com.garlenex.player.internal

/** Whether the default network is missing, up but not validated, or validated. */
internal enum class Connectivity {
    OFFLINE,
    UNVALIDATED,
    VALIDATED,
}
