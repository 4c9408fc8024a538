/*
 * Loads the classes on the path into the episode detail screen ahead of use, one after another in
 * a fixed order. Where a probe also reads a static member, it runs that class's static initializer
 * too. Each probe has its own try block catching Throwable, so a missing class or a failing
 * initializer yields null and does not stop the probes after it. Every outcome, class or null,
 * goes into one LoginPageClassAccumulator, and that accumulator's result is returned. The
 * accumulator is the only state the probes share.
 */
package com.yy.myuko.shared.presentation.screen.main.home;

import com.yy.myuko.feature.danmaku.dfm.DfmDanmakuHost;
import com.yy.myuko.feature.danmaku.ui.DanmakuHostState;
import com.yy.myuko.feature.videoplayer.player.MediampPlayerPool;
import com.yy.myuko.feature.videoplayer.player.MyukoGarlenexMediampPlayer;
import com.yy.myuko.feature.videoplayer.player.PlayerEngineGate;
import com.yy.myuko.shared.presentation.screen.auth.LoginPageClassAccumulator;
import com.yy.myuko.shared.presentation.screen.auth.LoginPageClassPreload;
import com.yy.myuko.shared.presentation.screen.episode.EpisodeScreenKt;
import com.yy.myuko.shared.presentation.screen.episode.EpisodeState;
import com.yy.myuko.shared.presentation.screen.episode.EpisodeStateKt;
import com.yy.myuko.shared.presentation.screen.episode.EpisodeViewModel;
import com.yy.myuko.shared.presentation.screen.episode.QualityRelayCoordinator;
import com.yy.myuko.shared.presentation.screen.episode.component.PlayerCenterOverlayKt;
import com.yy.myuko.shared.presentation.screen.episode.danmaku.host.EpisodeDanmakuHostPool;
import com.yy.myuko.shared.presentation.screen.episode.diagnostic.PlaybackDiagnosticCoordinator;
import com.yy.myuko.shared.presentation.screen.episode.layout.NarrowNormalLayoutKt;
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.NarrowFullLayoutKt;
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.VerticalPlayerContentKt;
import com.yy.myuko.shared.presentation.screen.episode.player.PlayerContentKt;
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.PlaybackStateMachine;
import com.yy.myuko.shared.presentation.screen.episode.widget.EpisodeContentKt;
import com.yy.myuko.shared.presentation.screen.episode.widget.EpisodeVideoHostKt;
import com.yy.myuko.shared.presentation.screen.episode.widget.RecommendationsSectionKt;
import com.yy.myuko.shared.presentation.screen.episode.widget.VideoDetailPageKt;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.android.AndroidDisplayer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.ui.widget.DanmakuTextureView;

/**
 * 预先加载并初始化进入详情页路径上的类；加载或初始化失败的类记录为 null。
 */
