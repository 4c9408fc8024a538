package com.yy.myuko.feature.videoplayer.player

/** Where [MaoCacheKeep] keeps its encoded table between launches. */
internal interface MaoCacheKeepStore {
    fun load(): String?

    fun save(value: String)
}
