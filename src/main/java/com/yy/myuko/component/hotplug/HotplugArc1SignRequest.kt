/*
 * Carries every value the signer needs for one request, already prepared by the caller:
 * sortedQuery must be sorted and encoded, and signedHeaders must hold the header values exactly as
 * sent.
 */
package com.yy.myuko.component.hotplug

/**
 * 纯签名输入；方法名大小写不敏感，空 path 由签名实现归一化为 "/"。
 */
internal data class HotplugArc1SignRequest(
    val method: String,
    val path: String,
    val sortedQuery: String,
    val signedHeaders: Map<String, String>,
    val body: ByteArray,
    val appId: String,
    val timestampSeconds: Long,
    val nonce: String,
) {
    /** data class 默认按引用比较 ByteArray；这里改为按内容比较。 */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HotplugArc1SignRequest) return false
        // Every field, body included, takes part in the comparison, so equals stays consistent
        // with hashCode.
        return method == other.method &&
            path == other.path &&
            sortedQuery == other.sortedQuery &&
            signedHeaders == other.signedHeaders &&
            body.contentEquals(other.body) &&
            appId == other.appId &&
            timestampSeconds == other.timestampSeconds &&
            nonce == other.nonce
    }

    override fun hashCode(): Int {
        // Fields are folded in declaration order with multiplier 31, and contentHashCode makes
        // bodies with equal bytes hash equally.
        var result = method.hashCode()
        result = 31 * result + path.hashCode()
        result = 31 * result + sortedQuery.hashCode()
        result = 31 * result + signedHeaders.hashCode()
        result = 31 * result + body.contentHashCode()
        result = 31 * result + appId.hashCode()
        result = 31 * result + timestampSeconds.hashCode()
        result = 31 * result + nonce.hashCode()
        return result
    }
}
