package com.yy.myuko.feature.advertising

/**
 * After a load under ad_force_source failed, loads once more without forcing: [doReload] runs on
 * the main thread through [runOnMainThread]; if it throws, [onFailure] gets the throwable (the
 * caller then reports the original failure).
 */
internal fun reloadWithoutForcing(
    runOnMainThread: (() -> Unit) -> Unit,
    doReload: () -> Unit,
    onFailure: (Throwable) -> Unit,
) {
    runOnMainThread {
        try {
            doReload()
        } catch (t: Throwable) {
            onFailure(t)
        }
    }
}
