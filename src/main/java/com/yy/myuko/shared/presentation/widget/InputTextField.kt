/*
 * Builds the shared text field on a TextFieldState. The alias parameters are first folded into one
 * state, hint, focus requester, keyboard handler and padding; these are then laid out as a column
 * holding a shaped, coloured row and an optional line of supporting text. Inside the row, the
 * leading icon, the field, the trailing slot and the extractor sit in that order, and the field
 * takes the leftover width. The field's decorator draws the hint beneath the caller's
 * innerTextField wrapper for as long as the text is empty.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.KeyboardActionHandler
import androidx.compose.foundation.text.input.OutputTransformation
import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

/**
 * The app's text field on a [TextFieldState]: a rounded container with an optional leading icon,
 * the field with its placeholder while empty, then the trailing icon and the [extractor] content,
 * and [supportingText] below (in the error color when [isError]).
 *
 * Callers name some inputs differently; each pair means the same: [state]/[textFieldState],
 * [placeholder]/[placeHolder]/[hintText]/[placeholderText], [focusRequester]/[requester],
 * [contentPadding]/[contentPaddingValues], [trailingIcon]/[trailingContent]. [onImeAction] runs on
 * the keyboard action when no [onKeyboardAction] is given.
 */
@Composable
fun InputTextField(
    state: TextFieldState? = null,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    textFieldState: TextFieldState? = null,
    containerModifier: Modifier = Modifier,
    placeHolder: String? = null,
    hintText: String? = null,
    placeholderText: String? = null,
    enabled: Boolean = true,
    editable: Boolean = true,
    enableStandardPaddings: Boolean = false,
    containerColor: Color = MyukoTheme.colorScheme.bgColorSecondaryPage,
    shape: Shape = MyukoTheme.shapes.smallMedium,
    textStyle: TextStyle = MyukoTheme.typography.bodyMedium.copy(color = MyukoTheme.colorScheme.textAndIconColorPrimary),
    contentAlignment: Alignment = Alignment.CenterStart,
    contentPadding: PaddingValues? = null,
    contentPaddingValues: PaddingValues? = null,
    containerPaddingValues: PaddingValues = PaddingValues(),
    trailingPadding: PaddingValues = PaddingValues(start = MyukoTheme.paddings.medium),
    lineLimits: TextFieldLineLimits = TextFieldLineLimits.SingleLine,
    inputTransformation: InputTransformation? = null,
    outputTransformation: OutputTransformation? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    onKeyboardAction: KeyboardActionHandler? = null,
    onImeAction: (() -> Unit)? = null,
    focusRequester: FocusRequester? = null,
    requester: FocusRequester? = null,
    isError: Boolean = false,
    supportingText: String? = null,
    semanticsModifier: Modifier = Modifier,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    trailingContent: (@Composable () -> Unit)? = null,
    extractor: (@Composable () -> Unit)? = null,
    innerTextField: @Composable BoxScope.(innerTextField: @Composable () -> Unit) -> Unit =
        ComposableSingletonsInputTextFieldKt.firstDecorationBox,
) {
    // When the caller passes neither state, the field keeps a remembered state of its own, so its
    // text can't be read from outside.
    val fieldState = state ?: textFieldState ?: rememberTextFieldState()
    // The first non-null alias wins, so a caller that passes both placeholder and hintText sees
    // only placeholder.
    val hint = placeholder ?: placeHolder ?: hintText ?: placeholderText
    val fieldRequester = focusRequester ?: requester
    // An explicit handler takes precedence and onImeAction is then ignored. The wrapper calls only
    // the action and never the default-action argument, so the keyboard's own default for that
    // action is skipped.
    val keyboardAction = onKeyboardAction ?: onImeAction?.let { action -> KeyboardActionHandler { action() } }
    // Explicit padding takes priority over the flag. Otherwise, standard paddings give large
    // horizontal and medium vertical padding, and the default gives huge and large.
    val padding = contentPadding ?: contentPaddingValues ?: if (enableStandardPaddings) {
        PaddingValues(horizontal = MyukoTheme.paddings.large, vertical = MyukoTheme.paddings.medium)
    } else {
        PaddingValues(horizontal = MyukoTheme.paddings.huge, vertical = MyukoTheme.paddings.large)
    }
    // containerPaddingValues is applied outside the clipped row, so that margin gets no container
    // colour.
    Column(modifier = modifier.then(containerModifier).padding(containerPaddingValues)) {
        // The clip comes before the background so the colour follows the shape, and the padding
        // comes after it so the inset stays inside the coloured area.
        Row(
            modifier = Modifier.clip(shape).background(containerColor).padding(padding),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            leadingIcon?.invoke()
            // enabled = false turns the field off, while editable = false only makes it read-only.
            // The focus requester is attached only when one of its two aliases was given.
            BasicTextField(
                state = fieldState,
                modifier = Modifier.weight(1f)
                    .then(if (fieldRequester != null) Modifier.focusRequester(fieldRequester) else Modifier)
                    .then(semanticsModifier),
                enabled = enabled,
                readOnly = !editable,
                inputTransformation = inputTransformation,
                textStyle = textStyle,
                keyboardOptions = keyboardOptions,
                onKeyboardAction = keyboardAction,
                lineLimits = lineLimits,
                cursorBrush = SolidColor(MyukoTheme.colorScheme.brandColor),
                outputTransformation = outputTransformation,
                decorator = TextFieldDecorator { inner ->
                    Box(contentAlignment = contentAlignment) {
                        // Reading fieldState.text here makes the decorator recompose on each edit,
                        // so the hint appears again as soon as the text is cleared. The hint is
                        // drawn first and therefore sits under the field.
                        if (fieldState.text.isEmpty() && hint != null) {
                            Text(text = hint, style = textStyle.copy(color = MyukoTheme.colorScheme.textAndIconColorDisabled))
                        }
                        // innerTextField receives the core field, so a custom wrapper must call it
                        // or no editable text is shown.
                        innerTextField(inner)
                    }
                },
            )
            (trailingIcon ?: trailingContent)?.let { trailing ->
                Box(modifier = Modifier.padding(trailingPadding)) { trailing() }
            }
            // The extractor follows the trailing slot directly, without trailingPadding.
            extractor?.invoke()
        }
        // Only null hides this line. An empty string still adds a Text with its top padding.
        if (supportingText != null) {
            Text(
                text = supportingText,
                modifier = Modifier.padding(top = MyukoTheme.paddings.small),
                color = if (isError) MyukoTheme.colorScheme.errorColor else MyukoTheme.colorScheme.textAndIconColorSecondary,
                style = MyukoTheme.typography.bodySmall,
            )
        }
    }
}
