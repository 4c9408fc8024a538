package com.yy.myuko.shared.presentation.screen.auth.mapper

/**
 * 鉴权领域 GenericError 的通用 UI 文案映射结果。
 *
 * @property message 解析后的可读文案
 * @property verbatim 是否照搬上屏
 */
data class AuthFailureText(val message: String, val verbatim: Boolean)
