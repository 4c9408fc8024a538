/*
 * Installs a waterfall filter for a placement that excludes every known network ID except the one
 * a force policy names for it, then clears that filter when the policy says a finished load
 * consumed it. installIfForced and onLoadFinished share the installed set, guarded by lock, so a
 * placement gets at most one filter until it is cleared or its install fails. Both methods return
 * early unless AdAbiGate allows waterfall filters, a policy is set and the placement ID is
 * non-empty. A policy call that throws counts as "no forced network" or "not consumed".
 */
package com.yy.myuko.feature.advertising;

import androidx.compose.runtime.internal.StabilityInferred;

import co.touchlab.kermit.Logger;
import co.touchlab.kermit.Severity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.collections.CollectionsKt;

/**
 * 按 placementId 安装的强制渠道 waterfall filter.<p>
 *
 * 仅当 {@link AdAbiGate} 允许 waterfall filter 且
 * {@link AdSourceForceHook#getPolicy()} 非 null 时生效.
 */
@StabilityInferred(parameters = 0)
public final class AdSourceForceFilter {

    /**
     * Sole instance; all state lives in the static fields below, so every caller shares one
     * installed set.
     */
    public static final AdSourceForceFilter INSTANCE = new AdSourceForceFilter();

    /**
     * Guards installed and also serialises the policy calls made while holding it.
     */
    private static final Object lock = new Object();
    /**
     * Placements whose filter is installed or being installed. A placement is added before
     * AdWaterfallFilters.set runs and removed if that call fails.
     */
    private static final java.util.Set<String> installed = new LinkedHashSet<>();

    private AdSourceForceFilter() {}

    /**
     * 若 policy 为该 placementId 指定了强制渠道,
     * 会建立 waterfall filter, 只保留该渠道.
     */
    public final void installIfForced(String placementId) {
        // Each early return here leaves no record, so a later call checks every condition again.
        if (!AdAbiGate.INSTANCE.getAllowsWaterfallFilters()) return;
        AdSourceForcePolicy policy = AdSourceForceHook.INSTANCE.getPolicy();
        if (policy == null) return;
        String placement = placementId;
        if (placement == null || placement.length() == 0) return;

        int keep;
        synchronized (lock) {
            // A repeat call for a recorded placement stops here, before the policy is asked again.
            if (installed.contains(placement)) return;
            Integer target;
            // A throwing policy is treated like one that names no network.
            try {
                target = policy.forcedNetworkId(placement);
            } catch (Throwable ignored) {
                target = null;
            }
            if (target == null) return;

            keep = target.intValue();
            // Recorded while still under the lock, so a concurrent call for the same placement
            // returns early even before the filter exists.
            installed.add(placement);
        }

        // 排除其它所有已枚举的 network，只保留目标
        Collection<Integer> others = new ArrayList<>();
        // Example: with known IDs {1, 2, 3} and keep = 2, others becomes {1, 3}. If keep is not a
        // known ID, every known ID ends up excluded.
        for (Object id : (Iterable<?>) AdSourceForceFilterKt.KNOWN_NETWORK_IDS) {
            if (((Number) id).intValue() != keep) {
                others.add((Integer) id);
            }
        }
        Set<Integer> excludeNetworkIDs = CollectionsKt.toSet(others);
        // Called outside the lock. Its boolean result chooses between the Info log and the
        // rollback below.
        boolean ok = AdWaterfallFilters.INSTANCE.set(placement, AdWaterfallFilters.Source.ForceSource, excludeNetworkIDs);
        if (ok) {
            Logger toBidDebugLogger = UtilsKt.getToBidDebugLogger();
            String tag = toBidDebugLogger.getTag();
            Severity minSeverity = toBidDebugLogger.getConfig().getMinSeverity();
            Severity severity = Severity.Info;
            // The message is built only when the configured minimum severity admits Info.
            if (minSeverity.compareTo(severity) <= 0) {
                toBidDebugLogger.processLog(severity, tag, null,
                        "ad_force_source waterfall filter installed, placementId=" + placement + ", keep=" + keep);
            }
        } else {
            // 安装失败 —— 回滚 installed 记录, 以便下次重试
            synchronized (lock) { installed.remove(placement); }
            Logger toBidDebugLogger2 = UtilsKt.getToBidDebugLogger();
            String tag2 = toBidDebugLogger2.getTag();
            Severity minSeverity2 = toBidDebugLogger2.getConfig().getMinSeverity();
            Severity severity2 = Severity.Warn;
            if (minSeverity2.compareTo(severity2) <= 0) {
                toBidDebugLogger2.processLog(severity2, tag2, null,
                        "ad_force_source waterfall filter install failed, placementId=" + placement);
            }
        }
    }


    /**
     * 加载结束后调用. 若 policy 返回 true, 清除已安装的 filter.
     */
    public final boolean onLoadFinished(String placementId, boolean loadFailed) {
        // The same gates as installIfForced. Failing any of them returns false without asking the
        // policy.
        if (!AdAbiGate.INSTANCE.getAllowsWaterfallFilters()) return false;
        AdSourceForcePolicy policy = AdSourceForceHook.INSTANCE.getPolicy();
        if (policy == null) return false;
        String placement = placementId;
        if (placement == null || placement.length() == 0) return false;

        boolean clearFiltersAfter;
        synchronized (lock) {
            boolean consumed;
            try {
                // The policy is asked under the lock on every call, including calls for placements
                // never recorded in installed.
                consumed = policy.onLoadFinished(placement, loadFailed);
            } catch (Throwable ignored) {
                consumed = false;
            }
            clearFiltersAfter = consumed;
        }
        if (clearFiltersAfter) {
            // The installed record is dropped only on a successful clear. After a failed clear,
            // the placement stays recorded and installIfForced keeps returning early for it.
            boolean cleared = AdWaterfallFilters.INSTANCE.clear(placement, AdWaterfallFilters.Source.ForceSource);
            if (cleared) {
                synchronized (lock) { installed.remove(placement); }
            }
            if (!cleared) {
                Logger toBidDebugLogger = UtilsKt.getToBidDebugLogger();
                String tag = toBidDebugLogger.getTag();
                Severity minSeverity = toBidDebugLogger.getConfig().getMinSeverity();
                Severity severity = Severity.Warn;
                if (minSeverity.compareTo(severity) <= 0) {
                    toBidDebugLogger.processLog(severity, tag, null,
                            "ad_force_source waterfall filter remove failed, placementId=" + placement);
                }
            }
            // True whenever the policy consumed the load, whether or not the clear succeeded.
            return clearFiltersAfter;
        }
        return clearFiltersAfter;
    }
}
