/*
 * Models popup analytics events as an immutable sealed hierarchy in which each subclass passes its
 * fixed event type string to the base constructor and supplies the shared identifying fields. A
 * caller builds one event, then reads eventType and extra(). extra() merges the common keys, the
 * subclass's own() map and finally costMs into one flat string map. Each subclass writes equals,
 * hashCode and toString by hand over every constructor field, including private ones. durationMs
 * is carried by Close and Abort, but neither extra() nor any own() adds it to the map, so it is
 * readable only through the property.
 */
package com.yy.myuko.shared.data.popup

/**
 * 自定义弹窗埋点事件（`popup.*`），纯数据、无 I/O。
 *
 * [extra] 拼出扁平参数：公共字段（`popupId`/`version`/`kind`/`trigger`/`costMs`）加上子类 [own] 的事件自有字段。
 * 拦截类事件 [Reject]/[Abort] 带 `stage`（load/ready/shown，见 [stageOf]）。
 */
sealed class CustomPopupEvent(val eventType: String) {

    /**
     * Always written to extra(), with no emptiness check, so an empty id still appears as an empty
     * "popupId" value.
     */
    abstract val popupId: String

    /**
     * Left out of extra() when empty, so an empty kind and a missing key look the same downstream.
     */
    abstract val kind: String

    /**
     * Follows the same empty-means-absent rule as kind.
     */
    abstract val trigger: String

    /**
     * Nullable. Only a positive value reaches extra(), because popupVersionExtra turns null, zero
     * and negative values into no key.
     */
    abstract val version: Int?

    /** 本事件特有字段（在 [extra] 的基础字段之上）。 */
    open fun own(): Map<String, String> = emptyMap()

    /** 耗时毫秒；默认不带，由 [Show]/[Abort]/[Track] 提供。 */
    open val costMs: Long? get() = null

    /** 显示时长毫秒；默认不带，由 [Close]/[Abort] 提供。 */
    open val durationMs: Long? get() = null

    /** popup.* 事件的扁平参数（[own] 为可覆盖的差异化字段）。 */
    fun extra(): Map<String, String> = buildMap {
        // Put first and unconditionally; every event's map therefore has at least this one key.
        put("popupId", popupId)
        // Worked values: version 3 gives "version"="3"; version 0, -1 or null gives no "version"
        // key at all.
        version.popupVersionExtra()?.let { put("version", it) }
        // isNotEmpty only rejects the empty string; a blank value such as " " is still sent.
        if (kind.isNotEmpty()) put("kind", kind)
        if (trigger.isNotEmpty()) put("trigger", trigger)
        // own() is merged after the common keys, and buildMap keeps the last value written for a
        // key. If a subclass ever returned "popupId", "kind" or "trigger", it would replace the
        // common value; none of the shown subclasses use those keys.
        putAll(own())
        // Added last, so it would win over any "costMs" key from own(). Negative values are
        // clamped: -5 becomes "0", 1200 becomes "1200". A null cost adds no key.
        costMs?.let { put("costMs", it.coerceAtLeast(0L).toString()) }
    }

    /** 弹窗已展示。`costMs` = 耗时毫秒。 */
    class Show(override val popupId: String, override val kind: String, override val trigger: String, override val version: Int?, override val costMs: Long?) :
        CustomPopupEvent("popup.show") {

        /**
         * Returns true at once for the same instance. Any non-Show object is false, even a
         * subclass with matching fields. Otherwise all five fields are compared in order, and the
         * first difference ends the check.
         */
        override fun equals(other: Any?): Boolean =
            when {
                !(this === other) -> if (!(other !is Show)) {
                    if (!(this.popupId == other.popupId)) {
                        false
                    } else if (!(this.kind == other.kind)) {
                        false
                    } else if (!(this.trigger == other.trigger)) {
                        false
                    } else if (this.version != other.version) {
                        false
                    } else if (this.costMs != other.costMs) {
                        false
                    } else {
                        true
                    }
                } else {
                    false
                }
                else -> true
            }

        /**
         * Nullable fields print as "null", so the text shows an absent version or cost that
         * extra() would simply leave out.
         */
        override fun toString(): String =
            "Show(popupId=" + popupId.toString() + ", kind=" + kind.toString() + ", trigger=" + trigger.toString() + ", version=" + version.toString() + ", costMs=" + costMs.toString() + ')'

        /**
         * A 31-based polynomial over the same five fields equals compares, which keeps equal
         * events hashing alike; a null version or costMs contributes 0.
         */
        override fun hashCode(): Int =
            (
                (
                    ((this.popupId.hashCode().times(31) + this.kind.hashCode()) * 31 + this.trigger.hashCode()) * 31 +
                        this.version.hashCode()
                    ) *
                31 +
                this.costMs.hashCode()
            )
    }

