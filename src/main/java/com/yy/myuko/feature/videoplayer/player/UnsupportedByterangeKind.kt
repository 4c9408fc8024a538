package com.yy.myuko.feature.videoplayer.player

/** HLS byte-range features the MAO engine cannot play; [token] goes to logs. */
enum class UnsupportedByterangeKind(val token: String) {
    LlHls("ll_hls"),
    SampleAesByterange("sample_aes_byterange"),
    AesByterange("aes_byterange"),
    PackedAudio("packed_audio"),
}
