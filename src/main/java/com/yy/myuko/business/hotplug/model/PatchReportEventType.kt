package com.yy.myuko.business.hotplug.model

/** Patch events reported to the server; [value] is the number on the wire. */
enum class PatchReportEventType(val value: Int) {
    DownloadComplete(1),
    DownloadFail(2),
    InstallSuccess(3),
    InstallFail(4),
    InstallTimeout(5),
    PatchLoadOk(6),
    PatchLoadFail(7),
}

/** How a patch is fetched: a resumable file download or a single fetch into memory. */
enum class DownloadMode {
    Download,
    Fetch,
}

/** What an update package holds: a patch or a whole new base package; [value] is on the wire. */
enum class UpdatePackageType(val value: Int) {
    Patch(1),
    Upgrade(2),
}

/** The part of the app a Tinker patch result concerns. */
enum class PatchType {
    PatchFile,
    Dex,
    Library,
    Resource,
}
