package com.yy.myuko.shared.domain.membership.model

/**
 * 单套色板 token，共 10 个。
 */
data class MemberColorTokens(
    val buttonBg: String,
    val buttonText: String,
    val buttonText2: String,
    val page: String,
    val textButtonPrimary: String,
    val textButtonSecondary: String,
    val labelBg: String,
    val textIcon: List<String>,
    val buttonIconLabelBorder: List<String>,
    val borderContainerBg: List<String>,
)
