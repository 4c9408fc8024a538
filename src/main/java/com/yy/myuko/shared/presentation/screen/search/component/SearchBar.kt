/*
 * Draws a search row of back icon, text field and a "搜索" button, and keeps the field's text in
 * two-way sync with a caller-held string. The caller's value seeds a saveable TextFieldState and
 * is written in again whenever key changes, while user edits flow back out through a snapshotFlow
 * into onValueChange. The search button and the keyboard Search action both read the live field
 * text at the moment of use and pass it to onSearch; isActive gates both. In read-only mode, taps
 * anywhere on the field go to onClick instead of editing.
 */
package com.yy.myuko.shared.presentation.screen.search.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.KeyboardActionHandler
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.yy.myuko.core.ui.foundation.animate.ContainerTransformRole
import com.yy.myuko.core.ui.foundation.animate.sharedContainerTransform
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.closeCircle1
import com.yy.myuko.shared.presentation.res.icon.Return
import com.yy.myuko.shared.presentation.screen.search.SearchInputTransformation
import com.yy.myuko.shared.presentation.screen.search.SearchScreenWidgets
import com.yy.myuko.shared.presentation.widget.InputTextField

/**
 * 双态搜索栏
 *
 * 结构：返回 + 可输入命令区 + 「搜索」按钮。清除按钮放在命令区的 trailing 中，仅在搜索词非空时显示。
 * 非活跃态下「搜索」按钮变暗且不可点击，键盘的搜索动作也不会触发。
 *
 * 文本框的状态管理逻辑由 [rememberSearchBarTextState] 与 [SearchBarTextState] 负责。
 */
@Composable
fun SearchScreenWidgets.SearchBar(
    sharedKey: String? = null,
    value: String,
    onValueChange: (String) -> Unit,
    key: Int = 0,
    placeholder: String = "",
    requester: FocusRequester = remember { FocusRequester() },
    readOnly: Boolean = false,
    onClick: () -> Unit = {},
    isActive: Boolean = true,
    onSearch: (String) -> Unit,
    onClear: () -> Unit,
    onBack: () -> Unit
) {
    // With a null sharedKey this is a plain Modifier, so no shared transition is set up; otherwise
    // only the text field, not the whole row, becomes the Destination of the container transform.
    val containerModifier = sharedKey?.let { key ->
        Modifier.sharedContainerTransform(
            sharedKey = key,
            role = ContainerTransformRole.Destination
        )
    } ?: Modifier
    // This local requester belongs to the search button and is separate from the requester
    // parameter, which is handed to the text field.
    val focusRequester = remember { FocusRequester() }
    val textFieldState = rememberSearchBarTextState(
        value = value,
        key = key,
        onValueChange = onValueChange
    )

    Row(
        modifier = Modifier
            .padding(
                start = MyukoTheme.paddings.huge,
                top = MyukoTheme.paddings.medium,
                end = MyukoTheme.paddings.huge,
                bottom = MyukoTheme.paddings.small
            )
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            modifier = Modifier.size(16.dp).clickable(
                interactionSource = null,
                indication = LocalFocusRingOnlyIndication.current,
                onClick = onBack
            ),
            imageVector = AppIcons.Return,
            contentDescription = "返回",
            tint = MyukoTheme.colorScheme.textAndIconColorPrimary
        )
        // Weight 1f lets the field take all width left between the 16 dp back icon and the search
        // button.
        InputTextField(
            state = textFieldState.state,
            modifier = Modifier
                .padding(horizontal = MyukoTheme.paddings.large)
                .weight(1f)
                .focusProperties {
                    // When active, moving focus right from the field lands on the search button;
                    // when inactive no override is set, matching the disabled button.
                    if (isActive) right = focusRequester
                }
                .then(containerModifier)
                .then(
                    if (readOnly) {
                        // In read-only mode the field itself is also clickable, alongside the
                        // overlay drawn inside innerTextField.
                        Modifier.clickable(
                            interactionSource = null,
                            indication = LocalFocusRingOnlyIndication.current,
                            onClick = onClick
                        )
                    } else {
                        Modifier
                    }
                ),
            placeholder = placeholder,
            enableStandardPaddings = true,
            editable = !readOnly,
            inputTransformation = SearchInputTransformation,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            onKeyboardAction = remember(isActive, onSearch, textFieldState) {
                // Keyed on isActive, onSearch and textFieldState so the handler never keeps a
                // stale flag or callback; the text is read when the key is pressed, not when the
                // handler is built.
                KeyboardActionHandler {
                    if (isActive) onSearch(textFieldState.state.text.toString())
                }
            },
            focusRequester = requester,
            leadingIcon = {},
            trailingIcon = {
                if (!textFieldState.state.text.isBlank()) {
                    // The text is read during composition, so the icon appears and disappears as
                    // the user types; text made only of spaces counts as blank and hides it.
                    Icon(
                        imageVector = AppIcons.closeCircle1,
                        contentDescription = "清除搜索词",
                        modifier = Modifier.clickable(
                            interactionSource = null,
                            indication = LocalFocusRingOnlyIndication.current,
                            onClick = remember(textFieldState, onClear) {
                                {
                                    // The field is reset through writeBack with an empty string
                                    // before onClear runs, so the clear goes through the same path
                                    // as caller-driven updates.
                                    textFieldState.writeBack("")
                                    onClear()
                                }
                            }
                        ),
                        tint = MyukoTheme.colorScheme.textAndIconColorAverage
                    )
                }
            },
            innerTextField = { innerTextField ->
                innerTextField()  // 绘制正文或占位符
                if (readOnly) {
                    // 只读态下在输入区上覆盖一层点击区域，点击时触发 onClick。
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .testTag("search_bar_edit_tap")
                            .semantics(mergeDescendants = false) {
                                // These semantics let accessibility services and tests see the
                                // read-only overlay as a button for editing the search term.
                                contentDescription = "编辑搜索词"
                                role = Role.Button
                            }
                            .clickable(
                                interactionSource = null,
                                indication = LocalFocusRingOnlyIndication.current,
                                onClick = onClick
                            )
                    )
                }
            }
        )
        // This lambda itself does not check isActive; the disabled clickable below is what blocks
        // it when inactive.
        val searchAction = remember(textFieldState, onSearch) { { onSearch(textFieldState.state.text.toString()) } }
        Text(
            modifier = Modifier
                .testTag("search_bar_search_button")
                .focusRequester(focusRequester)
                .clickable(
                    interactionSource = null,
                    indication = LocalFocusRingOnlyIndication.current,
                    enabled = isActive,
                    onClick = searchAction
                ),
            text = "搜索",
            style = MyukoTheme.typography.bodyLarge,
            softWrap = false,
            maxLines = 1,
            color = if (isActive) {
                // Active state uses the full brand colour.
                MyukoTheme.colorScheme.brandColor
            } else {
                // Inactive state dims the same colour to 40% alpha, while the clickable is
                // disabled.
                MyukoTheme.colorScheme.brandColor.copy(alpha = 0.4f)
            }
        )
    }
}

