package com.yy.myuko.business.videodownload.legacy

/** How a legacy part is stored: an HLS folder of segments or one media file. */
enum class LegacyKind {
    HLS,
    FILE,
}
