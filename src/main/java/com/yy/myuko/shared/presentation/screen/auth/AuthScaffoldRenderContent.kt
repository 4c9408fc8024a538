/*
 * Renders an AuthScaffold node by reading the bound authState flow, observing it as Compose state
 * and passing it to the AuthScaffold composable. The same call passes section wrappers built from
 * the owner and the registry blocks, plus event and action handlers tied to the node id.
 */
package com.yy.myuko.shared.presentation.screen.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import com.yy.myuko.feature.dynamiclayout.composition.LocalBindsValue
import com.yy.myuko.feature.dynamiclayout.composition.LocalComponentNode
import com.yy.myuko.feature.dynamiclayout.composition.LocalEventRouter
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry

/**
 * Implements a composable function type, so an instance can be passed wherever a composable lambda
 * is expected.
 */
internal class AuthScaffoldRenderContent(
    private val owner: AuthScaffoldRender,
    private val backgroundBox: ComponentRegistry.() -> Unit,
    private val icon: ComponentRegistry.() -> Unit,
    private val loginSection: ComponentRegistry.() -> Unit,
    private val registerSection: ComponentRegistry.() -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val eventRouter = LocalEventRouter.current
        // A node without an id falls back to an empty string, and the handlers are keyed on that
        // string.
        val nodeId = LocalComponentNode.current.id.orEmpty()
        // Look up the bound "authState" flow and observe it as Compose state
        val bindsValue = LocalBindsValue.current
        // The lookup is remembered under a constant key, so it runs once per composition position.
        // If the key is absent, error throws an IllegalStateException.
        val authStateFlow = remember("authState") {
            bindsValue.valueStates["authState"]
        } ?: error("No value found for key: authState")
        val collectedAuthState = authStateFlow.collectAsState()
        // The cast fails if the flow emits something other than AuthUiState, and the !! throws if
        // it emits null.
        val authState = remember("authState") {
            derivedStateOf { collectedAuthState.value as AuthUiState? }
        }.value!!
        AuthScaffold(
            backgroundBox = AuthScaffoldBackgroundBox(owner, backgroundBox),
            icon = AuthScaffoldIcon(owner, icon),
            loginSection = AuthScaffoldLoginSection(owner, loginSection),
            registerSection = AuthScaffoldRegisterSection(owner, registerSection),
            state = authState,
            onEvent = remember(eventRouter, nodeId) { AuthScaffoldEventHandler(eventRouter, nodeId) },
            onAction = remember(eventRouter, nodeId) { AuthScaffoldRouteHandler(eventRouter, nodeId) },
        )
    }
}