    /** 弹窗内点击；[buttonId] 非空时截断到 64 字符上报，[actionType] 原样上报。 */
    class Click(override val popupId: String, override val kind: String, override val trigger: String, override val version: Int?, private val buttonId: String, private val actionType: String) :
        CustomPopupEvent("popup.click") {

        /**
         * buttonId is omitted when empty and otherwise cut to its first 64 characters, so a
         * 100-character id sends characters 1 to 64. actionType is always put, even when empty.
         */
        override fun own(): Map<String, String> =
            buildMap {
                if (buttonId.isNotEmpty()) put("buttonId", buttonId.take(64))
                put("actionType", actionType)
            }

        /**
         * Compares the full, untruncated buttonId. Two clicks that differ only after character 64
         * are therefore unequal, yet produce identical extra() maps.
         */
        override fun equals(other: Any?): Boolean =
            when {
                !(this === other) -> if (!(other !is Click)) {
                    if (!(this.popupId == other.popupId)) {
                        false
                    } else if (!(this.kind == other.kind)) {
                        false
                    } else if (!(this.trigger == other.trigger)) {
                        false
                    } else if (this.version != other.version) {
                        false
                    } else if (!(this.buttonId == other.buttonId)) {
                        false
                    } else if (!(this.actionType == other.actionType)) {
                        false
                    } else {
                        true
                    }
                } else {
                    false
                }
                else -> true
            }

        /**
         * Prints the full buttonId, not the 64-character form that is reported.
         */
        override fun toString(): String =
            "Click(popupId=" + popupId.toString() + ", kind=" + kind.toString() + ", trigger=" + trigger.toString() + ", version=" + version.toString() + ", buttonId=" + buttonId.toString() + ", actionType=" + actionType.toString() + ')'

        /**
         * Hashes the same six fields equals compares, buttonId untruncated.
         */
        override fun hashCode(): Int =
            ((((this.popupId.hashCode().times(31) + this.kind.hashCode()) * 31 + this.trigger.hashCode()) * 31 + this.version.hashCode()) * 31 + this.buttonId.hashCode()) * 31 + this.actionType.hashCode()
    }

    /** 弹窗关闭，带关闭原因 [reason]、是否 [touched] 及显示时长 [durationMs]。 */
    class Close(override val popupId: String, override val kind: String, override val trigger: String, override val version: Int?, private val reason: String, private val touched: Boolean, override val durationMs: Long?) :
        CustomPopupEvent("popup.close") {

        /**
         * reason is sent even when empty. touched becomes "true" or "false". Close has no costMs,
         * so its extra() never has a "costMs" key, and durationMs is not added here either.
         */
        override fun own(): Map<String, String> =
            mapOf(
                "reason" to reason,
                "touched" to touched.toString(),
            )

        /**
         * Includes durationMs, so two closes that report the same map can still differ in equality
         * when only their durations differ.
         */
        override fun equals(other: Any?): Boolean =
            when {
                !(this === other) -> if (!(other !is Close)) {
                    if (!(this.popupId == other.popupId)) {
                        false
                    } else if (!(this.kind == other.kind)) {
                        false
                    } else if (!(this.trigger == other.trigger)) {
                        false
                    } else if (this.version != other.version) {
                        false
                    } else if (!(this.reason == other.reason)) {
                        false
                    } else if (this.touched != other.touched) {
                        false
                    } else if (this.durationMs != other.durationMs) {
                        false
                    } else {
                        true
                    }
                } else {
                    false
                }
                else -> true
            }

        /**
         * Lists durationMs, which never appears in extra().
         */
        override fun toString(): String =
            "Close(popupId=" + popupId.toString() + ", kind=" + kind.toString() + ", trigger=" + trigger.toString() + ", version=" + version.toString() + ", reason=" + reason.toString() + ", touched=" + touched.toString() + ", durationMs=" + durationMs.toString() + ')'

        /**
         * Covers all seven fields, durationMs included, matching equals.
         */
        override fun hashCode(): Int =
            (
                (
                    (
                        ((this.popupId.hashCode().times(31) + this.kind.hashCode()) * 31 + this.trigger.hashCode()) *
                            31 +
                            this.version.hashCode()
                        ) * 31 +
                    this.reason.hashCode()
                ) *
                31 +
                this.touched.hashCode()
            ) *
            31 +
            this.durationMs.hashCode()
    }

