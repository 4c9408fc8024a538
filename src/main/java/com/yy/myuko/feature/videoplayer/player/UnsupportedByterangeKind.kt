package com.yy.myuko.feature.videoplayer.player

/**
 * HLS byte-range features that may keep the MAO engine from playing a source; [token] goes to
 * logs. [maoPlays] marks the one MAO plays all the same (AES-128 with byte ranges, which it
 * decrypts itself), so no route away from MAO is needed for it.
 */
enum class UnsupportedByterangeKind(val token: String, val maoPlays: Boolean = false) {
    LlHls("ll_hls"),
    SampleAesByterange("sample_aes_byterange"),
    AesByterange("aes_byterange", maoPlays = true),
    PackedAudio("packed_audio"),
}
