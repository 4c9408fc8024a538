package com.yy.myuko.core.ui.navigation;

import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.SnapshotIntStateKt;
import androidx.compose.runtime.Stable;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * 按需点亮的容器变换：通过 [arm] 增加计数，计数大于 0 时视为已点亮；
 * token 由 seed 与位置片段延迟生成。
 */
@Stable
public final class OnDemandContainerTransform {
    private final Object seed;
    private final Object positionKey;
    /**
     * 被点亮的次数。
     */
    private final MutableIntState armCount;
    /**
     * Backed by snapshot state, so composables reading armed or armCount recompose when it
     * changes.
     */
    private final Lazy token;

    public OnDemandContainerTransform(Object seed, Object positionKey) {
        this.seed = seed;
        this.positionKey = positionKey;
        this.armCount = SnapshotIntStateKt.mutableIntStateOf(0);
        // Same format as containerTransformToken. It is built once per instance on first read.
        this.token = LazyKt.lazy(() -> ContainerTransformKt.containerTransformToken(seed, positionKey));
    }

    /**
     * Private. It is only called from arm, so the count never decreases within this class.
     */
    private final void setArmCount(int i) {
        this.armCount.setIntValue(i);
    }

    /**
     * 点亮一次：计数加一。
     */
    public final void arm() {
        setArmCount(getArmCount() + 1);
    }

    public final int getArmCount() {
        return this.armCount.getIntValue();
    }

    public final boolean getArmed() {
        return getArmCount() > 0;
    }

    public final String getToken() {
        return (String) this.token.getValue();
    }
}
