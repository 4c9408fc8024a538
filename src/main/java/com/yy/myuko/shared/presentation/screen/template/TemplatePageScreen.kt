package com.yy.myuko.shared.presentation.screen.template

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.yy.myuko.business.skins.data.repository.SkinsRepositoryImpl
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.ui.foundation.layout.MyukoWindowInsets
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.feature.dynamiclayout.DynamicLayout
import com.yy.myuko.feature.dynamiclayout.action.TemplateAction
import com.yy.myuko.feature.dynamiclayout.event.ClickEvent
import com.yy.myuko.feature.dynamiclayout.event.EventRouter
import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.parser.parseComponentJson
import com.yy.myuko.feature.dynamiclayout.registerBasicComponents
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import com.yy.myuko.feature.dynamiclayout.support.pruneTemplate
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.EmptyItem2
import com.yy.myuko.shared.presentation.widget.EmptyPlaceholder
import com.yy.myuko.shared.presentation.widget.NavBar
import com.yy.myuko.shared.presentation.widget.dynamic.action.TemplateActionHost
import com.yy.myuko.shared.presentation.widget.dynamic.action.dispatchTemplateAction
import kotlinx.serialization.json.JsonNull
import org.koin.mp.KoinPlatform

private val templatePageLogger by lazy { logger("TemplatePage") }

/** The components a template page may use. */
private val templatePageComponentRegistry: ComponentRegistry by lazy {
    ComponentRegistry().apply { registerBasicComponents() }
}

/**
 * A page the server describes as a template ([pageId] among the skin bundle's page templates):
 * its layout is parsed, pruned of what this build cannot render, and drawn; a click on a node
 * with an `action` runs that action through [actionHost]. An unknown or unusable page shows the
 * not-found placeholder.
 */
@Composable
fun TemplatePageScreen(
    pageId: String,
    actionHost: TemplateActionHost,
    onBack: () -> Unit,
) {
    val repository = remember { KoinPlatform.getKoin().get<SkinsRepositoryImpl>() }
    val templates by repository.pageTemplates.collectAsStateWithLifecycle()
    val layout = templates[pageId]?.layout
    val root = remember(pageId, layout) { layout?.let { templatePageRoot(pageId, it) } }
    val router = remember(root) { EventRouter() }
    LaunchedEffect(router, root, actionHost) {
        if (root == null) return@LaunchedEffect
        router.collectPublished().collect { published ->
            if (published.event != ClickEvent) return@collect
            val action = root.findNode(published.sourceNodeId)?.properties?.get("action") ?: return@collect
            if (action is JsonNull) return@collect
            TemplateAction.parse(action)?.let { dispatchTemplateAction(it, actionHost) }
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MyukoTheme.colorScheme.bgColorPage)
            .windowInsetsPadding(MyukoWindowInsets.statusBars),
    ) {
        NavBar(title = "", onBack = onBack)
        if (root == null) {
            Spacer(Modifier.weight(1f))
            EmptyPlaceholder(
                icon = AppIcons.EmptyItem2,
                modifier = Modifier.align(Alignment.CenterHorizontally),
                text = "页面不存在",
            )
            Spacer(Modifier.weight(2f))
        } else {
            DynamicLayout(
                component = root,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                registry = templatePageComponentRegistry,
                router = router,
            )
        }
    }
}

/** The page's layout parsed and pruned; null when it does not parse or its root cannot render. */
private fun templatePageRoot(pageId: String, layout: String): ComponentNode? {
    val node = runCatching { parseComponentJson(layout) }.getOrNull()
    if (node == null) {
        templatePageLogger.w { "template_page_unparsed page=$pageId" }
        return null
    }
    val pruned = templatePageComponentRegistry.pruneTemplate(node)
    pruned.fatal?.let { templatePageLogger.w { "template_page_fallback page=$pageId reason=${it.reason.code}" } }
    pruned.skipped.forEach { templatePageLogger.w { "template_page_skip_node page=$pageId path=${it.path}" } }
    return pruned.root
}

/** The node with [id] in this tree, or null. */
private fun ComponentNode.findNode(id: String): ComponentNode? {
    if (id.isEmpty()) return null
    if (this.id == id) return this
    return children.firstNotNullOfOrNull { it.findNode(id) }
}
