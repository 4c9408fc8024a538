/*
 * Reduces discovery signals into cast state while updating device maps kept on the spec. Found
 * records each device and marks online remembered ones. RememberedProbeElapsed may then
 * auto-connect using those marks, and WindowElapsed closes the search window.
 */
package com.yy.myuko.shared.presentation.screen.cast

import arrow.core.Either
import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

private suspend fun CastStateMachineSpec.handleDiscoverySignal(
    state: ChangeableState<CastState>,
    signal: DiscoverySignal,
): ChangedState<CastState> =
    when (signal) {
        is DiscoverySignal.Found -> {
            discoveredDeviceIds.add(signal.device.id)
            discoveredDevices[signal.device.id] = signal.device
            // Set once, from the first device with an AVTransport endpoint, as the time elapsed
            // since the search started.
            if (firstRendererMillis == null && signal.device.endpoints.avTransport != null) {
                firstRendererMillis = nowMillis() - searchStartedAtMillis
            }
            // 只认与持久化 id（或其 location 地址）匹配的已发现设备
            val sessionDevices = session.rememberedDevices()
            // A remembered entry may be keyed by the device id or by its location URL.
            if (sessionDevices.any { it.id == signal.device.id || it.id == signal.device.locationUrl }) {
                onlineRememberedDevices[signal.device.id] = signal.device
            }
            // live SSDP 发现经 session 回填缓存
            session.refreshDiscoveredDevice(signal.device)
            state.mutate { appendDevice(it, signal.device, sessionDevices) }
        }

        is DiscoverySignal.RememberedProbeElapsed -> {
            // Looks up the cold-start target among online remembered devices, by id key first,
            // then by location URL.
            val trigger = coldStartResumeTargetId?.let { targetId ->
                onlineRememberedDevices[targetId]
                    ?: onlineRememberedDevices.values.firstOrNull { it.locationUrl == targetId }
            }
            // Without a target, auto-connect needs exactly one online remembered device, so
            // single() below cannot throw.
            if (!reselectDevice && (trigger != null || onlineRememberedDevices.size == 1) && !session.isConnected()) {
                val device = trigger ?: onlineRememberedDevices.values.single()
                when (val result = withConnectingNotice(device) { connectToDevice(device) }) {
                    is Either.Right -> {
                        onConnectionEstablished()
                        reportSearchIfNeeded()
                        // On success, state is rebuilt from the session snapshot and the search
                        // ends.
                        state.mutate { it.fromSession(session.snapshot.value).copy(searching = false) }
                    }

                    is Either.Left -> {
                        noteEntitlementBlock(result.value, device, assessed = false)
                        preparedCastFailed(state, result.value, device)
                    }
                }
            } else {
                state.noChange()
            }
        }

        DiscoverySignal.WindowElapsed -> {
            reportSearchIfNeeded()
            // Searching stops only when the window closes with nothing found; otherwise the flag
            // is left unchanged.
            if (state.snapshot.devices.isEmpty())
                state.mutate { it.copy(searching = false) }
            else state.noChange()
        }
    }
