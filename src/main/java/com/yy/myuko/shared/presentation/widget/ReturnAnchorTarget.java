/*
 * Immutable item index and scroll offset pair; two targets are equal when both numbers match.
 */
package com.yy.myuko.shared.presentation.widget;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * 解析后的滚动目标：[index] 为 item 索引，[offset] 为该 item 的滚动偏移。
 */
@StabilityInferred(parameters = 1)
public final class ReturnAnchorTarget {

	private final int index;
	private final int offset;

	/**
	 * Neither value is checked, so a negative index or offset is stored as given.
	 */
	public ReturnAnchorTarget(int index, int offset)
	{
		this.index = index;
		this.offset = offset;
	}

	public final int getIndex()
	{
		return this.index;
	}

	public final int getOffset()
	{
		return this.offset;
	}


	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof ReturnAnchorTarget)) return false;

		ReturnAnchorTarget that = (ReturnAnchorTarget) other;

		if (index != that.index) return false;
		return offset == that.offset;
	}

	@Override
	public int hashCode() {
		int result = index;
		// For index 5 and offset 120 the hash is 31*5+120=275.
		result = 31 * result + offset;
		return result;
	}

	@Override
	public String toString() {
		return "ReturnAnchorTarget(index=" + index + ", offset=" + offset + ")";
	}
}
