/*
 * Per-owner flag store where markPrompted sets the flag and isPrompted reads it.
 */
package com.yy.myuko.shared.domain.follow

/** 按账号记住是否已提示过打开追更通知。 */
interface FollowNotifyPromptStore {
    fun isPrompted(owner: String): Boolean

    fun markPrompted(owner: String)
}
