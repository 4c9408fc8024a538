package com.yy.myuko.shared.data.popup

/**
 * 自定义弹窗开关：[debugForced] 为 null 时恒开，否则按其值同时决定 Native 与 H5 是否启用。
 */
class CustomPopupSwitch(
    /** 临时开关：null = 不覆盖（恒 ON）；false = 强制关；true = 强制开。 */
    private val debugForced: () -> Boolean? = CustomPopupDebug::forced,
) {
    /**
     * debugForced is read on every call, so a changed override shows up on the next state() with
     * no rebuild.
     */
    fun state(): State {
        val forced = debugForced()
        // null means on. false turns off both Native and H5 together.
        val on = forced ?: true
        return State(enabled = on, h5Enabled = on)
    }

    /**
     * h5Enabled defaults to false, so State(enabled = true) alone leaves H5 off. state() always
     * passes both values.
     */
    data class State(
        /** 自定义弹窗是否启用。 */
        val enabled: Boolean,
        /** H5 侧是否启用。 */
        val h5Enabled: Boolean = false,
    ) {
        companion object {
            private val ON = State(enabled = true, h5Enabled = true)
            private val OFF = State(enabled = false)
        }
    }
}
