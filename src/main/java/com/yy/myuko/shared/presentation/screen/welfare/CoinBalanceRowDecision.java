/*
 * Immutable value holding a candidate index and two flags. The equals, hashCode and toString
 * methods all read every field, so two decisions compare by content rather than by identity.
 */
package com.yy.myuko.shared.presentation.screen.welfare;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * 工分卡单行时的候选索引、Exchange 是否紧凑、是否已单行。
 */
@StabilityInferred(parameters = 1)
public final class CoinBalanceRowDecision {

	private final int candidateIndex;
	private final boolean compactOptions;
	/**
	 * Has no getter and is read only by equals, hashCode and toString, yet it still makes two
	 * decisions with the same index and compact flag unequal.
	 */
	private final boolean fits;

	/**
	 * Values are stored unchecked, so a negative candidate index is kept as given.
	 */
	public CoinBalanceRowDecision(int candidateIndex, boolean compactOptions, boolean fits)
	{
		this.candidateIndex = candidateIndex;
		this.compactOptions = compactOptions;
		this.fits = fits;
	}

	public final int getCandidateIndex()
	{
		return this.candidateIndex;
	}

	public final boolean getCompactOptions()
	{
		return this.compactOptions;
	}


	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof CoinBalanceRowDecision)) return false;

		CoinBalanceRowDecision that = (CoinBalanceRowDecision) other;

		if (candidateIndex != that.candidateIndex) return false;
		if (compactOptions != that.compactOptions) return false;
		return fits == that.fits;
	}

	@Override
	public int hashCode() {
		// Trace for (2, true, false): start at 2, then 31*2+1231=1293, then 31*1293+1237=41320,
		// since Boolean.hashCode gives 1231 for true and 1237 for false.
		int result = candidateIndex;
		result = 31 * result + Boolean.hashCode(compactOptions);
		result = 31 * result + Boolean.hashCode(fits);
		return result;
	}

	@Override
	public String toString() {
		return "CoinBalanceRowDecision(candidateIndex=" + candidateIndex + ", compactOptions=" + compactOptions
				+ ", fits=" + fits + ")";
	}
}
