/*
 * Immutable result of one loading decision: whether loading is shown, an extra hold time in
 * milliseconds, and whether the segment is relayed. All three fields take part in equals, hashCode
 * and toString.
 */
package com.yy.myuko.shared.presentation.widget;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * 单段 loading 的判定结果：
 *
 * - [shown]：本次切换是否显示 loading。
 * - [holdMs]：本段额外的驻留时长（毫秒）。
 * - [relayed]：本段是否为继承在途段。
 */
@StabilityInferred(parameters = 1)
public final class PageLoadingSegment {
	private final boolean shown;
	/**
	 * Stored as given; the constructor rejects neither zero nor negative durations.
	 */
	private final long holdMs;
	private final boolean relayed;

	public PageLoadingSegment(boolean shown, long holdMs, boolean relayed)
	{
		this.shown = shown;
		this.holdMs = holdMs;
		this.relayed = relayed;
	}

	public final long getHoldMs()
	{
		return this.holdMs;
	}

	public final boolean getRelayed()
	{
		return this.relayed;
	}

	public final boolean getShown()
	{
		return this.shown;
	}


	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof PageLoadingSegment)) return false;

		PageLoadingSegment that = (PageLoadingSegment) other;

		if (shown != that.shown) return false;
		if (holdMs != that.holdMs) return false;
		return relayed == that.relayed;
	}

	@Override
	public int hashCode() {
		int result = Boolean.hashCode(shown);
		// Long.hashCode folds the high 32 bits into the low ones. Trace for (true, 300, false):
		// 1231, then 31*1231+300=38461, then 31*38461+1237=1193528.
		result = 31 * result + Long.hashCode(holdMs);
		result = 31 * result + Boolean.hashCode(relayed);
		return result;
	}

	@Override
	public String toString() {
		return "PageLoadingSegment(shown=" + shown + ", holdMs=" + holdMs + ", relayed=" + relayed + ")";
	}
}
