package com.yy.myuko.component.ktor.addressing

import io.ktor.http.HttpMethod
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * 寻址插件配置。
 */
public class AddressingPluginConfig {
    /** 是否启用赛跑，默认关闭。 */
    public var raceEnabled: Boolean = false

    /**
     * 注册表。用 lateinit 而非默认值，未赋值时首次读取抛 "not initialized"。
     */
    public lateinit var registry: AddressingRegistry

    /**
     * 注册表延迟提供者，可为空。
     */
    public var registryProvider: (() -> AddressingRegistry)? = null

    /** 解析超时，毫秒。 */
    public var resolveTimeoutMs: Long = 10_000L

    /**
     * 最大尝试轮数（含首次）。
     */
    public var maxAttempts: Int = 3

    /**
     * 复活最小间隔。
     */
    public var reviveMinInterval: Duration = 30.toDuration(DurationUnit.SECONDS)

    /** 复活闸在线判定，默认恒为在线。 */
    public var isOnline: () -> Boolean = { true }

    // ---------------------------------------------------------------------
    // Happy-Eyeballs-lite 赛跑配置。
    // ---------------------------------------------------------------------

    /**
     * 赛跑错峰：次选延后此时长起步。
     * 远小于 [resolveTimeoutMs]——错峰是"让备选稍晚起步"，超时是"久等不到就算死"。
     */
    public var raceStagger: Duration = 300.toDuration(DurationUnit.MILLISECONDS)

    /**
     * 单请求赛跑最大参与方数（含主）。
     */
    public var raceMaxConcurrent: Int = 2

    /**
     * 赛跑参与的 HTTP 方法：默认仅幂等只读方法。
     */
    public var raceMethods: Set<HttpMethod> =
        setOf(HttpMethod.Get, HttpMethod.Head, HttpMethod.Options)
}
