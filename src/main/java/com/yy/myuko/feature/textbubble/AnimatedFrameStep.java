/*
 * Immutable value for one step of a looping frame animation: which frame to show, how many loops
 * are complete and whether the animation is finished. Instances compare by value over all three
 * fields.
 */
package com.yy.myuko.feature.textbubble;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 1)
public final class AnimatedFrameStep {
    private final int frameIndex;
    private final boolean isFinished;
    private final int completedLoops;

    /**
     * Arguments come as frameIndex, completedLoops, isFinished, unlike the field order; nothing
     * ties isFinished to the other two values, so any combination can be built.
     */
    public AnimatedFrameStep(int frameIndex, int completedLoops, boolean isFinished) {
        this.frameIndex = frameIndex;
        this.completedLoops = completedLoops;
        this.isFinished = isFinished;
    }

    public final int getCompletedLoops() {
        return this.completedLoops;
    }

    public final int getFrameIndex() {
        return this.frameIndex;
    }

    public final boolean isFinished() {
        return this.isFinished;
    }

    public int hashCode() {
        // Hashes the fields in constructor order with multiplier 31; e.g. (2, 1, false) gives
        // (2*31+1)*31+1237 = 3190, since Boolean.hashCode(false) is 1237.
        return (((Integer.hashCode(this.frameIndex) * 31) + Integer.hashCode(this.completedLoops)) * 31) + Boolean.hashCode(this.isFinished);
    }

    public String toString() {
        return "AnimatedFrameStep(frameIndex=" + this.frameIndex + ", completedLoops=" + this.completedLoops + ", isFinished=" + this.isFinished + ')';
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AnimatedFrameStep)) {
            return false;
        }
        AnimatedFrameStep animatedFrameStep = (AnimatedFrameStep) obj;
        return this.frameIndex == animatedFrameStep.frameIndex && this.completedLoops == animatedFrameStep.completedLoops && this.isFinished == animatedFrameStep.isFinished;
    }
}
