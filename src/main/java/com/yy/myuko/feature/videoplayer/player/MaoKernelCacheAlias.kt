/*
 * Turns a media URL into a loopback address whose first path segment is a hash, so the external
 * kernel's cache entries differ per scope identity and generation. aliasPathOf builds the
 * media-layer key with mediaCacheKeyOf, extracts its path, and keeps only progressive containers.
 * It then hashes bucket, generation and path through segmentOf. keepUrlFor wraps the result or
 * falls back to the raw URI, and isAliasSegment recognizes the shape segmentOf produces.
 */
package com.yy.myuko.feature.videoplayer.player

import com.yy.myuko.feature.videoplayer.prefetch.MediaCacheScope
import com.yy.myuko.feature.videoplayer.prefetch.MediaCacheScopeRegistry
import com.yy.myuko.feature.videoplayer.prefetch.mediaCacheKeyOf
import java.security.MessageDigest

/**
 * 给外部内核用的缓存别名：把媒体 URL 的路径映射成一个按身份派生的别名路径。
 *
 * 别名段由 scope 的缓存来源（没有时用 [MediaCacheScope.token]）、代际和媒体路径一起哈希而成，
 * 所以不同 scope / 代际下同一路径得到不同的别名段，在内核缓存里互不共享。
 *
 * 只认渐进式容器（mp4/m4v/mov/mkv/webm/flv/fmp4/m4a）；其余格式一律给 null，调用方直接透传原始地址。
 */
object MaoKernelCacheAlias {
    /**
     * 计算 [rawUri] 在 [scope] 下的别名路径：`/<别名段><媒体路径>`。
     * scope 为 null、不是媒体层 key、没有路径或不是渐进式容器时返回 null。
     */
    fun aliasPathOf(
        rawUri: String,
        scope: MediaCacheScope?,
        generation: Int = if (scope != null) MediaCacheScopeRegistry.generationOf(scope) else 0,
    ): String? {
        if (scope == null) return null
        val key = mediaCacheKeyOf(rawUri, scope, generation, 0L)
        // 只认媒体层 key。
        if (!key.startsWith(MEDIA_KEY_PREFIX)) return null
        // With limit 5 the fifth part keeps any later colons, e.g. "v3:m:a:b:/x:y.mp4" yields
        // "/x:y.mp4"; a path not starting with '/' gives null.
        val path = key.split(':', limit = 5).getOrNull(4)?.takeIf { it.startsWith('/') } ?: return null
        // 扩展名按去掉 query 后的最后一段路径判断。
        val afterDot = path.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "").lowercase()
        // For "/a/b.MP4?x=1" the check sees "mp4" and passes; a name without a dot yields "" and
        // is rejected.
        if (afterDot !in PROGRESSIVE_EXTENSIONS) return null
        // When cacheSourceOf gives null, the scope token becomes the bucket instead.
        val bucket = MaoCacheKeep.cacheSourceOf(scope) ?: scope.token
        // 身份段作前缀，保留原媒体路径收尾。
        return "/${segmentOf("$bucket|g$generation|$path")}$path"
    }

    /**
     * 交给内核的地址：有别名时用本地回环地址 + 别名路径，否则原样返回 [rawUri]。
     */
    fun keepUrlFor(rawUri: String, scope: MediaCacheScope): String =
        aliasPathOf(rawUri, scope)?.let { "http://127.0.0.1/00000000-0000-0000-0000-000000000000$it" } ?: rawUri

    private const val MEDIA_KEY_PREFIX = "v3:m:"

    /** 渐进式单文件容器白名单。 */
    private val PROGRESSIVE_EXTENSIONS =
        setOf(
            "mp4",
            "m4v",
            "mov",
            "mkv",
            "webm",
            "flv",
            "fmp4",
            "m4a",
        )

    /**
     * 别名识别：只认我们自己派生的 32 字符段——即 [segmentOf] 的形态：固定 `mk3` 前缀 + 29 个小写 hex。
     */
    internal fun isAliasSegment(segment: String): Boolean =
        segment.length == ALIAS_SEGMENT_LENGTH &&
            segment.startsWith(ALIAS_FIXED_PREFIX) &&
            segment.substring(ALIAS_FIXED_PREFIX.length).all { it in '0'..'9' || it in 'a'..'f' }

    private const val ALIAS_FIXED_PREFIX = "mk3"
    private const val ALIAS_SEGMENT_LENGTH = 32

    /** 别名段派生：`sha256(身份)` 的 hex 前 29 位，带固定 `mk3` 字头。 */
    internal fun segmentOf(identity: String): String {
        // Each byte formats as two lowercase hex digits, with a leading zero where needed, so the
        // string is 64 characters.
        val digest =
            MessageDigest
                .getInstance("SHA-256")
                .digest(identity.toByteArray())
                .joinToString("") { "%02x".format(it) }
        // Taking 29 characters plus the 3-character prefix gives exactly 32, the length
        // isAliasSegment requires.
        return ALIAS_FIXED_PREFIX + digest.substring(0, ALIAS_SEGMENT_LENGTH - ALIAS_FIXED_PREFIX.length)
    }
}
