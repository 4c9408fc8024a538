package com.yy.myuko.business.videodownload.protocol

/** A download request answered with an unexpected HTTP [status]. */
class DownloadHttpStatusException(val status: Int, message: String) : Exception(message)
