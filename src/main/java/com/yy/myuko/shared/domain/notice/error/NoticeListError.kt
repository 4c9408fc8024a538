package com.yy.myuko.shared.domain.notice.error

import com.yy.myuko.business.base.error.GenericError

/**
 * 通知一覧で発生し得るドメインエラー。
 * [message]でUI層へエラー内容を伝える。
 */
sealed class NoticeListError(val message: String) {
    /** 汎用エラー */
    data class Generic(val error: GenericError) : NoticeListError(error.message)
}
