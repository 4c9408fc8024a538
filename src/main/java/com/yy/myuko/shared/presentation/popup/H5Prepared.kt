package com.yy.myuko.shared.presentation.popup

/**
 * H5 弹窗 bundle 的准备结果。
 */
sealed interface H5Prepared {
    /** bundle 就绪：[files] 为文件内容，[readyTimeoutMs] 为就绪超时。 */
    class Ready(
        val files: Map<String, ByteArray>,
        val readyTimeoutMs: Long,
        /** 自动关闭时长（毫秒）。 */
        val autoCloseMs: Long,
    ) : H5Prepared

    /** 准备失败；[broken] 表示包已损坏。 */
    class Failed(val broken: Boolean) : H5Prepared
}
