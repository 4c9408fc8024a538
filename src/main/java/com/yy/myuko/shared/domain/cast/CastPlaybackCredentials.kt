/*
 * Holds an optional token and signature that only this class can assign, with equality, hash and
 * text form built from both fields.
 */
package com.yy.myuko.shared.domain.cast

/** 投放播放所用的请求凭证（token / signature） */
class CastPlaybackCredentials {
    var token: String? = null
        private set
    var signature: String? = null
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CastPlaybackCredentials) return false
        if (token != other.token) return false
        if (signature != other.signature) return false
        return true
    }

    /**
     * A null field counts as 0, so equal instances always hash alike.
     */
    override fun hashCode(): Int = (token?.hashCode() ?: 0) * 31 + (signature?.hashCode() ?: 0)

    override fun toString(): String = "CastPlaybackCredentials(token=$token, signature=$signature)"
}
