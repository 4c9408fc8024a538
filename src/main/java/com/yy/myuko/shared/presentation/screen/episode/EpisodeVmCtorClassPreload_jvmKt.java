/*
 * Forces class initialization for the helper classes an episode view model is built from, one
 * class at a time, so their static setup has already run when they are next used. Each block first
 * stores the class literal, then reads a static member, either the generated $stable field or the
 * Companion instance, because only that read makes the JVM run the class initializer. A failed
 * read, such as ExceptionInInitializerError or NoClassDefFoundError, turns the entry into null.
 * The few classes that no file of the build declares are looked up by name instead and record null.
 * Every outcome is passed to LoginPageClassAccumulator.record in turn, and after fifty records the
 * accumulator's result is returned.
 */
package com.yy.myuko.shared.presentation.screen.episode;

import com.yy.myuko.feature.videoplayer.player.SlowBlockLedger;
import com.yy.myuko.feature.videoplayer.ui.gesture.PlayerFastSkipLockState;
import com.yy.myuko.shared.domain.playback.OutageJudge;
import com.yy.myuko.shared.domain.playback.usecase.WatchDurationTracker;
import com.yy.myuko.shared.presentation.report.AccountSessionTracker;
import com.yy.myuko.shared.presentation.screen.auth.LoginPageClassAccumulator;
import com.yy.myuko.shared.presentation.screen.auth.LoginPageClassPreload;
import com.yy.myuko.shared.presentation.screen.episode.component.PlayerTipController;
import com.yy.myuko.shared.presentation.screen.episode.danmaku.DanmakuLocalSettingsCoordinator;
import com.yy.myuko.shared.presentation.screen.episode.danmaku.DanmakuPlaybackConfigCoordinator;
import com.yy.myuko.shared.presentation.screen.episode.danmaku.ad.DanmakuAdLoader;
import com.yy.myuko.shared.presentation.screen.episode.danmaku.effect.EpisodeDanmakuEffects;
import com.yy.myuko.shared.presentation.screen.episode.danmaku.filter.DanmakuBlockRemoteSync;
import com.yy.myuko.shared.presentation.screen.episode.danmaku.like.DanmakuLikeInFlightGate;
import com.yy.myuko.shared.presentation.screen.episode.danmaku.pipeline.DanmakuFirstFrameGate;
import com.yy.myuko.shared.presentation.screen.episode.sleeptimer.SleepTimerController;
import com.yy.myuko.shared.presentation.screen.episode.statemachine.LineSwitchFollowUpRelay;
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.AdGatePassedLedger;
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.AutoSwitchAdWatchdogBackoff;
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.DecodeCapabilityFailureMemory;
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.DecoderReclaimBudget;
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.PreRollWarmGuard;
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.QualitiesPrefetcher;
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.ResolveTerminalRetryQuota;
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.SlowStartStepLedger;
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.StallExhaustReopenBook;

/**
 * 预加载 EpisodeViewModel 构造所依赖的类：逐个读取类的静态成员以触发类初始化，
 * 成功则记录该类，失败则记录 null，最后由 [LoginPageClassAccumulator] 汇总结果。
 */
