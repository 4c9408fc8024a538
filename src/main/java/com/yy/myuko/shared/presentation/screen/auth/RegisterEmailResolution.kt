/*
 * Holds the result of locally parsing the register email input: blank input, a ready address with
 * its parts, or a typed domain that is not in the allowed suffix list.
 */
package com.yy.myuko.shared.presentation.screen.auth

/**
 * 注册邮箱提交前的本地解析结果。
 */
sealed interface RegisterEmailResolution {
    data object Empty : RegisterEmailResolution

    data class Ready(
        /** 完整邮箱。 */
        val email: String,
        /** 邮箱前缀。 */
        val emailPrefix: String,
        /**
         * 输入自带的后缀在后缀列表中的索引；输入未带后缀时为 null。
         */
        val suffixIndex: Int?,
        /** 输入内容是否已经携带邮箱后缀。 */
        val hasExplicitSuffix: Boolean,
    ) : RegisterEmailResolution

    data object UnsupportedSuffix : RegisterEmailResolution
}