/**
 * 记住 SearchBar 的 [TextFieldState]、以它为 key 的 [SearchBarTextState] 状态处理器，
 * 并维持两个副作用：把外部回传值覆写进 state，以及把 state 的变化推回给 [onValueChange]。
 *
 * 把 [onValueChange] 包进 [rememberUpdatedState]，让收集时始终取到最新回调，
 * 同时副作用的 key 只绑定 [SearchBarTextState] 本身，回调变化不会让 [LaunchedEffect] 重启。
 */
@Composable
private fun rememberSearchBarTextState(
    value: String,
    key: Int,
    onValueChange: (String) -> Unit,
): SearchBarTextState {
    // Because the state is saveable, the initial value is used only on first creation; later
    // changes to value are ignored unless key also changes.
    val textFieldState = rememberSaveable(saver = TextFieldState.Saver) {
        TextFieldState(SearchInputTransformation.sanitize(value))
    }
    // Keyed on the TextFieldState instance, so a new handler is created only if the saved state
    // object itself is replaced.
    val searchBarTextState = remember(textFieldState) {
        SearchBarTextState(textFieldState)
    }
    // The collector below reads this delegate, so a new onValueChange takes effect without
    // restarting that effect.
    val currentOnValueChange by rememberUpdatedState(onValueChange)

    // This also runs on first composition, so the sanitized value is written in even over restored
    // text. For example, moving key from 0 to 1 with value "cat" writes "cat", but a new value
    // with the same key does not change the field.
    LaunchedEffect(key) {
        // key 变化时把外部传入的搜索词写回 TextField。
        searchBarTextState.writeBack(SearchInputTransformation.sanitize(value))
    }
    // Keyed only on the handler, so this collector lives as long as the handler does.
    LaunchedEffect(searchBarTextState) {
        // snapshotFlow emits the current text when collection starts and then once per distinct
        // change, so onValueChange is also called once with the initial text.
        snapshotFlow { searchBarTextState.state.text.toString() }
            .collect { text ->
                // 只把与当前 state 一致的文本推回给外部
                if (text == searchBarTextState.state.text.toString()) {
                    // If the text moved on before this emission was handled, the stale string is
                    // skipped here; the newer text arrives as a later emission.
                    currentOnValueChange(text)
                }
            }
    }
    // Callers reach the raw TextFieldState through the returned handler's state property.
    return searchBarTextState
}