    /** 弹窗被拒，带原因 [reason] 与环节 [stage]（load/ready/shown）；不带时长。 */
    class Reject(override val popupId: String, override val kind: String, override val trigger: String, override val version: Int?, private val reason: String, private val stage: String) :
        CustomPopupEvent("popup.reject") {

        /**
         * stage is sent exactly as passed; the constructor does not normalize it. stageOf in the
         * companion is the helper that maps a phase to load, ready or shown.
         */
        override fun own(): Map<String, String> =
            mapOf(
                "reason" to reason,
                "stage" to stage,
            )

        /**
         * Compares reason and stage as raw strings after the four common fields.
         */
        override fun equals(other: Any?): Boolean =
            when {
                !(this === other) -> if (!(other !is Reject)) {
                    if (!(this.popupId == other.popupId)) {
                        false
                    } else if (!(this.kind == other.kind)) {
                        false
                    } else if (!(this.trigger == other.trigger)) {
                        false
                    } else if (this.version != other.version) {
                        false
                    } else if (!(this.reason == other.reason)) {
                        false
                    } else if (!(this.stage == other.stage)) {
                        false
                    } else {
                        true
                    }
                } else {
                    false
                }
                else -> true
            }

        /**
         * Reject carries no timing, so nothing timing-related is printed.
         */
        override fun toString(): String =
            "Reject(popupId=" + popupId.toString() + ", kind=" + kind.toString() + ", trigger=" + trigger.toString() + ", version=" + version.toString() + ", reason=" + reason.toString() + ", stage=" + stage.toString() + ')'

        /**
         * Hashes the four common fields, then reason and stage, the same set equals uses.
         */
        override fun hashCode(): Int =
            (
                (
                    (
                        ((this.popupId.hashCode().times(31) + this.kind.hashCode()) * 31 + this.trigger.hashCode()) * 31 +
                            this.version.hashCode()
                        ) * 31 +
                    this.reason.hashCode()
                ) *
                31 +
                this.stage.hashCode()
            )
    }

