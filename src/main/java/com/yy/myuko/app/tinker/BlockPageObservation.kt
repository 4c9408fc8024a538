/*
 * Models one block-page hit and the gate that decides what gets reported. A detection path builds
 * a BlockPageObservation. BlockPageReportOnce.record keeps the first hit and can later merge in
 * extras that the first hit lacked. seal freezes the result and hands it out once. BlockPageSink
 * is where observations go to be persisted and uploaded. All gate state is read and written under
 * the instance lock.
 */
package com.yy.myuko.app.tinker

/** 一次拦截页命中：经由哪条路径发现、哪个 Activity、距进程启动多久、数值型 extras（注册时扫描得到的为 null）。 */
data class BlockPageObservation(
    val via: String,
    val activityClass: String,
    val sinceProcessStartMs: Long,
    val extras: List<String>?,
)

/** 报告里的设备与版本信息。 */
data class BlockPageEnv(
    val manufacturer: String,
    val model: String,
    val release: String,
    val sdkInt: Int,
    val appVersion: String,
    val osVersion: String,
    val hotplugVersion: String?,
    val deviceModel: String,
)

/** 发现拦截页的路径。 */
enum class BlockPageDetection(val tag: String) {
    /** Activity 生命周期回调。 */
    CALLBACK("callback"),

    /** 注册时扫描任务栈。 */
    REGISTRATION("registration"),
}

/** 观测的去处：落盘与上报。 */
interface BlockPageSink {
    fun persist(observation: BlockPageObservation)

    fun upload(observation: BlockPageObservation)
}

/**
 * 会话内的观测门禁：第一次命中为 [Outcome.FIRST]；之后带来首次缺少的 extras 的命中为
 * [Outcome.ENRICHED]（并入当前观测）；其余为 [Outcome.IGNORED]。[seal] 之后不再接受补充。
 */
internal class BlockPageReportOnce {
    enum class Outcome { FIRST, ENRICHED, IGNORED }

    private var current: BlockPageObservation? = null
    private var sealed = false

    @Synchronized
    fun record(observation: BlockPageObservation): Outcome {
        val existing = current
        return when {
            existing == null -> {
                current = observation
                Outcome.FIRST
            }
            // Enrichment happens only once. If the first hit had extras null and a later hit
            // brings a list, that list is copied in and the first hit's via, class and time are
            // kept. After that, extras are no longer null, so every further hit is IGNORED.
            !sealed && existing.extras == null && observation.extras != null -> {
                current = existing.copy(extras = observation.extras)
                Outcome.ENRICHED
            }
            else -> Outcome.IGNORED
        }
    }

    @Synchronized
    fun current(): BlockPageObservation? = current

    /** 封存并返回当前观测；没有观测或已封存过时为 null。 */
    @Synchronized
    fun seal(): BlockPageObservation? {
        // A second seal returns null, so the sealed observation is handed out at most once.
        if (sealed) return null
        sealed = true
        return current
    }
}
