/*
 * Renders the feedback page's multi-line text input by passing fixed theme values to
 * InputTextField, where one maxLines value sets both the minimum and maximum height so the box
 * always keeps the same number of rows.
 */
package com.yy.myuko.shared.presentation.screen.feedback.commit.component

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.widget.InputTextField

/**
 * 反馈页面的文本输入框。
 *
 * 基于 [InputTextField] 构建，使用多行输入模式，适合较长的文本内容编辑。
 *
 * @param textFieldState 文本输入框的状态管理对象
 * @param placeholder 占位提示文字
 * @param modifier     修饰符
 * @param maxLines     显示行数（最小行数与最大行数相同），默认 10 行
 */
@Composable
fun FeedbackTextField(
    textFieldState: TextFieldState,
    placeholder: String,
    modifier: Modifier = Modifier,
    maxLines: Int = 10,
) {
    // Setting minHeightInLines and maxHeightInLines to the same maxLines fixes the field at 10
    // rows by default, whether it is empty or full. The text style is bodyMedium recoloured with
    // the disabled text colour, and the container padding is empty.
    InputTextField(
        textFieldState = textFieldState,
        containerModifier = modifier,
        placeholder = placeholder,
        shape = MyukoTheme.shapes.smallMedium,
        textStyle = MyukoTheme.typography.bodyMedium.copy(color = MyukoTheme.colorScheme.textAndIconColorDisabled),
        keyboardOptions =
            KeyboardOptions(
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Done,
            ),
        lineLimits = TextFieldLineLimits.MultiLine(minHeightInLines = maxLines, maxHeightInLines = maxLines),
        contentAlignment = Alignment.TopStart,
        contentPaddingValues =
            PaddingValues(
                horizontal = MyukoTheme.paddings.huge,
                vertical = MyukoTheme.paddings.large,
            ),
        containerPaddingValues = PaddingValues(),
    )
}
