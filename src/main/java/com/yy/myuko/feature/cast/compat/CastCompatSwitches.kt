package com.yy.myuko.feature.cast.compat

/** The compat switches in force; readers take [current] at the moment they need it. */
object CastCompatSwitches {
    @Volatile
    var current: CastCompatConfig = CastCompatConfig.Default
}
