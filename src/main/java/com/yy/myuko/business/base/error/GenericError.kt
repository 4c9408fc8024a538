package com.yy.myuko.business.base.error

/** Errors in the form the UI shows them: each carries the text a user sees. */
sealed class GenericError(open val message: String) {
    sealed class Network(message: String) : GenericError(message) {
        /** [body] is the server's reason; [serverBusinessCode] marks a code from the service, not HTTP. */
        data class Http(
            val code: Int,
            val body: String? = null,
            val serverBusinessCode: Boolean = false,
        ) : Network(body?.takeIf { it.isNotBlank() } ?: "服务器开小差了($code)")

        /** No connection; the companion is the plain case, [Io] keeps the failure that caused it. */
        open class NoConnection(open val cause: Throwable? = null) : Network("网络未连接") {
            companion object : NoConnection()

            override fun toString(): String = "NoConnection"
        }

        class Io(cause: Throwable?) : NoConnection(cause)

        data object Timeout : Network("网络超时")
        data object DNS : Network("网络解析失败")
        data object SSL : Network("安全连接建立失败")
        data object Unauthorized : Network("登录状态已失效")
    }

    sealed class Security(message: String) : GenericError(message) {
        data object Initialization : Security("安全模块初始化失败")
        data object Validation : Security("安全校验失败")
        data object Encryption : Security("数据加密失败")
    }

    data object Serialization : GenericError("数据解析失败")
    data object Persistence : GenericError("本地存储异常")
    data object Unknown : GenericError("未知错误")
}
