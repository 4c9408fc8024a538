/*
 * Renders the screen for managing blocked danmaku words in two layouts, a fullscreen overlay and a
 * vertical panel, plus a standalone animated toggle switch. Each layout keeps a remembered
 * DanmakuBlockedWordsEditorState for the text fields and never edits the word list itself. Adds
 * and removes go out through callbacks, and the caller acknowledges an add by passing a new
 * DanmakuBlockedWordAddConfirmation, which a LaunchedEffect feeds into confirmAddSuccess. The
 * visible list comes from filteredBlockedWords on each recomposition, and the same three-way
 * branch decides what shows: matching tags, a search-empty state with a one-click add, or the
 * empty list.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoColorScheme
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.theme.black_a86
import com.yy.myuko.shared.domain.danmaku.model.DanmakuBlockedWordPolicy
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.add
import com.yy.myuko.shared.presentation.res.icon.arrowLeft
import com.yy.myuko.shared.presentation.res.icon.closeSmall
import com.yy.myuko.shared.presentation.res.icon.EmptyItem
import com.yy.myuko.shared.presentation.res.icon.EmptyPlaceholder2
import com.yy.myuko.shared.presentation.res.icon.EmptyPlaceholder2Dark
import com.yy.myuko.shared.presentation.res.icon.Search
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.DanmakuBlockedWordAddConfirmation

/**
 * Fullscreen layout in which a single text field serves both adding and searching: the add action
 * sends the typed input out, while the search action moves the editor state through search(). The
 * search query changes only through that call here, since no separate search field exists. The
 * word list is read-only; the caller must supply the updated list after onAddBlockedWord or
 * onRemoveBlockedWord for the tags to change.
 */
