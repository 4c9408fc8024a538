package com.yy.myuko.shared.domain.cast

import com.yy.myuko.feature.mediacrypto.MediaCrypto
import kotlinx.io.files.Path

/**
 * 待投屏的本地媒体源：
 *  - **File**：单个本地文件 path + 可选的 [MediaCrypto]，附带 `virtualPath` 与 `mimeType`。
 *  - **Hls**：本地 m3u8 playlist path + 可选的 [MediaCrypto]。
 *
 * `toString` 只输出是否加密，不输出路径。
 */
sealed interface CastLocalMedia {
    data class File(
        val path: Path,
        val mediaCrypto: MediaCrypto?,
        val virtualPath: String,
        val mimeType: String,
    ) : CastLocalMedia {
        /**
         * Leaves out path and virtualPath; only mimeType and whether mediaCrypto is set appear.
         */
        override fun toString(): String =
            "CastLocalMedia.File(mimeType=$mimeType, encrypted=${mediaCrypto != null})"
    }

    data class Hls(
        val playlistPath: Path,
        val mediaCrypto: MediaCrypto?,
    ) : CastLocalMedia {
        /**
         * Leaves out playlistPath; only whether mediaCrypto is set appears.
         */
        override fun toString(): String =
            "CastLocalMedia.Hls(encrypted=${mediaCrypto != null})"
    }
}
