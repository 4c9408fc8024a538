package com.yy.myuko.shared.domain.cache.error

import com.yy.myuko.business.base.error.DomainError

/** 本地缓存读写的失败；[message] 是给用户看的文案。 */
sealed class CacheError(val message: String) {
    /** 读缓存记录或观看进度失败。 */
    data class LoadFailed(val cause: DomainError) : CacheError("加载缓存失败")

    /** 删除某个分片失败。 */
    data class DeleteFailed(val partId: Long, val cause: Throwable?) : CacheError("删除缓存失败")

    /** 这个视频没有本地缓存。 */
    data object NotFound : CacheError("没有找到缓存内容")
}
