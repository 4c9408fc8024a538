// Stand-in for androidx.activity.compose.setContent (androidx.activity:activity-compose, Android only).
// The content is hosted in a headless androidx.compose.ui.ImageComposeScene (a renderer stand-in) held by
// a ComposeHostView, which becomes the activity's content view; the host provides the Android composition
// locals and lets a driver render frames to PNG, tap, swipe, type and press back.
package androidx.activity.compose

import android.app.Activity
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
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
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigationevent.compose.LocalNavigationEventDispatcherOwner
import androidx.savedstate.compose.LocalSavedStateRegistryOwner
import org.jetbrains.skia.EncodedImageFormat
import kotlinx.coroutines.Dispatchers

fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    (ComposeHostView.of(this) ?: ComposeHostView(this).also { setContentView(it) }).setContent(content)
}

/** The activity's content view: the headless scene that shows the composed content. */
class ComposeHostView(private val activity: ComponentActivity) : View(activity) {
    private val configuration = mutableStateOf(activity.resources.configuration)
    private var content: @Composable () -> Unit = {}
    private var timeMillis = 0L
    private val provided: @Composable () -> Unit = {
        CompositionLocalProvider(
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
        scene = newScene(width, height, density)
    }

    /** Renders the frame for [nanoTime] and returns it as PNG bytes. */
    fun renderPng(nanoTime: Long = System.nanoTime()): ByteArray =
        scene.render(nanoTime).encodeToData(EncodedImageFormat.PNG)!!.bytes

    fun tap(x: Float, y: Float) {
        pointer(PointerEventType.Press, Offset(x, y))
        pointer(PointerEventType.Release, Offset(x, y))
    }

    fun swipe(from: Offset, to: Offset, steps: Int = 10) {
        pointer(PointerEventType.Press, from)
        for (i in 1..steps) pointer(PointerEventType.Move, from + (to - from) * (i.toFloat() / steps))
        pointer(PointerEventType.Release, to)
    }

    private fun pointer(type: PointerEventType, at: Offset) {
        timeMillis += 16
        scene.sendPointerEvent(type, at, timeMillis = timeMillis, type = PointerType.Touch)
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

    companion object {
        fun of(activity: Activity): ComposeHostView? =
            activity.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) as? ComposeHostView
    }
}