    /** 链路被中断，带原因 [reason]、环节 [stage]（load/ready/shown）、耗时 [costMs] 与显示时长 [durationMs]。 */
    class Abort(override val popupId: String, override val kind: String, override val trigger: String, override val version: Int?, private val reason: String, private val stage: String, override val costMs: Long?, override val durationMs: Long?) :
        CustomPopupEvent("popup.abort") {

        /**
         * Has the same two keys as Reject. extra() then appends costMs, clamped to at least 0,
         * while durationMs is kept only on the object.
         */
        override fun own(): Map<String, String> =
            mapOf(
                "reason" to reason,
                "stage" to stage,
            )

        /**
         * All eight fields take part, cost and duration included, even though only cost is
         * reported.
         */
        override fun equals(other: Any?): Boolean =
            when {
                !(this === other) -> if (!(other !is Abort)) {
                    if (!(this.popupId == other.popupId)) {
                        false
                    } else if (!(this.kind == other.kind)) {
                        false
                    } else if (!(this.trigger == other.trigger)) {
                        false
                    } else if (this.version != other.version) {
                        false
                    } else if (!(this.reason == other.reason)) {
                        false
                    } else if (!(this.stage == other.stage)) {
                        false
                    } else if (this.costMs != other.costMs) {
                        false
                    } else if (this.durationMs != other.durationMs) {
                        false
                    } else {
                        true
                    }
                } else {
                    false
                }
                else -> true
            }

        /**
         * Prints both timing values, null ones as "null".
         */
        override fun toString(): String =
            "Abort(popupId=" + popupId.toString() + ", kind=" + kind.toString() + ", trigger=" + trigger.toString() + ", version=" + version.toString() + ", reason=" + reason.toString() + ", stage=" + stage.toString() + ", costMs=" + costMs.toString() + ", durationMs=" + durationMs.toString() + ')'

        /**
         * The polynomial runs over all eight fields in constructor order, matching equals.
         */
        override fun hashCode(): Int =
            (
                (
                    (
                        (
                            ((this.popupId.hashCode().times(31) + this.kind.hashCode()) * 31 + this.trigger.hashCode()) *
                                31 +
                                this.version.hashCode()
                            ) * 31 +
                        this.reason.hashCode()
                    ) *
                    31 +
                    this.stage.hashCode()
                ) *
                31 +
                this.costMs.hashCode()
            ) *
            31 +
            this.durationMs.hashCode()
    }

    /** 通用打点；[event] 截断到 40 字符上报，[costMs] 可选。 */
    class Track(
        override val popupId: String,
        override val kind: String,
        override val trigger: String,
        override val version: Int?,
        private val event: String,
        override val costMs: Long? = null,
    ) : CustomPopupEvent("popup.track") {

        /**
         * event is cut to 40 characters, so a 50-character name sends its first 40. An empty event
         * is still put as an empty value.
         */
        override fun own(): Map<String, String> = mapOf("event" to event.take(40))

        /**
         * Compares the full event string, so values that share their first 40 characters can be
         * unequal while producing the same map.
         */
        override fun equals(other: Any?): Boolean =
            when {
                !(this === other) -> if (!(other !is Track)) {
                    if (!(this.popupId == other.popupId)) {
                        false
                    } else if (!(this.kind == other.kind)) {
                        false
                    } else if (!(this.trigger == other.trigger)) {
                        false
                    } else if (this.version != other.version) {
                        false
                    } else if (!(this.event == other.event)) {
                        false
                    } else if (this.costMs != other.costMs) {
                        false
                    } else {
                        true
                    }
                } else {
                    false
                }
                else -> true
            }

        /**
         * Shows the untruncated event name.
         */
        override fun toString(): String =
            "Track(popupId=" + popupId.toString() + ", kind=" + kind.toString() + ", trigger=" + trigger.toString() + ", version=" + version.toString() + ", event=" + event.toString() + ", costMs=" + costMs.toString() + ')'

        /**
         * Hashes the same six fields equals compares, event untruncated.
         */
        override fun hashCode(): Int =
            ((((this.popupId.hashCode().times(31) + this.kind.hashCode()) * 31 + this.trigger.hashCode()) * 31 + this.version.hashCode()) * 31 + this.event.hashCode()) * 31 + this.costMs.hashCode()
    }

    /**
     * stageOf matches exactly and is case-sensitive: "Shown", "", or "cancel" all become "load",
     * and only the three exact strings pass through unchanged.
     */
    companion object {
        /**
         * Holds the six type strings that the subclasses pass to the base constructor, one per
         * subclass.
         */
        private val EVENT_TYPES = setOf("popup.show", "popup.close", "popup.abort", "popup.reject", "popup.click", "popup.track")

        /** 规整 abort/reject 的环节：load/ready/shown 原样返回。 */
        fun stageOf(phase: String): String =
            when (phase) {
                "shown" -> "shown"
                "load" -> "load"
                "ready" -> "ready"
                else -> "load" // 其余 phase 落 load
            }
    }
}

/** 事件里的版本参数：没有版本或版本不为正时不带（null）。 */
internal fun Int?.popupVersionExtra(): String? = this?.takeIf { it > 0 }?.toString()
