/*
 * Declares how legacy download folders are read, one entry per video.
 */
package com.yy.myuko.business.videodownload.legacy

/** 旧版下载目录的读取：每个视频一条，带其已下载的分片。 */
interface LegacyDownloadSource {
    suspend fun scan(): List<LegacyVideo>
}