@Composable
fun FullscreenDanmakuBlockedWordsContent(
    blockedWords: List<String>,
    addSuccessConfirmation: DanmakuBlockedWordAddConfirmation? = null,
    onAddBlockedWord: (String) -> Unit,
    onRemoveBlockedWord: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    var editorState by rememberBlockedWordsEditorState(addSuccessConfirmation)
    val focusRequester = remember { FocusRequester() }
    // Takes the page background color but with the alpha of black_a86, so the overlay is
    // translucent while keeping the theme's page hue.
    val backgroundColor = MyukoTheme.colorScheme.bgColorPage.copy(alpha = MyukoColorScheme.black_a86.alpha)
    
    // Apply a new add confirmation and refocus the input when the editor state changes.
    LaunchedEffect(addSuccessConfirmation) {
        // The state is written and focus requested only when confirmAddSuccess returns an unequal
        // state. An equal result leaves both untouched, so the effect running again with a
        // confirmation the state already reflects is a no-op.
        val next = editorState.confirmAddSuccess(addSuccessConfirmation)
        if (next != editorState) {
            editorState = next
            focusRequester.requestFocus()
        }
    }
    // Recomputed from the current search query each recomposition; the helper is remembered on
    // both the list and the query, so it only refilters when either changes.
    val displayWords = blockedWords.filteredBlockedWords(editorState.searchQuery)
    // Uses the same trim-then-empty test as the filter's blank check, so search mode and "list is
    // filtered" always agree.
    val isSearchMode = editorState.searchQuery.trim().isNotEmpty()

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(backgroundColor)
            .padding(
                horizontal = MyukoTheme.paddings.extraColossal + MyukoTheme.paddings.colossal,
                vertical = MyukoTheme.paddings.huge,
            ),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
        horizontalAlignment = Alignment.Start,
    ) {
        // The add callback sends the input exactly as typed, without trimming, and then requests
        // focus so the user can keep typing another word.
        FullscreenBlockedWordsTopBar(
            input = editorState.input,
            onInputChange = { editorState = editorState.updateInput(it) },
            onAdd = {
                onAddBlockedWord(editorState.input)
                focusRequester.requestFocus()
            },
            onSearch = { editorState = editorState.search() },
            onBack = onBack,
            focusRequester = focusRequester
        )
        // Three cases, in this order: matches to show, a search with no matches, or no search and
        // nothing to show. With words ["abc", "abd", "x"] and query " ab ", the trimmed query "ab"
        // matches two words, so the first branch shows a header reading 找到 2 个结果.
        if (displayWords.isNotEmpty()) {
            // filteredCount is set only in search mode; outside it the header shows the total
            // against the fixed 100 instead.
            BlockedWordsListHeader(
                count = blockedWords.size,
                filteredCount = if (isSearchMode) displayWords.size else null
            )
            // emptyText is never shown here because this branch only runs with a non-empty list.
            // weight(1f) gives the tags the remaining height, which bounds the scrolling FlowRow
            // inside.
            BlockedWordsTags(
                blockedWords = displayWords,
                onRemoveBlockedWord = onRemoveBlockedWord,
                emptyText = "",
                modifier = Modifier.weight(1f)
            )
        } else if (isSearchMode) {
            // Reached only when a search is active and no word contains the query, so the trimmed
            // query is offered for a one-click add.
            BlockedWordsSearchEmptyState(
                icon = AppIcons.EmptyPlaceholder2Dark,
                modifier = Modifier.weight(1f)
            ) {
                // The enabled test repeats the isSearchMode check, so within this branch the
                // button is always enabled. The trimmed query is what gets added, unlike the
                // top-bar add, which sends raw input.
                FullscreenBlockedWordsActionButton(
                    text = "一键添加",
                    enabled = editorState.searchQuery.trim().isNotEmpty(),
                    horizontalPadding = MyukoTheme.paddings.large,
                    verticalPadding = MyukoTheme.paddings.medium,
                    onClick = {
                        onAddBlockedWord(editorState.searchQuery.trim())
                        focusRequester.requestFocus()
                    },
                )
            }
        } else {
            // No search and an empty list: the header shows count/100 (0/100 here) and
            // BlockedWordsTags falls into its empty illustration with the given text.
            BlockedWordsListHeader(
                count = blockedWords.size,
                filteredCount = null
            )
            BlockedWordsTags(
                blockedWords = displayWords,
                onRemoveBlockedWord = onRemoveBlockedWord,
                emptyText = "还没有添加屏蔽词",
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * Vertical panel variant with separate add and search fields. Search edits go straight through
 * updateSearchQuery instead of a search action. Otherwise it follows the same confirmation
 * handling and three-way list branch as the fullscreen variant.
 */
@Composable
fun VerticalDanmakuBlockedWordsContent(
    blockedWords: List<String>,
    addSuccessConfirmation: DanmakuBlockedWordAddConfirmation? = null,
    onAddBlockedWord: (String) -> Unit,
    onRemoveBlockedWord: (String) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    var editorState by rememberBlockedWordsEditorState(addSuccessConfirmation)
    // Attached only to the add field, so a confirmed add returns focus there and not to the search
    // field.
    val addFocusRequester = remember { FocusRequester() }
    
    // Apply a new add confirmation and refocus the input when the editor state changes.
    LaunchedEffect(addSuccessConfirmation) {
        // Unlike the fullscreen variant, this passes false as the second argument instead of using
        // the one-argument call.
        val next = editorState.confirmAddSuccess(addSuccessConfirmation, false)
        if (next != editorState) {
            editorState = next
            addFocusRequester.requestFocus()
        }
    }
    val displayWords = blockedWords.filteredBlockedWords(editorState.searchQuery)
    val isSearchMode = editorState.searchQuery.trim().isNotEmpty()

    // navigationBarsPadding keeps the panel's content above the system navigation bar.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        VerticalBlockedWordsTitle(onClose = onClose)
        // The bottom padding adds two extraColossal, one massive and one extraLarge theme spacing
        // below the content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = MyukoTheme.paddings.huge)
                .padding(
                    bottom = MyukoTheme.paddings.extraColossal * 2 +
                        MyukoTheme.paddings.massive + MyukoTheme.paddings.extraLarge,
                ),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.huge)
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Pressing Done on the keyboard adds the word exactly like the button beside
                    // it; neither path trims the input.
                    BlockedWordTextField(
                        value = editorState.input,
                        placeholder = "输入屏蔽词",
                        onValueChange = { editorState = editorState.updateInput(it) },
                        onDone = { onAddBlockedWord(editorState.input) },
                        modifier = Modifier.weight(1f),
                        focusRequester = addFocusRequester,
                        showCharacterCount = true,
                    )
                    // Enabled whenever the input has any characters, including only spaces, since
                    // this checks isNotEmpty without trimming.
                    VerticalBlockedWordActionButton(
                        text = "添加",
                        enabled = editorState.input.isNotEmpty(),
                        onClick = { onAddBlockedWord(editorState.input) }
                    )
                }
                // No focusRequester is passed, so confirmed adds never move focus to this field;
                // Done does nothing here because filtering already follows each keystroke.
                BlockedWordTextField(
                    value = editorState.searchQuery,
                    placeholder = "搜索屏蔽词",
                    onValueChange = { editorState = editorState.updateSearchQuery(it) },
                    onDone = {},
                    modifier = Modifier.fillMaxWidth(),
                    showCharacterCount = false
                )
            }

            when {
                displayWords.isNotEmpty() -> {
                    BlockedWordsListHeader(
                        count = blockedWords.size,
                        filteredCount = if (isSearchMode) displayWords.size else null
                    )
                    // weight(1f, fill = false) lets the list shrink to its content height, while
                    // still capping it at the space left in the column.
                    BlockedWordsTags(
                        blockedWords = displayWords,
                        onRemoveBlockedWord = onRemoveBlockedWord,
                        emptyText = "",
                        modifier = Modifier.fillMaxWidth().weight(1f, fill = false)
                    )
                }

                // Search active with no match: offers the trimmed query for a one-click add, and
                // the enabled test always holds within this branch.
                isSearchMode -> {
                    BlockedWordsSearchEmptyState(icon = AppIcons.EmptyPlaceholder2) {
                        VerticalBlockedWordActionButton(
                            text = "一键添加",
                            enabled = editorState.searchQuery.trim().isNotEmpty(),
                            onClick = { onAddBlockedWord(editorState.searchQuery.trim()) }
                        )
                    }
                }

                else -> {
                    // With no words and no search, the vertical layout uses its own empty state
                    // with fixed vertical padding instead of the weighted illustration that
                    // BlockedWordsTags shows.
                    BlockedWordsListHeader(
                        count = blockedWords.size,
                        filteredCount = null
                    )
                    VerticalBlockedWordsEmptyState("还没有添加屏蔽词")
                }
            }
        }
    }
}

