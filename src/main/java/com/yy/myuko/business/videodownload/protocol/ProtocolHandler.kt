package com.yy.myuko.business.videodownload.protocol

/** Downloads one kind of source (HLS, a direct file); [ProtocolDetector] picks it by [detect]. */
interface ProtocolHandler {
    suspend fun detect(probe: ContentProbe): Boolean

    suspend fun download(context: DownloadContext, onProgress: suspend (DownloadProgress) -> Unit): DownloadResult
}
