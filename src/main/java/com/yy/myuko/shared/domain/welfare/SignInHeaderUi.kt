package com.yy.myuko.shared.domain.welfare

/** Sign-in header content: title + status caption; [emphasisNumbers] lists the numbers to emphasise. */
data class SignInHeaderUi(
    val kind: SignInHeaderKind,
    val title: String,
    val status: String,
    val emphasisNumbers: List<Int> = emptyList(),
)
