/*
 * AdBootPrewarm treats a null read as a cache miss and writes fetched slots back.
 */
package com.yy.myuko.shared.domain.ad

/** 上次下发的广告位快照，供冷启动先用。 */
interface AdSlotsBootCache {
    fun read(): AdSlotsBootSnapshot?

    fun write(snapshot: AdSlotsBootSnapshot)
}
