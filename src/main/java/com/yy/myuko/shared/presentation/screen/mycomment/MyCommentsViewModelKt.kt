@file:JvmName("MyCommentsViewModelKt")

package com.yy.myuko.shared.presentation.screen.mycomment

import com.yy.myuko.shared.data.cache.CacheFirstLoader
import com.yy.myuko.shared.data.cache.CacheFirstStore
import com.yy.myuko.shared.data.cache.CacheRefreshPolicy
import com.yy.myuko.shared.presentation.common.KoinRawCacheStore
import com.yy.myuko.shared.presentation.common.MappedCacheStore
import com.yy.myuko.shared.presentation.common.koinAccountOwner
import com.yy.myuko.shared.presentation.screen.episode.domain.Comment

import kotlin.jvm.JvmName

import kotlinx.datetime.Clock
import kotlinx.serialization.builtins.ListSerializer

/** 本 feature 自己的缓存配方（调用点看不到持久化与编解码细节）。 */
fun myCommentsLoader(
    ownerKey: () -> String? = koinAccountOwner,
    nowMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    persist: Boolean = true,
    // 默认：以可序列化的 `MyCommentSnapshot` 持久缓存，经 `MappedCacheStore` 映射为 `List<Comment>`。
    store: CacheFirstStore<List<Comment>> = MappedCacheStore(
        raw = KoinRawCacheStore("cf_my_comments", ListSerializer(MyCommentSnapshot.serializer())),
        encode = { list -> list.map { MyCommentSnapshot.of(it) } },
        decode = { list -> list.map { it.toComment() } },
    ),
): CacheFirstLoader<List<Comment>> = CacheFirstLoader(
    name = "cfMyComments",
    ownerKey = ownerKey,
    store = store,
    refreshPolicy = CacheRefreshPolicy.records,
    nowMillis = nowMillis,
    cacheEnabled = persist,
)
