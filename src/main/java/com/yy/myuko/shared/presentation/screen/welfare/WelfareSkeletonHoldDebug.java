package com.yy.myuko.shared.presentation.screen.welfare;

import androidx.compose.runtime.internal.StabilityInferred;

import co.touchlab.kermit.Logger;
import co.touchlab.kermit.Severity;

import com.yy.myuko.core.platform.LoggerKt;
import com.yy.myuko.shared.presentation.navigation.NavReentryDebugMode_androidKt;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.text.StringsKt;

/**
 * 福利入口首帧骨架驻留时长：从调试属性读取秒数，仅 1..120 秒有效，其余情况为 0。
 */
@StabilityInferred(parameters = 0)
public final class WelfareSkeletonHoldDebug {

	public static final WelfareSkeletonHoldDebug INSTANCE = new WelfareSkeletonHoldDebug();

	private WelfareSkeletonHoldDebug() {}

	/**
	 * Computed once on first read, so later property changes are not seen until the process
	 * restarts.
	 */
	private static final Lazy holdMillis$delegate = LazyKt.lazy(WelfareSkeletonHoldDebug::holdMillis_delegate$lambda$0);

	public final long getHoldMillis() {
		return ((Number) holdMillis$delegate.getValue()).longValue();
	}

	private static final long holdMillis_delegate$lambda$0() {
		Object result;
		// Any failure reading the property is swallowed and treated as no value, which yields a
		// hold of 0.
		try {
			result = Result.constructor_impl(NavReentryDebugMode_androidKt.readNavReentryDebugProperty(""));
		} catch (Throwable e) {
			result = Result.constructor_impl(ResultKt.createFailure(e));
		}

		String raw = (String) (Result.isFailure_impl(result) ? null : result);
		long parsed = INSTANCE.parseHoldMillis(raw);
		// Logs only when a non-blank value was set, so normal runs with no property stay silent.
		if (raw != null && !StringsKt.isBlank((CharSequence) raw)) {
			Logger logger = LoggerKt.logger("WelfareSkeletonHoldDebug");
			String tag = logger.getTag();
			Severity severity = Severity.Info;
			if (logger.getConfig().getMinSeverity().compareTo(severity) <= 0) {
				logger.processLog(severity, tag, null, "welfare_skeleton_hold millis=" + parsed + " raw=" + raw);
			}
		}

		return parsed;
	}

	/**
	 * Trims, then parses whole seconds. For example, " 5 " gives 5000, while "0", "121", "1.5" or
	 * null give 0.
	 */
	public final long parseHoldMillis(String raw) {
		if (raw != null) {
			String trimmed = StringsKt.trim((CharSequence) raw).toString();
			Long seconds = StringsKt.toLongOrNull(trimmed);
			if (seconds != null) {
				long sec = seconds;
				// Only 1..120 inclusive is accepted, so the result never exceeds 120000 ms.
				if (1L <= sec && sec < 121L) {
					return sec * 1000L;
				}
			}
		}

		return 0L;
	}

	public static final int $stable = 8;
}
