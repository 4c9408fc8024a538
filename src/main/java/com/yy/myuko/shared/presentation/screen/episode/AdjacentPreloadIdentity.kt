package com.yy.myuko.shared.presentation.screen.episode

/** 预下载身份。 */
internal data class AdjacentPreloadIdentity(
    val episodeName: String?,
    val playableKey: Any?,
    val preloadEnabled: Boolean,
    val uhdFastHold: Boolean,
    val crossForm: Boolean,
)