/**
 * Returns the MutableState itself so callers can both read and assign the editor state through a
 * by delegate.
 */
@Composable
private fun rememberBlockedWordsEditorState(
    confirmation: DanmakuBlockedWordAddConfirmation?
): MutableState<DanmakuBlockedWordsEditorState> = remember {
    // remember has no keys, so the confirmation only seeds handledAddSuccessVersion on first
    // composition. A null confirmation seeds 0L. Later confirmations reach the state only through
    // confirmAddSuccess in the effect.
    mutableStateOf(DanmakuBlockedWordsEditorState(handledAddSuccessVersion = confirmation?.version ?: 0L))
}

/**
 * Back arrow, the combined add or search field, and two action buttons enabled by the same
 * non-empty input test.
 */
@Composable
private fun FullscreenBlockedWordsTopBar(
    input: String,
    onInputChange: (String) -> Unit,
    onAdd: () -> Unit,
    onSearch: () -> Unit,
    onBack: () -> Unit,
    focusRequester: FocusRequester
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A clickable icon with no interaction source, so the only visual feedback is the
        // focus-ring indication from the composition local.
        Icon(
            imageVector = AppIcons.arrowLeft,
            contentDescription = "返回弹幕设置",
            modifier = Modifier
                .size(MyukoTheme.paddings.huge)
                .clickable(
                    interactionSource = null,
                    indication = LocalFocusRingOnlyIndication.current,
                    enabled = true,
                    onClick = onBack
                ),
            tint = MyukoTheme.colorScheme.textAndIconColorPrimary
        )
        // Done on the keyboard triggers the same onAdd as the add button, so both also request
        // focus.
        BlockedWordTextField(
            value = input,
            placeholder = "输入屏蔽词，可添加或搜索",
            onValueChange = onInputChange,
            onDone = onAdd,
            modifier = Modifier.weight(1f),
            focusRequester = focusRequester,
            showCharacterCount = true,
            emphasized = true,
        )
        FullscreenBlockedWordsActionButton(
            text = "添加",
            enabled = input.isNotEmpty(),
            onClick = onAdd,
            icon = AppIcons.add,
        )
        FullscreenBlockedWordsActionButton(
            text = "搜索",
            enabled = input.isNotEmpty(),
            onClick = onSearch,
            icon = AppIcons.Search,
        )
    }
}

