/*
 * Describes hotplug patch failures as one sealed type, so a caller can use an exhaustive when over
 * the variants and read a readable message from any of them. Some variants build a default message
 * from their own fields. Three variants define their own equals and hashCode over their two
 * constructor fields.
 */
package com.yy.myuko.business.hotplug.error

import com.yy.myuko.business.hotplug.event.HotplugLoadEvent
import com.yy.myuko.business.hotplug.event.HotplugPatchEvent
import com.yy.myuko.business.hotplug.model.HotplugPatchResult
import kotlin.time.Duration

/**
 * 热更新补丁处理过程中的错误
 */
sealed interface HotplugPatchError {
    /**
     * ApplyFailed, TriggerFailed, UnexpectedError and Timeout fill this in by default, while
     * PatchEventFailed, LoadEventFailed and PatchFailed need the caller to supply it.
     */
    val message: String

    /** 补丁安装结果失败 */
    data class ApplyFailed(
        val result: HotplugPatchResult,
        override val message: String = "补丁安装结果失败：isSuccess=${result.isSuccess}"
    ) : HotplugPatchError {
        /**
         * Because equals is written out here, Kotlin generates no equals for this data class. Two
         * instances match only when both result and message are equal, so a custom message makes
         * otherwise identical failures unequal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ApplyFailed) return false
            if (result != other.result) return false
            if (message != other.message) return false
            return true
        }
        /**
         * Uses the same two fields as equals, so equal instances hash alike. For example, hash
         * codes 2 and 5 give 31*2+5=67.
         */
        override fun hashCode(): Int = 31 * result.hashCode() + message.hashCode()
    }

    /** PatchEvent 失败 */
    data class PatchEventFailed(
        val event: HotplugPatchEvent,
        override val message: String
    ) : HotplugPatchError {
        /**
         * Matches on event and message, following the same rule as ApplyFailed.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is PatchEventFailed) return false
            if (event != other.event) return false
            if (message != other.message) return false
            return true
        }
        override fun hashCode(): Int = 31 * event.hashCode() + message.hashCode()
    }

    /** LoadEvent 失败 */
    data class LoadEventFailed(
        val event: HotplugLoadEvent,
        override val message: String
    ) : HotplugPatchError {
        /**
         * Matches on event and message, following the same rule as ApplyFailed.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is LoadEventFailed) return false
            if (event != other.event) return false
            if (message != other.message) return false
            return true
        }
        override fun hashCode(): Int = 31 * event.hashCode() + message.hashCode()
    }

    /** 触发补丁安装失败 */
    data class TriggerFailed(
        val patchFilePath: String,
        val cause: Throwable,
        override val message: String = "触发补丁安装失败：${patchFilePath}，原因：${cause.message}"
    ) : HotplugPatchError

    /** 合成或加载事件报告失败 */
    data class PatchFailed(override val message: String) : HotplugPatchError

    /** 触发合成或等待结果时抛出的意外异常 */
    data class UnexpectedError(
        val cause: Throwable,
        override val message: String = "补丁合成意外异常：${cause.message}"
    ) : HotplugPatchError

    /** 补丁安装等待超时 */
    data class Timeout(
        val patchFilePath: String,
        val timeout: Duration,
        override val message: String = "补丁安装等待超时：$patchFilePath，超时时长：$timeout"
    ) : HotplugPatchError
}
