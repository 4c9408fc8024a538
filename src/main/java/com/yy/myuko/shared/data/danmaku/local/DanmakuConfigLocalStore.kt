/*
 * Applies server-sent client config values to the locally stored danmaku settings.
 */
package com.yy.myuko.shared.data.danmaku.local

import com.yy.myuko.shared.data.config.sync.ClientConfigLocalStore
import com.yy.myuko.shared.data.danmaku.mapper.toDanmakuConfig
import com.yy.myuko.shared.data.danmaku.mapper.toData
import com.yy.myuko.shared.data.danmaku.mapper.toDomain

/** 把服务端的 `danmaku.*` 配置键落进本地弹幕设置。 */
class DanmakuConfigLocalStore(private val dataStore: DanmakuDataStore) : ClientConfigLocalStore {
    override suspend fun applyRemote(values: Map<String, String>) {
        dataStore.update { prefs -> values.toDanmakuConfig(prefs.toDomain()).toData() }
    }
}
