package com.yy.myuko.shared.presentation.app

/** Which stage of the mandatory update a [MandatoryUpdateVisual] shows. */
enum class MandatoryVisualKind { Downloading, Verifying, Installing, Reconnecting, Offline, Failed, Done }

/** The icon drawn above a [MandatoryUpdateVisual]'s title. */
enum class MandatoryVisualIcon { Download, Verify, Install, Reconnect, NoNetwork, DownloadFailed, InstallFailed, Success }

/** The color family of a [MandatoryUpdateVisual]. */
enum class MandatoryVisualTone { Progress, Warning, Success }
