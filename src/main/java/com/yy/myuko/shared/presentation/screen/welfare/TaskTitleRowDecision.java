/*
 * Immutable pair of int indices; two decisions are equal only when both indices match.
 */
package com.yy.myuko.shared.presentation.screen.welfare;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * 奖励任务按钮与标题同排时的奖励索引与检查索引。
 */
@StabilityInferred(parameters = 1)
public final class TaskTitleRowDecision {

	private final int rewardIndex;
	private final int checkIndex;

	/**
	 * Indices are stored unchecked, so negative values are kept as given.
	 */
	public TaskTitleRowDecision(int rewardIndex, int checkIndex)
	{
		this.rewardIndex = rewardIndex;
		this.checkIndex = checkIndex;
	}

	public final int getRewardIndex()
	{
		return this.rewardIndex;
	}

	public final int getCheckIndex()
	{
		return this.checkIndex;
	}


	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof TaskTitleRowDecision)) return false;

		TaskTitleRowDecision that = (TaskTitleRowDecision) other;

		if (rewardIndex != that.rewardIndex) return false;
		return checkIndex == that.checkIndex;
	}

	@Override
	public int hashCode() {
		// For (1, 3) this gives 31*1+3=34. The pair (0, 34) also gives 34, and equals still tells
		// the two apart.
		int result = rewardIndex;
		result = 31 * result + checkIndex;
		return result;
	}

	@Override
	public String toString() {
		return "TaskTitleRowDecision(rewardIndex=" + rewardIndex + ", checkIndex=" + checkIndex + ")";
	}
}
