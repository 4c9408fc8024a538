package com.yy.myuko.business.videodownload.source

/** 一条资源的协议类型、源指纹、HLS analysis 与目标文件记录所需信息。 */
data class DownloadSourceInspection(
    val fingerprint: String?,
    val protocolType: String,
    val mediaFileExt: String?,
    val hlsSegmentCount: Int,
    /** direct 源当前响应体总长度；用于无强验证器时的兼容判定。 */
    val contentLength: Long? = null,
    /** HLS 可续传结构快照；null 表示快照提取不可用，无法续传。 */
    val hlsStructure: HlsSourceStructure? = null,
    /** 主播放列表 + 首段的 host。 */
    val hlsHosts: String? = null,
)