/**
 * A single-line field that draws its own placeholder and optional character counter around a
 * BasicTextField. emphasized switches the background, vertical padding and placeholder and counter
 * colors between the fullscreen and vertical styles.
 */
@Composable
private fun BlockedWordTextField(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    showCharacterCount: Boolean = false,
    emphasized: Boolean = false
) {
    Row(
        modifier = modifier
            .clip(MyukoTheme.shapes.mediumSmall)
            .background(
                if (emphasized) MyukoTheme.colorScheme.bgColorContainer
                else MyukoTheme.colorScheme.bgColorSecondaryPage
            )
            .padding(
                horizontal = MyukoTheme.paddings.huge,
                vertical = if (emphasized) MyukoTheme.paddings.small
                else MyukoTheme.paddings.mediumLarge
            ),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the field all width left after the counter, and the Box stacks the
        // placeholder beneath the text field at the start edge.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.CenterStart
        ) {
            // The placeholder is drawn only while the value is empty and disappears as soon as any
            // character, even a space, is typed.
            if (value.isEmpty()) {
                Text(
                    text = placeholder,
                    style = MyukoTheme.typography.bodyMedium.copy(
                        lineHeight = 20.sp
                    ),
                    color = if (emphasized) {
                        MyukoTheme.colorScheme.textAndIconColorAverage
                    } else {
                        MyukoTheme.colorScheme.textAndIconColorDisabled
                    },
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            // ImeAction.Done sets the keyboard action key, and KeyboardActions routes it to
            // onDone.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                textStyle = MyukoTheme.typography.bodyMedium.copy(
                    color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                    lineHeight = 20.sp
                ),
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { onDone() }),
                cursorBrush = SolidColor(MyukoTheme.colorScheme.brandColor),
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            )
        }
        if (showCharacterCount) {
            // The count comes from DanmakuBlockedWordPolicy.characterCount, not String.length,
            // shown against a fixed 20. This only displays the count; nothing here stops input
            // beyond 20.
            Text(
                text = "${DanmakuBlockedWordPolicy.characterCount(value)}/20",
                style = MyukoTheme.typography.bodyMedium.copy(
                    lineHeight = 20.sp
                ),
                color = if (emphasized) {
                    MyukoTheme.colorScheme.textAndIconColorAverage
                } else {
                    MyukoTheme.colorScheme.textAndIconColorDisabled
                },
                maxLines = 1
            )
        }
    }
}

/**
 * Brand-colored button with an optional leading icon. When disabled, the background switches to
 * the disabled brand color, the icon and label take the alpha of the disabled text color, and
 * clicks are ignored.
 */
@Composable
private fun FullscreenBlockedWordsActionButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    icon: ImageVector? = null,
    horizontalPadding: Dp = MyukoTheme.paddings.massive,
    verticalPadding: Dp = MyukoTheme.paddings.small,
) {
    // Modifier order matters: the clip comes before the background so the fill is rounded, and the
    // clickable wraps the padding so the whole padded area responds to taps.
    Row(
        modifier = Modifier
            .clip(MyukoTheme.shapes.mediumSmall)
            .background(
                if (enabled) MyukoTheme.colorScheme.brandColor
                else MyukoTheme.colorScheme.brandColorDisabled
            )
            .clickable(
                interactionSource = null,
                indication = LocalFocusRingOnlyIndication.current,
                enabled = enabled,
                onClick = onClick
            )
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description because the text label beside it names the action.
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(MyukoTheme.paddings.extraLarge),
                tint = MyukoTheme.colorScheme.textAndIconColorAnti.copy(
                    alpha = if (enabled) 1f else MyukoTheme.colorScheme.textAndIconColorDisabled.alpha
                )
            )
        }
        Text(
            text = text,
            style = MyukoTheme.typography.bodyMedium.copy(
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp
            ),
            color = MyukoTheme.colorScheme.textAndIconColorAnti.copy(
                alpha = if (enabled) 1f else MyukoTheme.colorScheme.textAndIconColorDisabled.alpha
            ),
            maxLines = 1
        )
    }
}

/**
 * Header row for the vertical panel, with the title at the start and a close icon at the end.
 */
