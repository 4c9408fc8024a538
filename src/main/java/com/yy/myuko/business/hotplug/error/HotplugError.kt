package com.yy.myuko.business.hotplug.error

import com.yy.myuko.business.base.error.GenericError

/** Why a hot-update run (check, download, apply, revoke) did not produce a patch. */
sealed interface HotplugError {
    val message: String

    /** Hot update cannot run in this runtime. */
    data object Unsupported : HotplugError {
        override val message: String = "当前环境不支持热更新"
    }

    /** The version check failed. */
    data class Upstream(val error: GenericError) : HotplugError {
        override val message: String get() = error.message
    }

    data class NoDistributablePackage(override val message: String) : HotplugError

    data class DowngradeOrEqualBlocked(override val message: String) : HotplugError

    data class DownloadFailed(override val message: String) : HotplugError

    data object PatchFileCheckFailed : HotplugError {
        override val message: String = "补丁文件校验失败"
    }

    /** [timedOut]: the wait ended while synthesis may still be running. */
    data class PatchApplyFailed(override val message: String, val timedOut: Boolean = false) : HotplugError

    data class PatchRevokeFailed(override val message: String) : HotplugError

    data object LocalPatchNotFound : HotplugError {
        override val message: String = "本地无调试补丁"
    }
}

/** A timed-out apply may still finish, so a rescue run must not start over it. */
fun HotplugError.skipsRescue(): Boolean = this is HotplugError.PatchApplyFailed && timedOut

fun HotplugPatchError.toPatchApplyFailed(): HotplugError.PatchApplyFailed =
    HotplugError.PatchApplyFailed(message, timedOut = this is HotplugPatchError.Timeout)

/** Why checking for a new base package failed. */
sealed interface UpdateCheckError {
    val message: String

    data object Unsupported : UpdateCheckError {
        override val message: String = "当前环境不支持检查更新"
    }

    data class Upstream(val error: GenericError) : UpdateCheckError {
        override val message: String get() = error.message
    }

    data class DownloadFailed(override val message: String) : UpdateCheckError

    data class Unknown(override val message: String) : UpdateCheckError
}

/** Why installing a downloaded base package failed. */
sealed interface BaseApkInstallError {
    val message: String

    data object PermissionDenied : BaseApkInstallError {
        override val message: String = "没有安装未知来源应用的权限"
    }

    data object ApkMissing : BaseApkInstallError {
        override val message: String = "安装包不存在"
    }

    data class InstallFailed(override val message: String) : BaseApkInstallError
}
