/*
 * Immutable pair of float fractions, compared and hashed by value.
 */
package com.yy.myuko.shared.presentation.screen.welfare;

import androidx.compose.runtime.internal.StabilityInferred;

/** 节点与周线在周单元格宽度内的水平占比。 */
@StabilityInferred(parameters = 1)
public final class SignInMilestoneNodeLine {

	private final float leadFraction;
	private final float trailFraction;

	/**
	 * No range check is done, so fractions below 0 or above 1 are stored as given.
	 */
	public SignInMilestoneNodeLine(float leadFraction, float trailFraction)
	{
		this.leadFraction = leadFraction;
		this.trailFraction = trailFraction;
	}

	public final float getLeadFraction()
	{
		return this.leadFraction;
	}

	public final float getTrailFraction()
	{
		return this.trailFraction;
	}


	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof SignInMilestoneNodeLine)) return false;

		SignInMilestoneNodeLine that = (SignInMilestoneNodeLine) other;

		// Float.compare is used instead of != so that NaN equals NaN and 0.0f differs from -0.0f.
		// This matches Float.hashCode, so equal objects always hash alike.
		if (Float.compare(leadFraction, that.leadFraction) != 0) return false;
		return Float.compare(trailFraction, that.trailFraction) == 0;
	}

	@Override
	public int hashCode() {
		// Folds the raw bits of both floats with the usual factor 31.
		int result = Float.hashCode(leadFraction);
		result = 31 * result + Float.hashCode(trailFraction);
		return result;
	}

	@Override
	public String toString() {
		return "SignInMilestoneNodeLine(leadFraction=" + leadFraction + ", trailFraction=" + trailFraction + ")";
	}
}
