/*
 * Defines the favorite-domain error type, where each case exposes a user-facing message.
 */
package com.yy.myuko.shared.domain.favorite.error

import com.yy.myuko.business.base.error.GenericError

/**
 * 收藏模块的"领域语义"错误码。
 *
 * - [Generic] 复用 GenericError 作为错误细节载荷，避免在收藏侧重复定义网络错误。
 * - 其余 case 仅声明收藏场景下有业务意义的语义（登录态缺失、收藏记录查找上限、网络请求失败）。
 *
 * **新增错误 case 时同步修改 [toFavoriteError]。**
 */
interface FavoriteError {
    val message: String

    /**
     * Copies message from the wrapped GenericError once, at construction.
     */
    data class Generic(
        val error: GenericError,
    ) : FavoriteError {
        override val message: String = error.message
    }

    data object UserNotLoggedIn : FavoriteError {
        override val message: String = "请先登录"
    }

    /** 收藏过多，未能找到当前作品的收藏记录。 */
    data object LookupLimitReached : FavoriteError {
        override val message: String = "收藏太多，没找到这部的收藏记录，请到「我的收藏」里取消"
    }

    data class NetworkFailed(
        val reason: String,
    ) : FavoriteError {
        /**
         * The reason follows a fixed prefix, so reason 数据解析失败 yields 收藏请求失败：数据解析失败.
         */
        override val message: String = "收藏请求失败：$reason"
    }
}
