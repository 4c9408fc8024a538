/*
 * Switches manifest components to enabled or back to their manifest default through
 * PackageManager. Failures when setting a state are logged and swallowed, not thrown.
 */
package push

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

/** 包一层 PackageManager 的组件开关。 */
internal object PackageManagerComponentSwitch : ComponentSwitch {
    private fun set(context: Context, className: String, state: Int) {
        runCatching {
            // DONT_KILL_APP asks the system not to kill the app process when the state changes.
            context.packageManager.setComponentEnabledSetting(
                ComponentName(context, className), state, PackageManager.DONT_KILL_APP,
            )
        }.onFailure {
            Log.w("PushManager", "setComponentEnabledSetting $className -> $state failed", it)
        }
    }

    override fun enable(context: Context, className: String) =
        set(context, className, PackageManager.COMPONENT_ENABLED_STATE_ENABLED)

    /**
     * Only an explicit enabled state counts. The default state or a failed lookup yields false.
     */
    override fun isEnabled(context: Context, className: String) = runCatching {
        context.packageManager.getComponentEnabledSetting(ComponentName(context, className)) ==
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
    }.getOrDefault(false)

    override fun reset(context: Context, className: String) =
        set(context, className, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)
}
