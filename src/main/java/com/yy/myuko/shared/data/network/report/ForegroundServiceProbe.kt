/*
 * Answers true as soon as one provider reports a running foreground service; providers after the
 * first true are not called.
 */
package com.yy.myuko.shared.data.network.report

/**
 * 前台服务运行态探活：[providers] 各读一个前台服务（下载、投屏……）此刻是否在跑，任一在跑即为 true。
 * 每次调用都重新读取；单个 provider 抛错按未运行计。
 */
class ForegroundServiceProbe(
    private val providers: List<() -> Boolean>,
) : () -> Boolean {
    override fun invoke(): Boolean = providers.any { provider -> runCatching(provider).getOrDefault(false) }
}
