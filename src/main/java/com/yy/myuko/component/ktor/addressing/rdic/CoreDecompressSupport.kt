package com.yy.myuko.component.ktor.addressing.rdic

/**
 * core 是否已创建以及解压能力。
 */
internal sealed interface CoreDecompressSupport {
    /** core 未创建。 */
    data object NoCore : CoreDecompressSupport

    /** core 已创建但当前无法解压。 */
    data object Unsupported : CoreDecompressSupport

    /** core 已创建：zstd / deflate 各自的解压能力，以及可用的 zstd 字典 id。 */
    data class Supported(
        val deflate: Boolean,
        val zstd: Boolean,
        val zstdDictIds: List<Long>,
    ) : CoreDecompressSupport
}
