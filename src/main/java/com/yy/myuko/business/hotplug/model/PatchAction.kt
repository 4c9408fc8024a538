/*
 * Represents each possible result of an update check as a sealed set, so a when over it can cover
 * no update, a base APK upgrade, a patch install and a patch revocation.
 */
package com.yy.myuko.business.hotplug.model

sealed interface PatchAction {
    data object NoUpdate : PatchAction
    data class BaseApkUpdate(
        val taskId: String,
        val updateDesc : String, //描述

        val upgradePackage: UpdatePackage
    ) : PatchAction
    data class PatchUpdate(
        val taskId: String,
        val fallbackDepth : Int, //降级深度

        val updateDesc : String, //描述
        val installTimeout: Long,
        val patchPackage: UpdatePackage
    ) : PatchAction
    data class RevokePatch(
        val taskId: String,
        val fallbackDepth : Int, //降级深度
        val updateDesc : String, //描述
    ) : PatchAction
}
