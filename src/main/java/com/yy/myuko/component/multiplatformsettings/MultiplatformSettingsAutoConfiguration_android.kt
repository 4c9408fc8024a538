package com.yy.myuko.component.multiplatformsettings

import android.content.Context
import com.russhwolf.settings.Settings
import com.russhwolf.settings.SharedPreferencesSettings
import com.yy.myuko.component.koin.KoinBootTrace
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * shared returns the process-wide instance, so start is a no-op if startEarly already started it.
 */
internal fun settingsFactory(): Scope.(ParametersHolder) -> Settings.Factory = {
    // Start the background prewarm thread first: it opens the SPs recorded on the
    // previous run. Each real open below is reported back through onOpen so the
    // names can be recorded for the next run.
    val context: Context = get()
    val prewarm = SettingsPrewarm.shared(context)
        .apply { start() }

    LazySettingsFactory(
        delegate = TracedSettingsFactory(
            SharedPreferencesSettings.Factory(context)
        ),
        onOpen = prewarm::onOpen,
    )
}

/**
 * Wraps each real open in a boot-trace span, using "default" when the name is null.
 */
private class TracedSettingsFactory(private val delegate: Settings.Factory) : Settings.Factory {
    override fun create(name: String?): Settings {
        KoinBootTrace.begin("sp.open ${name ?: "default"}")
        try {
            return delegate.create(name)
        } finally {
            KoinBootTrace.end()
        }
    }
}
