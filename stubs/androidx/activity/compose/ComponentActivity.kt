// Stand-in for androidx.activity.compose.setContent (androidx.activity:activity-compose, Android only).
// The content is hosted in a headless androidx.compose.ui.ImageComposeScene (a renderer stand-in) held by
// a ComposeHostView, which becomes the activity's content view; the host provides the Android composition
// locals and lets a driver render frames to PNG, tap, swipe, type and press back. Each dialog or popup of the
// content gets a platform window of its own, as on a phone, whose flags the host honours for touch and focus.
package androidx.activity.compose

import android.app.Activity
import android.app.Dialog
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.scene.ComposeSceneContext
import androidx.compose.ui.scene.ComposeSceneLayer
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.DialogWindowProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigationevent.compose.LocalNavigationEventDispatcherOwner
import androidx.savedstate.compose.LocalSavedStateRegistryOwner
import org.jetbrains.skia.EncodedImageFormat
import java.awt.AWTEvent
import java.awt.EventQueue
import java.awt.Toolkit
import java.awt.event.InvocationEvent
import kotlinx.coroutines.Dispatchers

fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    (ComposeHostView.of(this) ?: ComposeHostView(this).also { setContentView(it) }).setContent(content)
}

/** The activity's content view: the headless scene that shows the composed content. */
@OptIn(InternalComposeUiApi::class)
class ComposeHostView(private val activity: ComponentActivity) : View(activity) {
    private val configuration = mutableStateOf(activity.resources.configuration)
    private var content: @Composable () -> Unit = {}
    private var timeMillis = 0L
    private val windows = mutableListOf<WindowLayer>()
    private val provided: @Composable () -> Unit = {
        val sceneContext = LocalSceneContext.current!!
        CompositionLocalProvider(
            LocalSceneContext provides remember(sceneContext) { WindowedSceneContext(sceneContext) },
            LocalContext provides activity,
            LocalView provides this@ComposeHostView,
            LocalConfiguration provides configuration.value,
            LocalLifecycleOwner provides activity,
            LocalViewModelStoreOwner provides activity,
            LocalSavedStateRegistryOwner provides activity,
            LocalNavigationEventDispatcherOwner provides activity,
        ) { content() }
    }
    private var scene = activity.resources.displayMetrics.let { newScene(it.widthPixels, it.heightPixels, it.density) }

