package com.yy.myuko.business.videodownload

import co.touchlab.kermit.Logger

/** Traces the download pipeline step by step (probe, resume decisions, retries). */
val downloadTraceLogger: Logger = Logger.withTag("DownloadTrace")
