/*
 * Defines the event types reported while a hotplug patch is loaded, from success with its load
 * code to check failures, missing files, MD5 mismatches, version changes, exceptions and a final
 * patch result. Each event is an immutable data class nested in one marker interface, so a
 * receiver tells events apart by their concrete type.
 */
package com.yy.myuko.business.hotplug.event

import com.yy.myuko.business.hotplug.model.HotplugPatchResult

/**
 * The interface has no members; it is sealed, so a when over its subtypes is exhaustive. Private
 * constructor fields still count in each data class's generated equals, hashCode
 * and toString, so two LoadResult values with different cost are unequal.
 */
sealed interface HotplugLoadEvent{
    /**
     * 加载完成
     * @param cost 耗时
     */
    data class LoadResult(private val patchDirectoryPath: String, val loadCode: Int, private val cost: Long):HotplugLoadEvent


    /**
     * 补丁监听器接收失败
     */
    data class PatchListenerReceiveFail(val patchFilePath: String, val errorCode: Int):HotplugLoadEvent


    /**
     * 补丁文件校验失败
     */
    data class LoadPackageCheckFail(val patchFilePath: String, val errorCode: Int):HotplugLoadEvent


    /**
     * 加载异常
     */
    data class LoadException(val e: Throwable?, val errorCode: Int):HotplugLoadEvent


    /**
     * 补丁加载版本变化
     */
    data class LoadPatchVersionChanged(
        private val oldVersion: String,
        private val newVersion: String,
        private val patchDirectoryFilePath: String,
        private val currentPatchName: String
    ):HotplugLoadEvent


    /**
     * 补丁加载信息损坏
     */
    data class LoadPatchInfoCorrupted(
        val oldVersion: String,
        val newVersion: String,
        val patchInfoFilePath:String,
    ):HotplugLoadEvent


    /**
     * 加载补丁解释信息
     * @param exceptionType 异常类型
     * @param exceptionMessage 异常信息
     */
    data class LoadInterpret(private val type:Int,private val exceptionType: String?, private val exceptionMessage: String?):HotplugLoadEvent

    /**
     * 文件路径不存在
     */
    data class LoadFileNotFound(val filePath: String, val fileType: Int, val isDirectory: Boolean):HotplugLoadEvent

    /**
     * 文件md5校验不通过
     */
    data class LoadFileMd5Mismatch(val filePath: String, val fileType: Int):HotplugLoadEvent

    /**
     * 补丁结果上报
     */
    data class PatchResult(val result:HotplugPatchResult):HotplugLoadEvent
}
