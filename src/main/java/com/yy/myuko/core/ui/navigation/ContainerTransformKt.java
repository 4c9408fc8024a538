package com.yy.myuko.core.ui.navigation;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposablesKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;
import androidx.compose.runtime.saveable.RememberSaveableKt;

import com.yy.myuko.core.ui.foundation.animate.SharedElementsKt;

import kotlin.jvm.functions.Function0;

/**
 * 容器变换 token：由语义 seed 与位置片段（当前组合的 CompositeKeyHashCode）拼成，
 * 用于共享元素的源/目标配对。
 */
public final class ContainerTransformKt {

    /**
     * Plain string concatenation. For example, seed "detail" with key 42 gives "ct-detail-42". A
     * null seed or key is printed as "null".
     */
    public static final String containerTransformToken(Object seed, Object positionKey) {
        return "ct-" + seed + "-" + positionKey;
    }

    /**
     * 生成稳定的 token：
     * ```
     * val token = containerTransformToken("detail", relatedId)
     * ```
     */
    public static final String containerTransformTokenAt(Object seed, Object positionKey) {
        return containerTransformToken(seed, positionKey);
    }

    /**
     * 取得在共享元素配对中使用的稳定 token。
     * 返回 null：当前没有 [SharedElementsKt.getLocalSharedTransitionScope] 提供的作用域，容器变换会跳过。
     */
    @Composable
    @FunctionKeyMeta(startOffset = 2217, endOffset = 2472, key = 1351910998)
    public static final String rememberContainerTransformToken(Object seed, Composer composer, int changed) {
        composer.startReplaceGroup(1351910998);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1351910998, changed, -1, "com.yy.myuko.core.ui.navigation.rememberContainerTransformToken (ContainerTransform.kt:53)");
        }
        // Returns before any remember call when no scope is provided. The replace group is still
        // closed, so the slot table stays balanced when the scope later appears.
        if (composer.consume(SharedElementsKt.getLocalSharedTransitionScope()) == null) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            composer.endReplaceGroup();
            return null;
        }
        long compositeKeyHash = ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0);
        Object[] inputs = {seed};
        // The seed is compared by instance here, but the seed in the other function is compared
        // with equals. A new factory is stored when either the seed or the position hash changes.
        boolean invalid = composer.changedInstance(seed) | composer.changed(compositeKeyHash);
        Object remembered = composer.rememberedValue();
        if (invalid || remembered == Composer.Companion.getEmpty()) {
            Function0<String> factory = () -> containerTransformToken(seed, compositeKeyHash);
            composer.updateRememberedValue(factory);
            remembered = factory;
        }
        // The saved value is keyed only by the seed. It survives recreation, and a change in
        // position alone keeps the previously saved token.
        String token = (String) RememberSaveableKt.rememberSaveable(inputs, (Function0) remembered, composer, 0);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        composer.endReplaceGroup();
        return token;
    }

    /**
     * 记住一个按需点亮的容器变换（详见 [OnDemandContainerTransform]）。
     *
     * - 无共享过渡作用域：返回 null。
     *
     * 用法（两个页面传同一个 [seed]）：
     * ```kotlin
     * val container = rememberOnDemandContainerTransform(playlistId)
     * ```
     */
    @Composable
    @FunctionKeyMeta(startOffset = 3714, endOffset = 4000, key = -950951313)
    public static final OnDemandContainerTransform rememberOnDemandContainerTransform(Object seed, Composer composer, int changed) {
        composer.startReplaceGroup(-950951313);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-950951313, changed, -1, "com.yy.myuko.core.ui.navigation.rememberOnDemandContainerTransform (ContainerTransform.kt:98)");
        }
        if (composer.consume(SharedElementsKt.getLocalSharedTransitionScope()) == null) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            composer.endReplaceGroup();
            return null;
        }
        // Not saveable: a new instance, with arm count back to 0, is created on recreation or when
        // the seed (by equals) or the position hash changes.
        long compositeKeyHash = ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0);
        boolean invalid = composer.changed(seed) | composer.changed(compositeKeyHash);
        Object remembered = composer.rememberedValue();
        if (invalid || remembered == Composer.Companion.getEmpty()) {
            OnDemandContainerTransform created = new OnDemandContainerTransform(seed, compositeKeyHash);
            composer.updateRememberedValue(created);
            remembered = created;
        }
        OnDemandContainerTransform transform = (OnDemandContainerTransform) remembered;
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        composer.endReplaceGroup();
        return transform;
    }
}