public final class EpisodeVmCtorClassPreload_jvmKt {
    public static final LoginPageClassPreload preloadEpisodeViewModelCtorClasses() {
        // A fresh accumulator per call collects all fifty outcomes, so repeated calls never share
        // or mix results.
        LoginPageClassAccumulator b = new LoginPageClassAccumulator();
        // 读取静态成员只为触发类初始化，加载失败（含 Error）时记为 null
        Class<?> loaded;
        // Taking a class literal alone does not initialize the class; the static read on the next
        // line does, so any initializer failure is thrown inside this try.
        try {
            // Its file is not in the build yet; loaded by name, the block records null until it is.
            // If this throws, the catch overwrites loaded with null, so a class that failed to
            // load or initialize is never recorded as a class.
            loaded = Class.forName("com.yy.myuko.shared.presentation.screen.episode.diagnostic.PlaybackDecodeModeProbe");
        } catch (Throwable e) {
            // Catching Throwable rather than Exception is what lets linkage and initializer errors
            // be recorded as null instead of escaping and aborting the remaining blocks.
            loaded = null;
        }
        // record sits outside the try, so it runs exactly once per class whether loading worked or
        // not; an exception thrown by record itself is not caught.
        b.record(loaded);
        // Every block assigns loaded before its read, so the value from the previous block can
        // never carry over into this block's record.
        try {
            loaded = PlayerFastSkipLockState.class;
            int stable = PlayerFastSkipLockState.$stable;
        } catch (Throwable e2) {
            loaded = null;
        }
        b.record(loaded);
        try {
            loaded = PreloadInFlightTracker.class;
            int stable = PreloadInFlightTracker.$stable;
        } catch (Throwable e3) {
            loaded = null;
        }
        // Classes from this package and from other packages are mixed in one sequence; the order
        // of record calls is exactly the order of these blocks.
        b.record(loaded);
        try {
            // No class of the build is named so; loaded by name, the block records null.
            loaded = Class.forName("com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.RecoveryPositionTracker");
        } catch (Throwable e4) {
            loaded = null;
        }
        b.record(loaded);
        try {
            loaded = DecoderReclaimBudget.class;
            int stable = DecoderReclaimBudget.$stable;
        } catch (Throwable e5) {
            loaded = null;
        }
        // Each block is independent: a failure in one class is recorded as null and the next block
        // still runs.
        b.record(loaded);
        try {
            loaded = FirstFrameReportGate.class;
            int stable = FirstFrameReportGate.$stable;
        } catch (Throwable e6) {
            loaded = null;
        }
        b.record(loaded);
        try {
            // No class of the build is named so; loaded by name, the block records null.
            loaded = Class.forName("com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.BindErrorReplayTracker");
        } catch (Throwable e7) {
            loaded = null;
        }
        b.record(loaded);
        try {
            loaded = DanmakuFirstFrameGate.class;
            int stable = DanmakuFirstFrameGate.$stable;
        } catch (Throwable e8) {
            loaded = null;
        }
        b.record(loaded);
        try {
            loaded = LineSwitchFollowUpRelay.class;
            int stable = LineSwitchFollowUpRelay.$stable;
        } catch (Throwable e9) {
            loaded = null;
        }
        b.record(loaded);
        try {
            // For classes with a Companion, reading the Companion field is a static field access
            // on the outer class, which initializes it just as a $stable read would.
            // No class of the build is named so; loaded by name, the block records null.
            loaded = Class.forName("com.yy.myuko.shared.presentation.screen.episode.BindHostMountTracker");
        } catch (Throwable e10) {
            // A failure here is recorded as null in the same way as in the $stable blocks, so the
            // accumulator cannot tell which kind of read was tried.
            loaded = null;
        }
        b.record(loaded);
        try {
            loaded = Class.forName("com.yy.myuko.shared.presentation.screen.episode.AutoQualityWiring");
        } catch (Throwable e11) {
            loaded = null;
        }
        b.record(loaded);
        try {
            loaded = DecodeCapabilityFailureMemory.class;
            int stable = DecodeCapabilityFailureMemory.$stable;
        } catch (Throwable e12) {
            loaded = null;
        }
        b.record(loaded);
        try {
            loaded = SlowStartStepLedger.class;
            int stable = SlowStartStepLedger.$stable;
        } catch (Throwable e13) {
            loaded = null;
        }
        b.record(loaded);
        try {
            loaded = StallExhaustReopenBook.class;
            int stable = StallExhaustReopenBook.$stable;
        } catch (Throwable e14) {
            loaded = null;
        }
        b.record(loaded);
        try {
            // SlowBlockLedger comes from the video player feature package; if it cannot be found
            // at run time the resulting NoClassDefFoundError is caught and recorded as null.
            loaded = SlowBlockLedger.class;
            int stable = SlowBlockLedger.$stable;
        } catch (Throwable e15) {
            loaded = null;
        }
        b.record(loaded);
        try {
            loaded = SoftwareDecodeSwitchTipDedupe.class;
            SoftwareDecodeSwitchTipDedupe.Companion companion16 = SoftwareDecodeSwitchTipDedupe.Companion;
        } catch (Throwable e16) {
            loaded = null;
        }
        b.record(loaded);
        try {
            loaded = SoftwareDecodeOverCapTipMarks.class;
            int stable = SoftwareDecodeOverCapTipMarks.$stable;
        } catch (Throwable e17) {
            loaded = null;
        }
        b.record(loaded);
        try {
            // Failed initialization is permanent in the JVM: if this class already failed earlier,
            // the read throws NoClassDefFoundError again and is recorded as null again.
            loaded = PlayerTipController.class;
            int stable = PlayerTipController.$stable;
        } catch (Throwable e18) {
            loaded = null;
        }
        b.record(loaded);
        try {
            // No class of the build is named so; loaded by name, the block records null.
            loaded = Class.forName("com.yy.myuko.shared.presentation.screen.episode.QualityTimelineCache");
        } catch (Throwable e19) {
            loaded = null;
        }
        b.record(loaded);
        try {
            loaded = QualityRelayFailCircuit.class;
            int stable = QualityRelayFailCircuit.$stable;
        } catch (Throwable e20) {
            loaded = null;
        }
        b.record(loaded);
        try {
            loaded = OffscreenReclaimLedger.class;
            int stable = OffscreenReclaimLedger.$stable;
        } catch (Throwable e21) {
            loaded = null;
        }
        b.record(loaded);
        try {
            // Its file is not in the build yet; loaded by name, the block records null until it is.
            loaded = Class.forName("com.yy.myuko.shared.presentation.screen.episode.NearEndFinishGuard");
        } catch (Throwable e22) {
            loaded = null;
        }
        b.record(loaded);
        try {
            loaded = NearEndRefetchGuard.class;
            int stable = NearEndRefetchGuard.$stable;
        } catch (Throwable e23) {
            loaded = null;
        }
        b.record(loaded);
        try {
            loaded = DanmakuPlaybackConfigCoordinator.class;
            int stable = DanmakuPlaybackConfigCoordinator.$stable;
        } catch (Throwable e24) {
            loaded = null;
        }
        b.record(loaded);
        try {
            // A class that is already initialized is not initialized again; the read then just
            // returns the field and the class is recorded as loaded.
            // No class of the build is named so; loaded by name, the block records null.
            loaded = Class.forName("com.yy.myuko.shared.presentation.screen.episode.danmaku.skin.DanmakuSkinTable");
        } catch (Throwable e25) {
            loaded = null;
        }
        b.record(loaded);
        try {
            // Companion-based and $stable-based blocks alternate freely; the choice of member does
            // not change what is recorded, only which static field triggers initialization.
            // No class of the build is named so; loaded by name, the block records null.
            loaded = Class.forName("com.yy.myuko.shared.presentation.screen.episode.component.DanmakuPlayerPurchaseOverlay");
        } catch (Throwable e26) {
            loaded = null;
        }
        b.record(loaded);
        try {
            loaded = EpisodeDanmakuEffects.class;
            int stable = EpisodeDanmakuEffects.$stable;
        } catch (Throwable e27) {
            loaded = null;
        }
        b.record(loaded);
        try {
            loaded = DanmakuAdLoader.class;
            int stable = DanmakuAdLoader.$stable;
        } catch (Throwable e28) {
            loaded = null;
        }
        b.record(loaded);
        try {
            // No class of the build is named so; loaded by name, the block records null.
            loaded = Class.forName("com.yy.myuko.shared.presentation.screen.episode.danmaku.DanmakuSegmentFlights");
        } catch (Throwable e29) {
            loaded = null;
        }
        b.record(loaded);
        try {
            loaded = DanmakuBlockRemoteSync.class;
            int stable = DanmakuBlockRemoteSync.$stable;
        } catch (Throwable e30) {
            loaded = null;
        }
        b.record(loaded);
        try {
            loaded = DanmakuLocalSettingsCoordinator.class;
            int stable = DanmakuLocalSettingsCoordinator.$stable;
        } catch (Throwable e31) {
            loaded = null;
        }
        b.record(loaded);
        try {
            loaded = DanmakuLikeInFlightGate.class;
            int stable = DanmakuLikeInFlightGate.$stable;
        } catch (Throwable e32) {
            loaded = null;
        }
        b.record(loaded);
        try {
            // Adding a dependency means adding another try/record block with a static read;
            // recording the class literal without the read would not initialize the class.
            loaded = EpisodeEngagementToggles.class;
            int stable = EpisodeEngagementToggles.$stable;
        } catch (Throwable e33) {
            loaded = null;
        }
        b.record(loaded);
        try {
            loaded = AccountSessionTracker.class;
            int stable = AccountSessionTracker.$stable;
        } catch (Throwable e34) {
            loaded = null;
        }
        b.record(loaded);
        try {
            loaded = AdGatePassedLedger.class;
            int stable = AdGatePassedLedger.$stable;
        } catch (Throwable e35) {
            loaded = null;
        }
        b.record(loaded);
        try {
            loaded = AutoSwitchAdWatchdogBackoff.class;
            AutoSwitchAdWatchdogBackoff.Companion companion36 = AutoSwitchAdWatchdogBackoff.Companion;
        } catch (Throwable e36) {
            loaded = null;
        }
        b.record(loaded);
        try {
            // An ExceptionInInitializerError here leaves the class unusable for the rest of the
            // process, and that shows up as a null entry rather than a crash at this point.
            loaded = ResolveTerminalRetryQuota.class;
            int stable = ResolveTerminalRetryQuota.$stable;
        } catch (Throwable e37) {
            loaded = null;
        }
        b.record(loaded);
        try {
            loaded = PreRollWarmGuard.class;
            int stable = PreRollWarmGuard.$stable;
        } catch (Throwable e38) {
            loaded = null;
        }
        b.record(loaded);
        try {
            loaded = QualitiesPrefetcher.class;
            int stable = QualitiesPrefetcher.$stable;
        } catch (Throwable e39) {
            loaded = null;
        }
        b.record(loaded);
        try {
            loaded = ForegroundPlaybackHold.class;
            int stable = ForegroundPlaybackHold.$stable;
        } catch (Throwable e40) {
            loaded = null;
        }
        b.record(loaded);
        try {
            loaded = SleepTimerController.class;
            int stable = SleepTimerController.$stable;
        } catch (Throwable e41) {
            loaded = null;
        }
        b.record(loaded);
        try {
            loaded = SleepTimerReturnHold.class;
            int stable = SleepTimerReturnHold.$stable;
        } catch (Throwable e42) {
            loaded = null;
        }
        b.record(loaded);
        try {
            loaded = StallPromptTracker.class;
            int stable = StallPromptTracker.$stable;
        } catch (Throwable e43) {
            loaded = null;
        }
        b.record(loaded);
        try {
            // OutageJudge comes from the domain playback package, yet it is handled exactly like
            // the screen-level helpers around it.
            loaded = OutageJudge.class;
            int stable = OutageJudge.$stable;
        } catch (Throwable e44) {
            loaded = null;
        }
        b.record(loaded);
        try {
            // No class of the build is named so; loaded by name, the block records null.
            loaded = Class.forName("com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.StallRecoveryBudget");
        } catch (Throwable e45) {
            loaded = null;
        }
        b.record(loaded);
        try {
            // No class of the build is named so; loaded by name, the block records null.
            loaded = Class.forName("com.yy.myuko.shared.presentation.screen.episode.NetworkInsufficientSpeedHintTracker");
        } catch (Throwable e46) {
            loaded = null;
        }
        b.record(loaded);
        try {
            loaded = LowThroughputReopenVerdicts.class;
            int stable = LowThroughputReopenVerdicts.$stable;
        } catch (Throwable e47) {
            loaded = null;
        }
        b.record(loaded);
        try {
            // No class of the build is named so; loaded by name, the block records null.
            loaded = Class.forName("com.yy.myuko.shared.presentation.screen.episode.FullscreenCenteredToaster");
        } catch (Throwable e48) {
            loaded = null;
        }
        b.record(loaded);
        try {
            loaded = IncentivePromptPlaybackHold.class;
            int stable = IncentivePromptPlaybackHold.$stable;
        } catch (Throwable e49) {
            loaded = null;
        }
        b.record(loaded);
        try {
            // This is the fiftieth and last block; no record call follows it before the result is
            // taken.
            loaded = WatchDurationTracker.class;
            WatchDurationTracker.Companion companion50 = WatchDurationTracker.Companion;
        } catch (Throwable e50) {
            loaded = null;
        }
        b.record(loaded);
        // result() is called only once, after all fifty record calls, so the returned
        // LoginPageClassPreload reflects every block's outcome.
        return b.result();
    }
}
