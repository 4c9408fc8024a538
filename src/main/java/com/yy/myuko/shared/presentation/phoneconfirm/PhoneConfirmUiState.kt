package com.yy.myuko.shared.presentation.phoneconfirm

import com.yy.myuko.shared.domain.phoneconfirm.model.PhoneConfirmRequest

/**
 * 手机二次验证的 UI 状态。
 *
 * - [dialog]：非 null 表示当前有待答的二次验证问句。
 * - [busy]：处理中时为 true。
 */
data class PhoneConfirmUiState(
    val dialog: PhoneConfirmRequest? = null,
    val busy: Boolean = false,
)
