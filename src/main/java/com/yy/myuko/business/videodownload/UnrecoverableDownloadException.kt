package com.yy.myuko.business.videodownload

/** A download failure that another attempt with the same source cannot mend. */
class UnrecoverableDownloadException(message: String) : Exception(message)