@Composable
private fun VerticalBlockedWordsTitle(onClose: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(MyukoTheme.paddings.huge),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "管理屏蔽词",
            style = MyukoTheme.typography.bodyLarge.copy(
                lineHeight = 22.sp
            ),
            color = MyukoTheme.colorScheme.textAndIconColorPrimary
        )
        Icon(
            imageVector = AppIcons.closeSmall,
            contentDescription = "关闭屏蔽词管理",
            modifier = Modifier
                .size(MyukoTheme.paddings.extraLarge)
                .clickable(
                    interactionSource = null,
                    indication = LocalFocusRingOnlyIndication.current,
                    enabled = true,
                    onClick = onClose
                ),
            tint = MyukoTheme.colorScheme.textAndIconColorPrimary
        )
    }
}

/**
 * Compact button for the vertical panel. Unlike the fullscreen button, only the background shows
 * the disabled state; the label keeps full color.
 */
@Composable
private fun VerticalBlockedWordActionButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .clip(MyukoTheme.shapes.mediumSmall)
            .background(
                if (enabled) MyukoTheme.colorScheme.brandColor
                else MyukoTheme.colorScheme.brandColorDisabled
            )
            .clickable(
                interactionSource = null,
                indication = LocalFocusRingOnlyIndication.current,
                enabled = enabled,
                onClick = onClick
            )
            .padding(horizontal = MyukoTheme.paddings.large, vertical = MyukoTheme.paddings.mediumLarge),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            style = MyukoTheme.typography.bodyMedium.copy(
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp
            ),
            color = MyukoTheme.colorScheme.textAndIconColorAnti
        )
    }
}

/**
 * Shows either a search result count or the total against a fixed limit of 100, depending on
 * whether filteredCount is given.
 */
@Composable
private fun BlockedWordsListHeader(
    count: Int,
    filteredCount: Int? = null
) {
    if (filteredCount != null) {
        Text(
            text = "找到 $filteredCount 个结果",
            style = MyukoTheme.typography.bodySmall.copy(
                letterSpacing = 0.26.sp,
                lineHeight = 20.sp
            ),
            color = MyukoTheme.colorScheme.textAndIconColorAverage
        )
    } else {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "已添加",
                style = MyukoTheme.typography.bodySmall.copy(
                    letterSpacing = 0.26.sp,
                    lineHeight = 20.sp
                ),
                color = MyukoTheme.colorScheme.textAndIconColorAverage
            )
            // The 100 is a fixed display value; this composable does not enforce it.
            Text(
                text = "$count/100",
                style = MyukoTheme.typography.bodySmall.copy(
                    letterSpacing = 0.26.sp,
                    lineHeight = 20.sp
                ),
                color = MyukoTheme.colorScheme.textAndIconColorAverage
            )
        }
    }
}

/**
 * Draws either an empty illustration with emptyText or every given word as a removable tag. The
 * caller decides whether the list is filtered.
 */
@Composable
private fun BlockedWordsTags(
    blockedWords: List<String>,
    onRemoveBlockedWord: (String) -> Unit,
    emptyText: String,
    modifier: Modifier = Modifier
) {
    // An empty list shows the illustration, centered within whatever height the modifier gives,
    // such as the weighted remaining space.
    if (blockedWords.isEmpty()) {
        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = AppIcons.EmptyItem,
                contentDescription = null,
                modifier = Modifier.size(width = 120.dp, height = 86.dp),
                tint = Color.Unspecified
            )
            Text(
                text = emptyText,
                style = MyukoTheme.typography.bodyMedium,
                color = MyukoTheme.colorScheme.textAndIconColorAverage
            )
        }
    } else {
        // The FlowRow wraps tags onto new lines and scrolls vertically. Its height must be bounded
        // by the caller, which the weighted modifiers supply.
        FlowRow(
            modifier = modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium)
        ) {
            // Each tag's lambda captures its own word, so removal reports the word text and not a
            // position in the list.
            blockedWords.forEach { word ->
                BlockedWordTag(
                    word = word,
                    onClick = { onRemoveBlockedWord(word) }
                )
            }
        }
    }
}

/**
 * Fixed-padding empty state for the vertical panel, used in place of the weighted illustration
 * that BlockedWordsTags shows.
 */
@Composable
private fun VerticalBlockedWordsEmptyState(text: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = MyukoTheme.paddings.extraColossal * 2),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = AppIcons.EmptyItem,
            contentDescription = null,
            modifier = Modifier.size(width = 120.dp, height = 86.dp),
            tint = Color.Unspecified
        )
        Text(
            text = text,
            style = MyukoTheme.typography.bodyMedium.copy(lineHeight = 20.sp),
            color = MyukoTheme.colorScheme.textAndIconColorAverage
        )
    }
}