    init {
        activity.addOnConfigurationChangedListener { configuration.value = Configuration(it) }
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) scene.close()
        })
    }

    // Effects and state collectors run on the main thread, as on a device, so their writes never race a frame.
    private fun newScene(width: Int, height: Int, density: Float) =
        ImageComposeScene(width, height, Density(density), coroutineContext = Dispatchers.Main, content = provided)

    fun setContent(content: @Composable () -> Unit) {
        this.content = content
        scene.setContent(provided)
    }

    /** Sets the screen size in pixels and its density; the content is composed anew. */
    fun resize(width: Int, height: Int, density: Float) {
        scene.close()
        windows.clear()
        scene = newScene(width, height, density)
    }

    /** Renders the frame for [nanoTime] and returns it as PNG bytes. */
    fun renderPng(nanoTime: Long = System.nanoTime()): ByteArray {
        windows.forEach { it.applyFlags() }
        return scene.render(nanoTime).encodeToData(EncodedImageFormat.PNG)!!.bytes
    }

    fun tap(x: Float, y: Float) {
        pointer(PointerEventType.Press, Offset(x, y))
        pointer(PointerEventType.Release, Offset(x, y))
    }

    fun swipe(from: Offset, to: Offset, steps: Int = 10) {
        pointer(PointerEventType.Press, from)
        for (i in 1..steps) pointer(PointerEventType.Move, from + (to - from) * (i.toFloat() / steps))
        pointer(PointerEventType.Release, to)
    }

    /** Sends a touch event; windows flagged not touchable are out of its way, as on a phone. */
    private fun pointer(type: PointerEventType, at: Offset) {
        timeMillis += 16
        windows.forEach { it.applyFlags() }
        val passed = windows.filter { !it.touchable }.associateWith { it.boundsInWindow }
        passed.keys.forEach { it.boundsInWindow = IntRect.Zero }
        scene.sendPointerEvent(type, at, timeMillis = timeMillis, type = PointerType.Touch)
        passed.forEach { (window, bounds) -> window.boundsInWindow = bounds }
    }

    @OptIn(InternalComposeUiApi::class)
    fun sendKey(key: Key) {
        scene.sendKeyEvent(KeyEvent(key, KeyEventType.KeyDown))
        scene.sendKeyEvent(KeyEvent(key, KeyEventType.KeyUp))
    }

    /** Types [text] into the focused text field; false when no text field has focus. */
    fun typeText(text: String): Boolean {
        val node = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true &&
            it.config.getOrNull(SemanticsActions.InsertTextAtCursor) != null } ?: return false
        return node.config[SemanticsActions.InsertTextAtCursor].action?.invoke(AnnotatedString(text)) == true
    }

    /** The centre, in pixels, of the first node whose text or content description contains [text]. */
    fun findText(text: String): Offset? = nodes().firstOrNull { node ->
        val c = node.config
        (c.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(c.getOrNull(SemanticsProperties.EditableText)))
            .any { text in it.text } || c.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { text in it }
    }?.boundsInWindow?.center

    /** Presses back through the activity's back dispatcher. */
    @Suppress("DEPRECATION")
    fun pressBack() = activity.onBackPressed()

    private fun nodes(): List<SemanticsNode> {
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            all += node
            node.children.forEach(::walk)
        }
        scene.semanticsOwners.forEach { walk(it.rootSemanticsNode) }
        return all
    }

    /** Gives each layer of the scene (a dialog or popup) a window of its own. */
    private inner class WindowedSceneContext(private val scene: ComposeSceneContext) : ComposeSceneContext by scene {
        override fun createLayer(density: Density, layoutDirection: LayoutDirection, focusable: Boolean,
            consumePointerInputOutside: Boolean): ComposeSceneLayer =
            WindowLayer(scene.createLayer(density, layoutDirection, focusable, consumePointerInputOutside),
                focusable, consumePointerInputOutside).also { windows += it }
    }

    /**
     * A layer with its window: the content's LocalView sits in a DialogWindowProvider, so the content flags
     * the window as on a phone. A window flagged not focusable takes no focus, one flagged not touch-modal
     * lets touches outside it through, and one flagged not touchable takes no touches at all.
     */
    private inner class WindowLayer(private val layer: ComposeSceneLayer, private var wantsFocus: Boolean,
        private var wantsOutside: Boolean) : ComposeSceneLayer by layer {
        private val window: Window = Dialog(activity).window!!
        private val view = View(activity).also { WindowFrame(window).addView(it) }
        private val flags get() = window.attributes.flags
        val touchable get() = flags and FLAG_NOT_TOUCHABLE == 0

        override var focusable: Boolean
            get() = wantsFocus
            set(value) { wantsFocus = value; applyFlags() }

        override var consumePointerInputOutside: Boolean
            get() = wantsOutside
            set(value) { wantsOutside = value; applyFlags() }

        fun applyFlags() {
            val focus = wantsFocus && flags and FLAG_NOT_FOCUSABLE == 0
            if (layer.focusable != focus) layer.focusable = focus
            layer.consumePointerInputOutside = wantsOutside && touchable && flags and FLAG_NOT_TOUCH_MODAL == 0
        }

        override fun setContent(parentCompositionContext: CompositionContext, content: @Composable () -> Unit) =
            layer.setContent(parentCompositionContext) { CompositionLocalProvider(LocalView provides view, content = content) }

        override fun close() {
            windows -= this
            layer.close()
        }
    }

    private class WindowFrame(override val window: Window) : FrameLayout(window.context), DialogWindowProvider

    /**
     * Compose's desktop build runs its delayed layout callbacks (the RectManager's debounced dispatch) on the
     * AWT event thread, while the host lays out and takes input on the Android main thread; the two raced
     * ("LayoutNode N not found in RectList"). The AWT event thread's tasks go to the main looper instead, so
     * they run between frames on the one UI thread, as on a phone.
     */
    private object AwtTasksOnMainLooper : EventQueue() {
        private val main = Handler(Looper.getMainLooper())

        init {
            Toolkit.getDefaultToolkit().systemEventQueue.push(this)
        }

        override fun dispatchEvent(event: AWTEvent) {
            if (event is InvocationEvent) main.post { event.dispatch() } else super.dispatchEvent(event)
        }
    }

    companion object {
        /** The scene's own local for the context that makes its layers (internal to compose ui). */
        @Suppress("UNCHECKED_CAST")
        private val LocalSceneContext = Class.forName("androidx.compose.ui.scene.ComposeSceneContext_skikoKt")
            .getMethod("getLocalComposeSceneContext").invoke(null) as ProvidableCompositionLocal<ComposeSceneContext?>

        init {
            AwtTasksOnMainLooper
        }

        fun of(activity: Activity): ComposeHostView? =
            activity.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) as? ComposeHostView
    }
}
