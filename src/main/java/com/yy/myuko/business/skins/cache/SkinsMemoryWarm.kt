package com.yy.myuko.business.skins.cache

/** Which preloaded skin images also go into the memory cache. */
enum class SkinsMemoryWarm {
    All,
    FirstScreen,
    None,
}
