/*
 * Describes the device and its installed versions for an update check. Only deviceId and
 * baseVersion must be given; patchVersion defaults to null and the other fields fall back to
 * defaults.
 */
package com.yy.myuko.business.hotplug.model

data class PatchCheckRequest(
    val deviceId: String,          //机器唯一id
    val baseVersion: String,       //当前app的base apk版本
    val patchVersion: String? = null, //当前app的补丁版本(可能为空)
    val baseResourceKey: String = "default", // 当前app使用的资源key
    val patchResourceKey: String = "default", //当前app的patch资源的key
    val downloadMode: DownloadMode = DownloadMode.Fetch, //拉取的下载方式
    val context: Map<String, String> = emptyMap()
)