public final class EpisodeEntryClassPreload_jvmKt {
    /**
     * Makes 26 record calls, one per probe, in source order, whether or not the probe succeeded.
     * The result() call then builds the returned LoginPageClassPreload from them.
     */
    public static final LoginPageClassPreload preloadEpisodeEntryClasses() {
        LoginPageClassAccumulator accumulator = new LoginPageClassAccumulator();
        Class<?> viewModelProbe;
        try {
            // A class literal loads EpisodeViewModel but does not run its static initializer.
            // Reading the Companion field on the next line does, so an initializer failure lands
            // in the catch and the probe becomes null even though the literal already succeeded.
            viewModelProbe = EpisodeViewModel.class;
            EpisodeViewModel.Companion companion = EpisodeViewModel.Companion;
        } catch (Throwable throwable) {
            viewModelProbe = null;
        }
        // record sits outside the try, so it runs for every probe and the count of recorded
        // entries never depends on which probes failed.
        accumulator.record(viewModelProbe);
        Class<?> stateProbe;
        try {
            stateProbe = EpisodeState.Active.class;
            // The int is discarded; only whether the read throws matters, and a throw resets
            // stateProbe to null in the catch.
            int i = EpisodeState.Active.$stable;
        } catch (Throwable throwable) {
            stateProbe = null;
        }
        accumulator.record(stateProbe);
        // Starts as null because the catch below is empty: if the class literal throws, the
        // assignment never happens and null is what gets recorded.
        Class<?> stateKtProbe = null;
        try {
            stateKtProbe = EpisodeStateKt.class;
        } catch (Throwable throwable) {
        }
        accumulator.record(stateKtProbe);
        Class<?> stateMachineProbe;
        try {
            stateMachineProbe = PlaybackStateMachine.class;
            PlaybackStateMachine.Companion companion = PlaybackStateMachine.Companion;
        } catch (Throwable throwable) {
            stateMachineProbe = null;
        }
        accumulator.record(stateMachineProbe);
        Class<?> diagnosticProbe;
        try {
            diagnosticProbe = PlaybackDiagnosticCoordinator.class;
            int i = PlaybackDiagnosticCoordinator.$stable;
        } catch (Throwable throwable) {
            diagnosticProbe = null;
        }
        accumulator.record(diagnosticProbe);
        Class<?> relayProbe;
        try {
            relayProbe = QualityRelayCoordinator.class;
            int i = QualityRelayCoordinator.$stable;
        } catch (Throwable throwable) {
            relayProbe = null;
        }
        accumulator.record(relayProbe);
        Class<?> screenProbe;
        try {
            screenProbe = EpisodeScreenKt.class;
            int i = EpisodeScreenKt.noVersion;
        } catch (Throwable throwable) {
            screenProbe = null;
        }
        accumulator.record(screenProbe);
        // Literal-only probe: NarrowNormalLayoutKt is loaded but no static member is read, so its
        // initializer is not forced here.
        Class<?> narrowNormalProbe = null;
        try {
            narrowNormalProbe = NarrowNormalLayoutKt.class;
        } catch (Throwable throwable) {
        }
        accumulator.record(narrowNormalProbe);
        Class<?> narrowFullProbe;
        try {
            narrowFullProbe = NarrowFullLayoutKt.class;
            int i = NarrowFullLayoutKt.DefaultValue;
        } catch (Throwable throwable) {
            narrowFullProbe = null;
        }
        accumulator.record(narrowFullProbe);
        Class<?> verticalProbe;
        try {
            verticalProbe = VerticalPlayerContentKt.class;
            int i = VerticalPlayerContentKt.probe;
        } catch (Throwable throwable) {
            verticalProbe = null;
        }
        accumulator.record(verticalProbe);
        Class<?> contentProbe;
        try {
            contentProbe = EpisodeContentKt.class;
            int i = EpisodeContentKt.initialValue;
        } catch (Throwable throwable) {
            contentProbe = null;
        }
        accumulator.record(contentProbe);
        Class<?> videoDetailProbe = null;
        try {
            videoDetailProbe = VideoDetailPageKt.class;
        } catch (Throwable throwable) {
        }
        accumulator.record(videoDetailProbe);
        Class<?> recommendationProbe;
        try {
            recommendationProbe = RecommendationsSectionKt.class;
            int i = RecommendationsSectionKt.probe;
        } catch (Throwable throwable) {
            recommendationProbe = null;
        }
        accumulator.record(recommendationProbe);
        Class<?> videoHostProbe;
        try {
            videoHostProbe = EpisodeVideoHostKt.class;
            int i = EpisodeVideoHostKt.NoFlags;
        } catch (Throwable throwable) {
            videoHostProbe = null;
        }
        accumulator.record(videoHostProbe);
        Class<?> playerContentProbe;
        try {
            playerContentProbe = PlayerContentKt.class;
            int i = PlayerContentKt.InitialIndex;
        } catch (Throwable throwable) {
            playerContentProbe = null;
        }
        accumulator.record(playerContentProbe);
        Class<?> overlayProbe;
        try {
            overlayProbe = PlayerCenterOverlayKt.class;
            int i = PlayerCenterOverlayKt.probe;
        } catch (Throwable throwable) {
            overlayProbe = null;
        }
        accumulator.record(overlayProbe);
        Class<?> poolProbe;
        try {
            // Companion read, as with EpisodeViewModel, so EpisodeDanmakuHostPool's static
            // initializer runs inside the try.
            poolProbe = EpisodeDanmakuHostPool.class;
            EpisodeDanmakuHostPool.Companion companion = EpisodeDanmakuHostPool.Companion;
        } catch (Throwable throwable) {
            poolProbe = null;
        }
        accumulator.record(poolProbe);
        Class<?> hostStateProbe;
        try {
            hostStateProbe = DanmakuHostState.class;
            int i = DanmakuHostState.$stable;
        } catch (Throwable throwable) {
            hostStateProbe = null;
        }
        accumulator.record(hostStateProbe);
        Class<?> mediampPoolProbe;
        try {
            mediampPoolProbe = MediampPlayerPool.class;
            int i = MediampPlayerPool.$stable;
        } catch (Throwable throwable) {
            mediampPoolProbe = null;
        }
        accumulator.record(mediampPoolProbe);
        Class<?> engineGateProbe;
        try {
            engineGateProbe = PlayerEngineGate.class;
            PlayerEngineGate.Companion companion = PlayerEngineGate.Companion;
        } catch (Throwable throwable) {
            engineGateProbe = null;
        }
        accumulator.record(engineGateProbe);
        Class<?> dfmProbe;
        try {
            dfmProbe = DfmDanmakuHost.class;
            int i = DfmDanmakuHost.$stable;
        } catch (Throwable throwable) {
            dfmProbe = null;
        }
        accumulator.record(dfmProbe);
        // DanmakuContext is probed by literal only, so it is loaded without a forced initializer.
        // If the class is absent at runtime, the NoClassDefFoundError is absorbed and null is
        // recorded.
        Class<?> danmakuContextProbe = null;
        try {
            danmakuContextProbe = DanmakuContext.class;
        } catch (Throwable throwable) {
        }
        accumulator.record(danmakuContextProbe);
        Class<?> textureViewProbe;
        try {
            textureViewProbe = DanmakuTextureView.class;
            // If reading the static int throws, textureViewProbe is reset to null even though the
            // class literal on the line above succeeded.
            int i = DanmakuTextureView.a;
        } catch (Throwable throwable) {
            textureViewProbe = null;
        }
        accumulator.record(textureViewProbe);
        Class<?> drawHandlerProbe;
        try {
            drawHandlerProbe = DrawHandler.class;
            int i = DrawHandler.a;
        } catch (Throwable throwable) {
            drawHandlerProbe = null;
        }
        accumulator.record(drawHandlerProbe);
        Class<?> displayerProbe = null;
        try {
            displayerProbe = AndroidDisplayer.class;
        } catch (Throwable throwable) {
        }
        accumulator.record(displayerProbe);
        Class<?> mediampProbe = null;
        try {
            // Unlike the other probes, the Companion read comes before the class literal is
            // assigned. A failure there leaves mediampProbe at its null start value rather than
            // setting it and then resetting it.
            MyukoGarlenexMediampPlayer.Companion companion = MyukoGarlenexMediampPlayer.Companion;
            mediampProbe = MyukoGarlenexMediampPlayer.class;
        } catch (Throwable throwable) {
        }
        accumulator.record(mediampProbe);
        // Called only after all 26 probes have been recorded.
        return accumulator.result();
    }
}
