package com.yy.myuko.shared.presentation.widget;

import androidx.compose.runtime.internal.StabilityInferred;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * 页级 loading 的调试驻留时长（毫秒），恒为 0。
 */
@StabilityInferred(parameters = 0)
public final class PageLoadingDebugHold {

	public static final PageLoadingDebugHold INSTANCE = new PageLoadingDebugHold();

	private PageLoadingDebugHold() {}

	/**
	 * Lazy keeps the same shape as the welfare hold, though the value here is fixed.
	 */
	private static final Lazy holdMs$delegate = LazyKt.lazy(PageLoadingDebugHold::holdMs_delegate$lambda$0);

	public final long getHoldMs() {
		return ((Number) holdMs$delegate.getValue()).longValue();
	}

	/**
	 * Always 0, so no page-level loading is held longer for debugging.
	 */
	private static final long holdMs_delegate$lambda$0() {
		return 0L;
	}

	public static final int $stable = 8;
}
