/*
 * Lets a VIP row take focus in code or from a neighbouring focus group, but only while the row is
 * in composition. The attach effect sets a shared flag on enter and clears it on leave, and both
 * the request helper and the exit modifier read that flag before using the requester.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.vip

import androidx.compose.foundation.focusGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties

/**
 * 开通 VIP 行的焦点句柄：持有可程序请求焦点的 [FocusRequester]，并跟踪该行是否已挂载到焦点树。
 */
class HomeVipFocusHandle {
  val requester: FocusRequester = FocusRequester()

  /** 该行是否已挂载（可被聚焦）；由 [HomeVipFocusAttachEffect] 维护。 */
  var attached: Boolean = false
    private set

  internal fun setAttached(value: Boolean) {
    attached = value
  }

  /** 该行已挂载时才请求焦点；否则静默忽略。 */
  fun requestFocusIfAttached() {
    if (attached) {
      requester.requestFocus()
    }
  }
}

@Composable
fun rememberHomeVipFocusHandle(): HomeVipFocusHandle = remember { HomeVipFocusHandle() }

/** 在组合期间将句柄标记为已挂载，离开组合时取消标记。 */
@Composable
fun HomeVipFocusAttachEffect(handle: HomeVipFocusHandle?) {
  if (handle == null) return
  DisposableEffect(handle) {
    handle.setAttached(true)
    // Clearing on dispose stops focus being sent to a requester whose node has left the tree.
    onDispose {
      handle.setAttached(false)
    }
  }
}

/** 向下或向右离开该焦点组时，若 VIP 行已挂载则把焦点交给它。 */
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.vipFocusExit(handle: HomeVipFocusHandle): Modifier =
  focusProperties {
    exit = { direction ->
      if (handle.attached && (direction == FocusDirection.Down || direction == FocusDirection.Right)) {
        handle.requester
      } else {
        // Default keeps the normal focus search for other directions or when the row is absent.
        FocusRequester.Default
      }
    }
  }.focusGroup()
