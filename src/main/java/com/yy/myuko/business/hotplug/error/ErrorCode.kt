package com.yy.myuko.business.hotplug.error

/** Error codes sent with patch reports; [code] is the number on the wire. */
enum class ErrorCode(val code: Int) {
    DownloadError(1001),
    DownloadException(1002),
    ApplyFailed(2001),
    ApplyTimeout(2002),
    LoadFailed(3001),
}
