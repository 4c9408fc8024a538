package com.yy.myuko.shared.domain.cast

// The URL a device load command points the renderer at, plus its MIME type.
data class CastTargetMedia(val url: String, val mimeType: String)
