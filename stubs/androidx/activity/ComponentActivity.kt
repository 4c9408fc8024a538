// Stand-in for androidx.activity.ComponentActivity (androidx.activity:activity, Android only):
// an android.app.Activity that is a LifecycleOwner, ViewModelStoreOwner, SavedStateRegistryOwner and
// back-navigation owner, with the configuration and picture-in-picture listeners the app registers.
package androidx.activity

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import androidx.core.app.OnPictureInPictureModeChangedProvider
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.util.Consumer
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.navigationevent.DirectNavigationEventInput
import androidx.navigationevent.NavigationEventDispatcher
import androidx.navigationevent.NavigationEventDispatcherOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import java.util.concurrent.CopyOnWriteArrayList

open class ComponentActivity : Activity(), LifecycleOwner, ViewModelStoreOwner, SavedStateRegistryOwner,
    NavigationEventDispatcherOwner, OnPictureInPictureModeChangedProvider {

    private val lifecycleRegistry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry
    /**
     * Unlike androidx, where viewModelStore throws before the activity is attached to its
     * Application, this stub creates a store on first read, and onCreate then keeps that store
     * instead of the retained one.
     */
    private var store: ViewModelStore? = null
    /** Kept across a configuration change, as on Android. */
    override val viewModelStore: ViewModelStore
        get() = store ?: ViewModelStore().also { store = it }
    private val savedStateController = SavedStateRegistryController.create(this).apply { performAttach() }
    override val savedStateRegistry: SavedStateRegistry get() = savedStateController.savedStateRegistry

    /** Back presses go to the composed back handlers first; with none enabled the activity handles them. */
    override val navigationEventDispatcher = NavigationEventDispatcher { super.onBackPressed() }
    private val backInput = DirectNavigationEventInput().also { navigationEventDispatcher.addInput(it) }

    private val configurationListeners = CopyOnWriteArrayList<Consumer<Configuration>>()
    private val pipListeners = CopyOnWriteArrayList<Consumer<PictureInPictureModeChangedInfo>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        if (store == null) store = lastNonConfigurationInstance as? ViewModelStore
        // This stub never saves the registry in onSaveInstanceState and restores it from null,
        // unlike androidx, which saves into and restores from the saved instance state bundle.
        savedStateController.performRestore(null)
        super.onCreate(savedInstanceState)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        if (!isChangingConfigurations) viewModelStore.clear()
        super.onDestroy()
    }

    override fun onRetainNonConfigurationInstance(): Any = viewModelStore

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = backInput.backCompleted()

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        configurationListeners.forEach { it.accept(newConfig) }
    }

    fun addOnConfigurationChangedListener(listener: Consumer<Configuration>) {
        configurationListeners += listener
    }

    fun removeOnConfigurationChangedListener(listener: Consumer<Configuration>) {
        configurationListeners -= listener
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        pipListeners.forEach { it.accept(PictureInPictureModeChangedInfo(isInPictureInPictureMode, newConfig)) }
    }

    override fun addOnPictureInPictureModeChangedListener(listener: Consumer<PictureInPictureModeChangedInfo>) {
        pipListeners += listener
    }

    override fun removeOnPictureInPictureModeChangedListener(listener: Consumer<PictureInPictureModeChangedInfo>) {
        pipListeners -= listener
    }
}
