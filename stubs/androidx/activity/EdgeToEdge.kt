// Stand-in for androidx.activity.enableEdgeToEdge (androidx.activity:activity, Android only): lays the
// window out behind the system bars.
package androidx.activity

fun ComponentActivity.enableEdgeToEdge() {
    window.setDecorFitsSystemWindows(false)
}
