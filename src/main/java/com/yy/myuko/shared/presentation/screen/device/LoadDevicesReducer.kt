/*
 * Suspending reducer that asks the view model for devices and maps the cache-first result onto
 * state. Failed, Updated and every other event each take their own branch. The view model's
 * `justCheckedByLoad` flag is written before state is mutated in the two non-failure branches.
 * Only those two branches clear `loadError`.
 */
package com.yy.myuko.shared.presentation.screen.device

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.data.cache.CacheCheckTrigger
import com.yy.myuko.shared.data.cache.CacheFirstEvent
import com.yy.myuko.shared.domain.device.error.DeviceError
import com.yy.myuko.shared.domain.device.model.DeviceManageInfo
import com.yy.myuko.shared.presentation.toast.toToastMessage

/**
 * 加载设备列表的 reducer。
 *
 * 以 [CacheCheckTrigger.Manual] 调用 [DeviceManageViewModel.fetchDevices]：
 * - 失败：错误文案写进 [DeviceManageState.loadError]；已有设备列表时
 *   额外弹一个 [DeviceManageEffect.ShowMessage] toast。
 * - 有更新：把 [DeviceManageViewModel.justCheckedByLoad] 标 `true`，用新数据填充 state。
 * - 其它：仅在 [CacheFirstEvent.Unchanged] 时把 `justCheckedByLoad` 标 `true`，
 *   用 `deviceLoader` 里已有的缓存（如有）填充 state。
 */
internal suspend fun loadDevicesReducer(
    model: DeviceManageViewModel,
    state: ChangeableState<DeviceManageState>,
): ChangedState<DeviceManageState> {
    val event = model.fetchDevices(CacheCheckTrigger.Manual)
    return when (event) {
        is CacheFirstEvent.Failed -> {
            // Any failure that is not a DeviceError is treated as NetworkFailed, so both
            // `toToastMessage` and `toLoadErrorText` always receive a DeviceError.
            val error = event.error as? DeviceError
                ?: DeviceError.NetworkFailed("")
            // 已有设备列表时不打断展示，仅底部 toast 提示失败。
            if (state.snapshot.devices.isNotEmpty()) {
                model.poseEffect(
                    DeviceManageEffect.ShowMessage(toToastMessage(error, "DeviceManage")),
                )
            }
            // The device list is not touched here, so a failed reload keeps showing the previous
            // list alongside the error text.
            state.mutate {
                copy(
                    isLoading = false,
                    loadError = error.toLoadErrorText(),
                )
            }
        }

        is CacheFirstEvent.Updated -> {
            model.justCheckedByLoad.value = true
            // `withInfo` receives a copy with loading, refreshing and error already cleared, plus
            // the freshly fetched info converted to domain form.
            state.mutate {
                copy(isLoading = false, loadError = null).withInfo(event.value.toDomain())
            }
        }

        else -> {
            // Only Unchanged counts as a completed check; any other event that is neither Failed
            // nor Updated sets the flag to false.
            model.justCheckedByLoad.value = event == CacheFirstEvent.Unchanged
            // This falls back to what the loader already holds. When it is null, only the loading
            // and error flags change, and the device data stays as it was.
            val cached: DeviceManageInfo? = model.deviceLoader.peek()?.toDomain()
            state.mutate {
                val cleared = copy(isLoading = false, loadError = null)
                if (cached != null) {
                    cleared.withInfo(cached)
                } else {
                    cleared
                }
            }
        }
    }
}
