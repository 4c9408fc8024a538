package com.yy.myuko.feature.videoplayer.player

/** Engine the user or settings prefer; [token] is its stored form. */
enum class PreferredEngine(val token: String) {
    AUTO("auto"),
    MAO("mao"),
    MEDIA3("media3"),
    IJK("ijk");

    companion object {
        /** The engine whose token is [token] (case ignored); null when none. */
        fun fromToken(token: String): PreferredEngine? =
            entries.firstOrNull { it.token.equals(token.trim(), ignoreCase = true) }
    }
}
