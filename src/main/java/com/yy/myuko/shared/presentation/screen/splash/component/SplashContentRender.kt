/*
 * Composes SplashContent from the bound "state" value. It finds the MutableStateFlow stored under
 * that key in LocalBindsValue and collects it. It then wraps the two registry lambdas as the slot
 * composables.
 */
package com.yy.myuko.shared.presentation.screen.splash.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import com.yy.myuko.feature.dynamiclayout.composition.LocalBindsValue
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import com.yy.myuko.shared.presentation.screen.splash.SplashState
import kotlinx.coroutines.flow.MutableStateFlow

public class SplashContentRender(
  private val outer: SplashContentComponent,
  private val newUserGuide: ComponentRegistry.() -> Unit,
  private val existingUser: ComponentRegistry.() -> Unit,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    val bindsValue = LocalBindsValue.current
    // With a constant key, the lookup runs only when this first enters composition; a missing key
    // throws with the message below.
    val stateFlow = remember("state") { bindsValue.valueStates["state"] as MutableStateFlow<*>? }
      ?: error("No value found for key: state")
    val collected = stateFlow.collectAsState()
    // Throws if the flow's value is null or is not a SplashState.
    val state = remember("state") { derivedStateOf { collected.value as SplashState? } }.value!!
    SplashContent(state, SplashContentNewUserGuide(outer = outer, content = newUserGuide), SplashContentExistingUser(outer = outer, content = existingUser))
  }
}
