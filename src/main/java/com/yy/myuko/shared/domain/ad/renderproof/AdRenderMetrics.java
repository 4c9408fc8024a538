/*
 * Immutable value holder for four render measurements of an ad: whether it rendered, a frame
 * count, a dwell time in milliseconds and a peak visible ratio. Equality and hashing cover all
 * four fields, so two instances built from the same numbers are interchangeable as map keys or in
 * comparisons.
 */
package com.yy.myuko.shared.domain.ad.renderproof;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * Render metrics of an ad.
 */
@StabilityInferred(parameters = 1)
public final class AdRenderMetrics {
    private final boolean rendered;
    private final int frames;
    private final long dwellMs;
    private final float maxVisibleRatio;

    public AdRenderMetrics(boolean rendered, int frames, long dwellMs, float maxVisibleRatio) {
        this.rendered = rendered;
        this.frames = frames;
        this.dwellMs = dwellMs;
        this.maxVisibleRatio = maxVisibleRatio;
    }

    public long getDwellMs() {
        return dwellMs;
    }

    public int getFrames() {
        return frames;
    }

    public boolean getRendered() {
        return rendered;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AdRenderMetrics)) {
            return false;
        }
        AdRenderMetrics that = (AdRenderMetrics) o;
        if (rendered != that.rendered) {
            return false;
        }
        if (frames != that.frames) {
            return false;
        }
        if (dwellMs != that.dwellMs) {
            return false;
        }
        // Float.compare rather than == makes two NaN ratios equal and keeps 0.0f and -0.0f apart,
        // which matches Float.hashCode below, so equal objects always hash alike.
        return Float.compare(maxVisibleRatio, that.maxVisibleRatio) == 0;
    }

    @Override
    public int hashCode() {
        // With rendered true the seed is 1231; each later field multiplies the running result by
        // 31 before adding its own hash.
        int result = Boolean.hashCode(rendered);
        result = 31 * result + Integer.hashCode(frames);
        result = 31 * result + Long.hashCode(dwellMs);
        result = 31 * result + Float.hashCode(maxVisibleRatio);
        return result;
    }

    @Override
    public String toString() {
        return "AdRenderMetrics(rendered=" + rendered + ", frames=" + frames + ", dwellMs=" + dwellMs
                + ", maxVisibleRatio=" + maxVisibleRatio + ")";
    }
}
