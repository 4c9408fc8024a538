package com.yy.myuko.business.hotplug.core

/** Marks the multi-CDN download mode of the hot-update download engine as not settled yet. */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalHotplugDownloadMode
