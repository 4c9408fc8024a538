package com.yy.myuko.business.videodownload.source

/** Whether a partly downloaded direct file still matches the server copy. */
sealed interface DirectByteCheck {
    data object Same : DirectByteCheck
    data class Different(val reason: String) : DirectByteCheck
    data class Unknown(val reason: String) : DirectByteCheck
}
