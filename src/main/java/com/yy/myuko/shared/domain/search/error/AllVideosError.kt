package com.yy.myuko.shared.domain.search.error

import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.error.toGenericError

/**
 * AllVideos 模块领域错误类型。
 *
 * **错误分类**：
 * - Generic：包装底层通用错误
 */
sealed class AllVideosError(private val message: String?) {

    /**
     * 包装底层通用错误，错误消息取自该错误。
     */
    data class Generic(val error: GenericError) : AllVideosError(error.message)
}

fun DomainError.toAllVideosError(): AllVideosError = AllVideosError.Generic(toGenericError())
