/*
 * Tracks whether a video's first frame is really on screen. A frame must have rendered, a surface
 * must be attached, the host must have drawn after that, and no seek-landing hold may be active,
 * while audio-only playback never counts as presented. Each event method updates private flags and
 * then calls publish, which recomputes all three state flows from those flags. reset bumps an
 * epoch, so a hold token taken before it no longer matches.
 */
package com.yy.myuko.feature.videoplayer.player;

import androidx.compose.runtime.internal.StabilityInferred;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

@StabilityInferred(parameters = 0)
public final class FirstFramePresentGate {
    private boolean attached;
    private boolean audioOnly;
    private int epoch;
    private boolean hostDrawn;
    /**
     * Volatile so other threads see its latest value; it latches true on the first publish that
     * presents and is cleared only by reset.
     */
    private volatile boolean presentedOnce;
    private boolean videoFrame;
    /**
     * Epoch of the active seek-landing hold, or -1 for none; presented stays false while this is 0
     * or more.
     */
    private int landingHoldEpoch = -1;
    private final MutableStateFlow<Boolean> presentedState = StateFlowKt.MutableStateFlow(Boolean.FALSE);
    private final MutableStateFlow<Boolean> audioOnlyState = StateFlowKt.MutableStateFlow(Boolean.FALSE);
    private final MutableStateFlow<Boolean> awaitingHostDrawState = StateFlowKt.MutableStateFlow(Boolean.FALSE);
    private final StateFlow<Boolean> presented = FlowKt.asStateFlow(this.presentedState);
    private final StateFlow<Boolean> audioOnlyStarted = FlowKt.asStateFlow(this.audioOnlyState);
    private final StateFlow<Boolean> awaitingHostDraw = FlowKt.asStateFlow(this.awaitingHostDrawState);

    public final int getEpoch() {
        return this.epoch;
    }

    public final boolean getVideoFrameRendered() {
        return this.videoFrame;
    }

    public final boolean getPresentedOnce() {
        return this.presentedOnce;
    }

    public final StateFlow<Boolean> getPresented() {
        return this.presented;
    }

    public final StateFlow<Boolean> getAudioOnlyStarted() {
        return this.audioOnlyStarted;
    }

    public final StateFlow<Boolean> getAwaitingHostDraw() {
        return this.awaitingHostDraw;
    }

    public final void onVideoFirstFrame() {
        this.videoFrame = true;
        publish();
    }

    public final void onAudioOnlyStart() {
        this.audioOnly = true;
        publish();
    }

    public final void onSurfaceAttached(boolean attached) {
        this.attached = attached;
        // Detaching forgets the host draw, so after a reattach a fresh draw is needed before the
        // frame presents again.
        if (!attached) {
            this.hostDrawn = false;
        }
        publish();
    }

    public final void onHostDrawn() {
        // Draws count only while awaiting is true, that is, once a non-audio frame has rendered on
        // an attached surface; earlier draws are dropped.
        if (this.awaitingHostDrawState.getValue().booleanValue()) {
            this.hostDrawn = true;
            publish();
        }
    }

    public final void reset() {
        // Bumping the epoch makes an older hold token fail in releaseSeekLandingHold; attached is
        // left as it is.
        this.epoch++;
        this.landingHoldEpoch = -1;
        this.videoFrame = false;
        this.audioOnly = false;
        this.hostDrawn = false;
        this.presentedOnce = false;
        publish();
    }

    public final int holdForSeekLanding() {
        // The current epoch is the token for releaseSeekLandingHold; a second hold in the same
        // epoch simply overwrites the first.
        this.landingHoldEpoch = this.epoch;
        publish();
        return this.epoch;
    }

    public final boolean releaseSeekLandingHold(int holdEpoch) {
        // Fails when no hold is active or the token comes from another epoch: hold returns 3,
        // reset clears the hold, and release(3) then returns false without publishing.
        if (this.landingHoldEpoch < 0 || this.landingHoldEpoch != holdEpoch) {
            return false;
        }
        this.landingHoldEpoch = -1;
        publish();
        return true;
    }

    public final boolean getLandingHeld() {
        return this.landingHoldEpoch >= 0;
    }

    public final String notPresentedSummary() {
        // Returns null unless a video frame rendered, playback is not audio-only and the frame is
        // still not presented; otherwise it lists the inputs, e.g. "attached=1 host_drawn=0
        // awaiting=1".
        if (!this.videoFrame || this.audioOnly || this.presentedState.getValue().booleanValue()) {
            return null;
        }
        String str = "attached=" + bit(this.attached) + " host_drawn=" + bit(this.hostDrawn) + " awaiting=" + bit(this.awaitingHostDrawState.getValue().booleanValue());
        if (this.landingHoldEpoch >= 0) {
            str = str + " landing_hold=1";
        }
        return str;
    }

    private final void publish() {
        this.audioOnlyState.setValue(Boolean.valueOf(this.audioOnly));
        // Awaiting ignores the landing hold, so once the host draws it turns false even while the
        // hold keeps presented false.
        this.awaitingHostDrawState.setValue(Boolean.valueOf(!this.audioOnly && this.videoFrame && this.attached && !this.hostDrawn));
        this.presentedState.setValue(Boolean.valueOf(!this.audioOnly && this.videoFrame && this.attached && this.hostDrawn && this.landingHoldEpoch < 0));
        // presentedOnce is only ever set here and stays true when presented later drops, e.g. on
        // detach.
        if (this.presentedState.getValue().booleanValue()) {
            this.presentedOnce = true;
        }
    }

    private final int bit(boolean flag) {
        return flag ? 1 : 0;
    }
}
