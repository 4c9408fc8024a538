/*
 * Media3 cache event listener that logs a warning each time the cache is bypassed and does nothing
 * with cached-byte read reports.
 */
package com.yy.myuko.feature.videoplayer.prefetch;

import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.cache.CacheDataSource;

import co.touchlab.kermit.Logger;
import co.touchlab.kermit.Severity;

import com.yy.myuko.core.platform.LoggerKt;

import kotlin.jvm.internal.Reflection;

@UnstableApi
final class LoggingCacheEventListener implements CacheDataSource.EventListener {
    private final Logger log;

    public LoggingCacheEventListener() {
        String simpleName = Reflection.getOrCreateKotlinClass(LoggingCacheEventListener.class).getSimpleName();
        // Tags the logger with the class's simple name, falling back to "logger" when no name is
        // available.
        this.log = LoggerKt.logger(simpleName == null ? "logger" : simpleName);
    }

    @Override
    public void onCachedBytesRead(long cacheSizeBytes, long cachedBytesRead) {
    }

    @Override
    public void onCacheIgnored(int reason) {
        Logger logger = this.log;
        // The reason is Media3's integer code, printed as it is.
        String message = "video cache ignored by Media3: reason=" + reason;
        Throwable throwable = null;
        Severity severity = Severity.Warn;
        String tag = logger.getTag();
        // The message is passed on only when warnings reach the configured minimum severity.
        if (logger.getConfig().getMinSeverity().compareTo(severity) <= 0) {
            logger.processLog(severity, tag, throwable, message);
        }
    }
}
