/*
 * Renders the about page: a nav bar, then the installed app's logo, name and version, and a button
 * that exports diagnostic logs. The brand info is read once per context. The export result is held
 * in local state and passed to DiagExportResultDialog, which clears it through onDismiss.
 */
package com.yy.myuko.shared.presentation.screen.aboutus

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import com.yy.myuko.core.platform.MyukoBuildConfig
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.data.diag.DiagExport
import com.yy.myuko.shared.presentation.widget.DialogTextButton
import com.yy.myuko.shared.presentation.widget.NavBar
import com.yy.myuko.shared.presentation.widget.SingleText

/** 「关于我们」页：安装包的图标、名称与版本号，以及导出诊断日志（结果见 [DiagExportResultDialog]）。 */
@Composable
fun AboutUsScreen(onClickBack: () -> Unit) {
    val context = LocalContext.current
    // Keyed on context, so the app name and icon are read again only when the context changes, not
    // on every recomposition.
    val brand = remember(context) { loadInstalledAppBrand(context) }
    val scope = rememberCoroutineScope()
    // The value stays null until an export returns, and goes back to null when the dialog is
    // dismissed.
    var exportResult by remember { mutableStateOf<DiagExport.ExportResult?>(null) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MyukoTheme.colorScheme.bgColorSecondaryPage),
    ) {
        NavBar(title = "关于我们", onBack = onClickBack)
        Column(
            modifier = Modifier.fillMaxWidth().padding(MyukoTheme.paddings.huge),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A logo or name that could not be read is null, and that row is simply left out.
            brand.logo?.let { Image(bitmap = it, contentDescription = null, modifier = Modifier.size(72.dp)) }
            brand.name?.let { SingleText(text = it, style = MyukoTheme.typography.titleSmall) }
            SingleText(
                text = "版本 ${MyukoBuildConfig.versionName}",
                style = MyukoTheme.typography.bodySmall,
                color = MyukoTheme.colorScheme.textAndIconColorAverage,
            )
            DialogTextButton(
                text = "导出诊断日志",
                onClick = { scope.launch { exportResult = DiagExport.run(context, System.currentTimeMillis()) } },
            )
        }
    }
    // The dialog is called outside both Columns, at the composable's top level, so it is not part
    // of the page layout.
    DiagExportResultDialog(result = exportResult, onDismiss = { exportResult = null })
}
