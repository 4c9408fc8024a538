package com.yy.myuko.business.videodownload.source

import com.yy.myuko.business.videodownload.protocol.ContentProbe
import com.yy.myuko.business.videodownload.protocol.HlsSourceInspection
import com.yy.myuko.business.videodownload.protocol.ProtocolHandler

/** A download source together with its probe, protocol handler and inspection results. */
internal data class InspectedDownloadSource(
    val probe: ContentProbe,
    val headers: Map<String, String>,
    val handler: ProtocolHandler,
    val inspection: DownloadSourceInspection,
    val hlsSource: HlsSourceInspection?
)
