package com.yy.myuko.shared.domain.download

import com.yy.myuko.core.platform.logger

/** The download flow's trace log, shared by the use cases and the download screens. */
val downloadTraceLogger = logger("DownloadTrace")