/**
 * Shared empty state for a search that found nothing. The icon differs by layout, and the caller's
 * content, such as an add button, goes below the message.
 */
@Composable
private fun BlockedWordsSearchEmptyState(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = MyukoTheme.paddings.extraColossal),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(width = 120.dp, height = 86.dp),
            tint = Color.Unspecified
        )
        Text(
            text = "还没有添加该屏蔽词…",
            style = MyukoTheme.typography.bodyMedium.copy(lineHeight = 20.sp),
            color = MyukoTheme.colorScheme.textAndIconColorAverage
        )
        // The slot is emitted inside the Column, so it shares the column's centering and spacing.
        content()
    }
}

/**
 * Pill-shaped tag holding the word and a small close icon. Only the icon is clickable, so tapping
 * the text does nothing.
 */
@Composable
private fun BlockedWordTag(
    word: String,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(MyukoTheme.colorScheme.bgColorSecondaryContainer)
            .padding(horizontal = MyukoTheme.paddings.mediumLarge, vertical = MyukoTheme.paddings.extraSmall),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f, fill = false) lets a long word shrink and end in an ellipsis, so the close
        // icon keeps its space on the row.
        Text(
            text = word,
            style = MyukoTheme.typography.bodySmall.copy(
                letterSpacing = 0.26.sp,
                lineHeight = 20.sp
            ),
            color = MyukoTheme.colorScheme.textAndIconColorPrimary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier.weight(1f, fill = false)
        )
        // The description includes the word, so each remove icon is distinguishable to
        // accessibility services.
        Icon(
            imageVector = AppIcons.closeSmall,
            contentDescription = "删除屏蔽词 $word",
            modifier = Modifier
                .size(MyukoTheme.paddings.mediumLarge)
                .clickable(
                    interactionSource = null,
                    indication = LocalFocusRingOnlyIndication.current,
                    enabled = true,
                    onClick = onClick
                ),
            tint = MyukoTheme.colorScheme.textAndIconColorAverage
        )
    }
}

/**
 * Case-sensitive substring filter on the trimmed query. A blank query returns the receiver list
 * itself rather than a copy. For example, with ["Spoiler", "spoil"] and query "spoil", only
 * "spoil" matches because contains defaults to ignoreCase = false.
 */
@Composable
private fun List<String>.filteredBlockedWords(searchQuery: String): List<String> {
    // Keyed on the list and the query, so the filtered result is reused across recompositions
    // until either changes.
    return remember(this, searchQuery) {
        val query = searchQuery.trim()
        if (query.isBlank()) {
            this
        } else {
            filter { it.contains(query) }
        }
    }
}

/**
 * Stateless toggle: a click only reports the negated checked value. The caller must pass back the
 * new value for the switch to change and animate.
 */
@Composable
fun DanmakuSettingSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // Both the track color and the thumb offset animate toward their target whenever checked
    // flips.
    val trackColor by animateColorAsState(
        if (checked) MyukoTheme.colorScheme.brandColor else MyukoTheme.colorScheme.componentBorder
    )
    val thumbOffset by animateDpAsState(
        if (checked) MyukoTheme.paddings.extraHuge else 2.dp
    )

    // width 36.dp with aspectRatio 1.8 gives a 36 by 20 dp track, clipped to a capsule.
    Box(
        modifier = modifier
            .width(36.dp)
            .aspectRatio(1.8f)
            .clip(CircleShape)
            .background(trackColor)
            .clickable(
                interactionSource = null,
                indication = LocalFocusRingOnlyIndication.current,
                enabled = true
            ) { onCheckedChange(!checked) },
        contentAlignment = Alignment.TopStart
    ) {
        // align(CenterStart) overrides the Box's TopStart alignment so the thumb is centered
        // vertically. The animated x offset then slides it from 2.dp to the extraHuge spacing.
        Box(
            modifier = Modifier
                .offset(x = thumbOffset)
                .align(Alignment.CenterStart)
                .size(MyukoTheme.paddings.huge)
                .clip(CircleShape)
                .background(MyukoTheme.colorScheme.textAndIconColorAnti)
        )
    }
}
