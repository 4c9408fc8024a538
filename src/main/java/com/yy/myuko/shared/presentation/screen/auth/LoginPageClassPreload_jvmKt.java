/*
 * Loads, and for many entries also initializes, the Compose foundation, text, layout, geometry and
 * app widget classes that the login screen touches, then hands back what was gathered as a
 * LoginPageClassPreload. The single method walks a fixed list. For each entry it gets the Class
 * object by a class literal or by Class.forName. Many entries then read a static field or call
 * one-argument forName so that the class's static initializer runs as well. Every step sits in its
 * own try that catches Throwable, so a missing or failing class becomes a null slot and the walk
 * goes on. The accumulator is the only shared state: it gets exactly one record call per entry, in
 * source order, and result() is read once after the last one.
 */
package com.yy.myuko.shared.presentation.screen.auth;

import androidx.compose.foundation.content.internal.ReceiveContentConfiguration;
import androidx.compose.foundation.interaction.FocusInteractionKt;
import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.InsetsConsumingModifierNode;
import androidx.compose.foundation.layout.InsetsPaddingModifierNode;
import androidx.compose.foundation.layout.LayoutWeightElement;
import androidx.compose.foundation.layout.LayoutWeightNode;
import androidx.compose.foundation.layout.RowColumnParentData;
import androidx.compose.foundation.layout.RowKt;
import androidx.compose.foundation.layout.RowMeasurePolicy;
import androidx.compose.foundation.layout.RowScope;
import androidx.compose.foundation.layout.RowScopeInstance;
import androidx.compose.foundation.layout.SpacerKt;
import androidx.compose.foundation.layout.WindowInsets;
import androidx.compose.foundation.layout.WindowInsetsKt;
import androidx.compose.foundation.relocation.BringIntoViewRequester;
import androidx.compose.foundation.relocation.BringIntoViewRequesterKt;
import androidx.compose.foundation.relocation.BringIntoViewRequesterNode;
import androidx.compose.foundation.text.AnnotatedStringResolveInlineContentKt;
import androidx.compose.foundation.text.BasicTextFieldKt;
import androidx.compose.foundation.text.InlineTextContent;
import androidx.compose.foundation.text.InlineTextContentKt;
import androidx.compose.foundation.text.KeyCommand;
import androidx.compose.foundation.text.KeyMapping;
import androidx.compose.foundation.text.KeyboardActionScope;
import androidx.compose.foundation.text.KeyboardOptions;
import androidx.compose.foundation.text.TextAutoSize;
import androidx.compose.foundation.text.TextFieldDelegateKt;
import androidx.compose.foundation.text.TextFieldSizeKt;
import androidx.compose.foundation.text.TextLinkScope;
import androidx.compose.foundation.text.contextmenu.modifier.ToolbarHandlerState;
import androidx.compose.foundation.text.contextmenu.modifier.ToolbarRequester;
import androidx.compose.foundation.text.contextmenu.modifier.ToolbarRequesterImpl;
import androidx.compose.foundation.text.handwriting.StylusHandwritingKt;
import androidx.compose.foundation.text.input.InputTransformation;
import androidx.compose.foundation.text.input.KeyboardActionHandler;
import androidx.compose.foundation.text.input.OutputTransformation;
import androidx.compose.foundation.text.input.TextFieldBuffer;
import androidx.compose.foundation.text.input.TextFieldDecorator;
import androidx.compose.foundation.text.input.TextFieldLineLimits;
import androidx.compose.foundation.text.input.internal.ChangeTracker;
import androidx.compose.foundation.text.input.internal.ClipboardKeyCommandsHandler;
import androidx.compose.foundation.text.input.internal.CodepointTransformation;
import androidx.compose.foundation.text.input.internal.CodepointTransformationKt;
import androidx.compose.foundation.text.input.internal.OffsetMappingCalculator;
import androidx.compose.foundation.text.input.internal.SelectionWedgeAffinity;
import androidx.compose.foundation.text.input.internal.SingleLineCodepointTransformation;
import androidx.compose.foundation.text.input.internal.TextFieldCoreModifier;
import androidx.compose.foundation.text.input.internal.TextFieldCoreModifierNode;
import androidx.compose.foundation.text.input.internal.TextFieldDecoratorModifier;
import androidx.compose.foundation.text.input.internal.TextFieldDecoratorModifierNode;
import androidx.compose.foundation.text.input.internal.TextFieldKeyEventHandler;
import androidx.compose.foundation.text.input.internal.TextFieldLayoutStateCache;
import androidx.compose.foundation.text.input.internal.TextFieldLayoutStateCacheKt;
import androidx.compose.foundation.text.input.internal.TextFieldTextLayoutModifier;
import androidx.compose.foundation.text.input.internal.TextFieldTextLayoutModifierNode;
import androidx.compose.foundation.text.input.internal.TextLayoutState;
import androidx.compose.foundation.text.input.internal.TransformedTextFieldState;
import androidx.compose.foundation.text.input.internal.WedgeAffinity;
import androidx.compose.foundation.text.input.internal.selection.ClipboardPasteState;
import androidx.compose.foundation.text.input.internal.selection.TextFieldMagnifierNode;
import androidx.compose.foundation.text.input.internal.selection.TextFieldPreparedSelectionState;
import androidx.compose.foundation.text.input.internal.selection.TextFieldSelectionState;
import androidx.compose.foundation.text.input.internal.selection.TextToolbarHandler;
import androidx.compose.foundation.text.input.internal.selection.TextToolbarState;
import androidx.compose.foundation.text.modifiers.MultiParagraphLayoutCache;
import androidx.compose.foundation.text.modifiers.TextAnnotatedStringElement;
import androidx.compose.foundation.text.modifiers.TextAnnotatedStringNode;
import androidx.compose.foundation.text.modifiers.TextAnnotatedStringNodeKt;
import androidx.compose.foundation.text.selection.PlatformSelectionBehaviors;
import androidx.compose.foundation.text.selection.SelectedTextType;
import androidx.compose.ui.focus.FocusChangedModifierKt;
import androidx.compose.ui.focus.FocusEventModifierNodeKt;
import androidx.compose.ui.focus.FocusRequester;
import androidx.compose.ui.geometry.CornerRadius;
import androidx.compose.ui.geometry.RoundRect;
import androidx.compose.ui.geometry.RoundRectKt;
import androidx.compose.ui.graphics.ColorProducer;
import androidx.compose.ui.graphics.Outline;
import androidx.compose.ui.graphics.OutlineKt;
import androidx.compose.ui.layout.LayoutModifierImpl;
import androidx.compose.ui.layout.LayoutModifierKt;
import androidx.compose.ui.layout.OnGloballyPositionedModifier;
import androidx.compose.ui.node.DpTouchBoundsExpansion;
import androidx.compose.ui.node.ParentDataModifierNodeKt;
import androidx.compose.ui.node.TouchBoundsExpansionKt;
import androidx.compose.ui.semantics.Role;
import androidx.compose.ui.text.AnnotatedString;
import androidx.compose.ui.text.AnnotatedStringKt;
import androidx.compose.ui.text.CacheTextLayoutInput;
import androidx.compose.ui.text.MultiParagraph;
import androidx.compose.ui.text.MultiParagraphIntrinsics;
import androidx.compose.ui.text.MultiParagraphIntrinsicsKt;
import androidx.compose.ui.text.MultiParagraphKt;
import androidx.compose.ui.text.ParagraphInfo;
import androidx.compose.ui.text.ParagraphIntrinsicInfo;
import androidx.compose.ui.text.Placeholder;
import androidx.compose.ui.text.PlaceholderVerticalAlign;
import androidx.compose.ui.text.StringAnnotation;
import androidx.compose.ui.text.StringAnnotationKt;
import androidx.compose.ui.text.TextLayoutCache;
import androidx.compose.ui.text.TextLayoutInput;
import androidx.compose.ui.text.TextLayoutResult;
import androidx.compose.ui.text.TextMeasurer;
import androidx.compose.ui.text.TextMeasurerKt;
import androidx.compose.ui.text.TextPainter;
import androidx.compose.ui.text.input.ImeAction;
import androidx.compose.ui.text.input.KeyboardCapitalization;
import androidx.compose.ui.text.input.KeyboardType;
import androidx.compose.ui.unit.DpKt;

import com.yy.myuko.core.ui.foundation.provider.ProvideTextStyleContentColorKt;
import com.yy.myuko.shared.presentation.res.icon.AttentionKt;
import com.yy.myuko.shared.presentation.res.icon.PasswordHindeKt;
import com.yy.myuko.shared.presentation.screen.auth.component.AttentionIconTextKt;
import com.yy.myuko.shared.presentation.screen.auth.component.ComposableSingletons$AttentionIconTextKt;
import com.yy.myuko.shared.presentation.screen.auth.component.LoginPageKt;
import com.yy.myuko.shared.presentation.widget.ButtonsKt;
import com.yy.myuko.shared.presentation.widget.InputTextFieldKt;
import com.yy.myuko.shared.presentation.widget.PasswordTextFieldKt;
import com.yy.myuko.shared.presentation.widget.TextWidgetsKt;

/**
 * The class has no fields, so each call builds its own accumulator and repeats every lookup. The
 * JVM loads and initializes a class at most once per class loader, so a repeated call finds those
 * classes already in place and does not run their static initializers again.
 */
public final class LoginPageClassPreload_jvmKt {
   // Touches every class the login page needs so it is loaded (and initialized) ahead of time;
   // a class that cannot be loaded is recorded as null.
   public static final LoginPageClassPreload preloadLoginPageClasses() {
      // The accumulator is created per call and never escapes except through result(). Because
      // every block ends in a record call, it sees the entries in exactly the order written below,
      // whether or not each lookup succeeded.
      LoginPageClassAccumulator accumulator = new LoginPageClassAccumulator();
      // Declared with null here but assigned only in the last block, just before result(). Keeping
      // the null default means a failed literal there still records null without needing a catch
      // body.
      Class<TextWidgetsKt> textWidgetsKtClass = null;
      // Declared without a value because definite assignment then forces the catch to set it. The
      // catch sets null even when the literal on the first line of the try has already succeeded.
      Class<ReceiveContentConfiguration> receiveContentConfigurationClass;
      try {
         // A class literal resolves and loads the class but does not run its static initializer.
         // That alone would leave the class loaded but not initialized.
         receiveContentConfigurationClass = ReceiveContentConfiguration.class;
         // Reading the Companion static field is what triggers initialization of
         // ReceiveContentConfiguration. The local only gives the read somewhere to go.
         ReceiveContentConfiguration.Companion companion = ReceiveContentConfiguration.Companion;
      } catch (Throwable e) {
         // Example: if the literal resolves but the static initializer throws, the read above
         // raises ExceptionInInitializerError. That lands here and overwrites the already assigned
         // Class with null, so a class that loads but cannot initialize is recorded the same as a
         // missing one.
         receiveContentConfigurationClass = null;
      }
      // Record is called outside the try, so it runs whether the lookup succeeded or not. An
      // exception thrown by record itself is not caught here.
      accumulator.record(receiveContentConfigurationClass);
      // The by-name pattern starts from null, so a failed lookup simply leaves the default.
      // Nothing in the catch needs to reset it.
      Class scrollableElementClass = null;
      try {
         // One-argument forName uses the defining loader of this class and initializes the class.
         // A wrong or absent name raises ClassNotFoundException, which is absorbed, and the slot
         // keeps its null default.
         scrollableElementClass = Class.forName("androidx.compose.foundation.gestures.ScrollableElement");
      } catch (Throwable e) {}
      accumulator.record(scrollableElementClass);
      // The literal-only pattern loads FocusInteractionKt without initializing it. If the class is
      // absent at run time, resolving the literal throws NoClassDefFoundError, which the catch
      // swallows.
      Class<FocusInteractionKt> focusInteractionKtClass = null;
      try {
         focusInteractionKtClass = FocusInteractionKt.class;
      } catch (Throwable e) {}
      accumulator.record(focusInteractionKtClass);
      // Same shape as the first block, but it initializes by reading a static int instead of a
      // Companion.
      Class<Arrangement.SpacedAligned> spacedAlignedClass;
      try {
         spacedAlignedClass = Arrangement.SpacedAligned.class;
         // Reading a static field initializes the class, unless javac treats the field as a
         // compile-time constant and inlines it. In that case only the literal's loading effect
         // remains.
         int i = Arrangement.SpacedAligned.$stable;
      } catch (Throwable e) {
         spacedAlignedClass = null;
      }
      accumulator.record(spacedAlignedClass);
      Class fixedIntInsetsClass = null;
      try {
         // The class is named only inside this string, so the compiler checks nothing here. A
         // misspelled name fails only at run time, as a silent null slot.
         fixedIntInsetsClass = Class.forName("androidx.compose.foundation.layout.FixedIntInsets");
      } catch (Throwable e) {}
      accumulator.record(fixedIntInsetsClass);
      Class<InsetsConsumingModifierNode> insetsConsumingModifierNodeClass;
      try {
         insetsConsumingModifierNodeClass = InsetsConsumingModifierNode.class;
         // Same $stable read as in the Arrangement block. Initialization failure resets the slot
         // to null in the catch.
         int i = InsetsConsumingModifierNode.$stable;
      } catch (Throwable e) {
         insetsConsumingModifierNodeClass = null;
      }
      accumulator.record(insetsConsumingModifierNodeClass);
      Class<InsetsPaddingModifierNode> insetsPaddingModifierNodeClass;
      try {
         insetsPaddingModifierNodeClass = InsetsPaddingModifierNode.class;
         int i = InsetsPaddingModifierNode.$stable;
      } catch (Throwable e) {
         insetsPaddingModifierNodeClass = null;
      }
      accumulator.record(insetsPaddingModifierNodeClass);
      Class<LayoutWeightElement> layoutWeightElementClass;
      try {
         // The modifier element and its node, on the line below, are loaded as separate entries.
         // Each gets its own slot even though they come from the same layout area.
         layoutWeightElementClass = LayoutWeightElement.class;
         int i = LayoutWeightElement.$stable;
      } catch (Throwable e) {
         layoutWeightElementClass = null;
      }
      accumulator.record(layoutWeightElementClass);
      Class<LayoutWeightNode> layoutWeightNodeClass;
      try {
         layoutWeightNodeClass = LayoutWeightNode.class;
         int i = LayoutWeightNode.$stable;
      } catch (Throwable e) {
         layoutWeightNodeClass = null;
      }
      accumulator.record(layoutWeightNodeClass);
      Class paddingElementClass = null;
      try {
         // Both padding classes are reached by string, so this file holds no compile-time
         // reference to either of them.
         paddingElementClass = Class.forName("androidx.compose.foundation.layout.PaddingElement");
      } catch (Throwable e) {}
      accumulator.record(paddingElementClass);
      Class paddingNodeClass = null;
      try {
         paddingNodeClass = Class.forName("androidx.compose.foundation.layout.PaddingNode");
      } catch (Throwable e) {}
      accumulator.record(paddingNodeClass);
      Class<RowColumnParentData> rowColumnParentDataClass;
      try {
         // RowColumnParentData gets the same literal-plus-static-read treatment as the row measure
         // policy that follows the RowKt entry.
         rowColumnParentDataClass = RowColumnParentData.class;
         int i = RowColumnParentData.$stable;
      } catch (Throwable e) {
         rowColumnParentDataClass = null;
      }
      accumulator.record(rowColumnParentDataClass);
      Class<RowKt> rowKtClass;
      try {
         // Literal plus a load by name, which initializes the class; kept only for that effect.
         rowKtClass = RowKt.class;
         Class.forName("androidx.compose.foundation.layout.RowKt");
      } catch (Throwable e) {
         rowKtClass = null;
      }
      accumulator.record(rowKtClass);
      Class<RowMeasurePolicy> rowMeasurePolicyClass;
      try {
         // Initialized through its static field, like the other modifier and policy classes in
         // this run of entries.
         rowMeasurePolicyClass = RowMeasurePolicy.class;
         int i = RowMeasurePolicy.$stable;
      } catch (Throwable e) {
         rowMeasurePolicyClass = null;
      }
      accumulator.record(rowMeasurePolicyClass);
      Class<RowScope> rowScopeClass = null;
      try {
         // RowScope is reached through a literal only, so it is loaded but not initialized by this
         // block.
         rowScopeClass = RowScope.class;
      } catch (Throwable e) {}
      accumulator.record(rowScopeClass);
      Class<RowScopeInstance> rowScopeInstanceClass;
      try {
         rowScopeInstanceClass = RowScopeInstance.class;
         // Reading the INSTANCE field of a Kotlin object initializes the object's class, which
         // creates the single instance if that has not happened yet.
         RowScopeInstance instance = RowScopeInstance.INSTANCE;
      } catch (Throwable e) {
         rowScopeInstanceClass = null;
      }
      accumulator.record(rowScopeInstanceClass);
      // This is the foundation layout SpacerKt from the import list. The app's own SpacerKt
      // further down has to be written with its full package name to avoid the clash.
      Class<SpacerKt> spacerKtClass = null;
      try {
         spacerKtClass = SpacerKt.class;
      } catch (Throwable e) {}
      accumulator.record(spacerKtClass);
      Class spacerMeasurePolicyClass = null;
      try {
         // The spacer measure policy and the union insets class on the next entry are both loaded
         // and initialized by name.
         spacerMeasurePolicyClass = Class.forName("androidx.compose.foundation.layout.SpacerMeasurePolicy");
      } catch (Throwable e) {}
      accumulator.record(spacerMeasurePolicyClass);
      Class unionInsetsClass = null;
      try {
         unionInsetsClass = Class.forName("androidx.compose.foundation.layout.UnionInsets");
      } catch (Throwable e) {}
      accumulator.record(unionInsetsClass);
      Class<WindowInsets> windowInsetsClass;
      try {
         windowInsetsClass = WindowInsets.class;
         // As with the other Companion reads, the outer WindowInsets class is initialized by
         // touching its static Companion field.
         WindowInsets.Companion companion = WindowInsets.Companion;
      } catch (Throwable e) {
         windowInsetsClass = null;
      }
      accumulator.record(windowInsetsClass);
      Class<WindowInsetsKt> windowInsetsKtClass;
      try {
         windowInsetsKtClass = WindowInsetsKt.class;
         // Same literal plus forName pairing as RowKt. The forName call initializes
         // WindowInsetsKt, and its returned Class is not kept.
         Class.forName("androidx.compose.foundation.layout.WindowInsetsKt");
      } catch (Throwable e) {
         windowInsetsKtClass = null;
      }
      accumulator.record(windowInsetsKtClass);
      // An interface literal loads the type without initializing it. Its implementation class
      // comes next, by name.
      Class<BringIntoViewRequester> bringIntoViewRequesterClass = null;
      try {
         bringIntoViewRequesterClass = BringIntoViewRequester.class;
      } catch (Throwable e) {}
      accumulator.record(bringIntoViewRequesterClass);
      Class bringIntoViewRequesterImplClass = null;
      try {
         bringIntoViewRequesterImplClass = Class.forName("androidx.compose.foundation.relocation.BringIntoViewRequesterImpl");
      } catch (Throwable e) {}
      accumulator.record(bringIntoViewRequesterImplClass);
      Class<BringIntoViewRequesterKt> bringIntoViewRequesterKtClass = null;
      try {
         bringIntoViewRequesterKtClass = BringIntoViewRequesterKt.class;
      } catch (Throwable e) {}
      accumulator.record(bringIntoViewRequesterKtClass);
      Class bringIntoViewRequesterKtPartClass = null;
      try {
         // This binary name differs from the BringIntoViewRequesterKt literal just above, so it
         // loads a separate class into its own slot.
         bringIntoViewRequesterKtPartClass = Class.forName("androidx.compose.foundation.relocation.BringIntoViewRequesterKt__BringIntoViewRequesterKt");
      } catch (Throwable e) {}
      accumulator.record(bringIntoViewRequesterKtPartClass);
      Class<BringIntoViewRequesterNode> bringIntoViewRequesterNodeClass;
      try {
         bringIntoViewRequesterNodeClass = BringIntoViewRequesterNode.class;
         // The node class is initialized through $stable, after the requester types above have
         // been loaded.
         int i = BringIntoViewRequesterNode.$stable;
      } catch (Throwable e) {
         bringIntoViewRequesterNodeClass = null;
      }
      accumulator.record(bringIntoViewRequesterNodeClass);
      Class<AnnotatedStringResolveInlineContentKt> annotatedStringResolveInlineContentKtClass;
      try {
         annotatedStringResolveInlineContentKtClass = AnnotatedStringResolveInlineContentKt.class;
         // The literal on the line above decides what is recorded. This forName call is kept only
         // because it initializes the class; if it throws, the catch replaces the already assigned
         // literal with null.
         Class.forName("androidx.compose.foundation.text.AnnotatedStringResolveInlineContentKt");
      } catch (Throwable e) {
         annotatedStringResolveInlineContentKtClass = null;
      }
      accumulator.record(annotatedStringResolveInlineContentKtClass);
      Class<BasicTextFieldKt> basicTextFieldKtClass;
      try {
         basicTextFieldKtClass = BasicTextFieldKt.class;
         // Same pairing for BasicTextFieldKt: the literal supplies the value and the forName call
         // runs its static initializer.
         Class.forName("androidx.compose.foundation.text.BasicTextFieldKt");
      } catch (Throwable e) {
         basicTextFieldKtClass = null;
      }
      accumulator.record(basicTextFieldKtClass);
      Class<InlineTextContent> inlineTextContentClass;
      try {
         inlineTextContentClass = InlineTextContent.class;
         int i = InlineTextContent.$stable;
      } catch (Throwable e) {
         inlineTextContentClass = null;
      }
      accumulator.record(inlineTextContentClass);
      Class<InlineTextContentKt> inlineTextContentKtClass = null;
      try {
         inlineTextContentKtClass = InlineTextContentKt.class;
      } catch (Throwable e) {}
      accumulator.record(inlineTextContentKtClass);
      Class<KeyCommand> keyCommandClass;
      try {
         keyCommandClass = KeyCommand.class;
         // Reading one enum constant initializes the whole KeyCommand enum, which builds every
         // constant, not just LEFT_CHAR.
         KeyCommand command = KeyCommand.LEFT_CHAR;
      } catch (Throwable e) {
         keyCommandClass = null;
      }
      accumulator.record(keyCommandClass);
      Class<KeyMapping> keyMappingClass = null;
      try {
         // KeyMapping, and KeyboardActionScope on the following entry, are loaded by literal only.
         keyMappingClass = KeyMapping.class;
      } catch (Throwable e) {}
      accumulator.record(keyMappingClass);
      Class<KeyboardActionScope> keyboardActionScopeClass = null;
      try {
         keyboardActionScopeClass = KeyboardActionScope.class;
      } catch (Throwable e) {}
      accumulator.record(keyboardActionScopeClass);
      Class<KeyboardOptions> keyboardOptionsClass;
      try {
         keyboardOptionsClass = KeyboardOptions.class;
         // Touching KeyboardOptions.Companion initializes KeyboardOptions itself.
         KeyboardOptions.Companion companion = KeyboardOptions.Companion;
      } catch (Throwable e) {
         keyboardOptionsClass = null;
      }
      accumulator.record(keyboardOptionsClass);
      Class<KeyboardOptions.Companion> keyboardOptionsCompanionClass = null;
      try {
         // The nested Companion type gets its own slot by literal, separate from the outer class
         // handled just above. The same pairing repeats for CornerRadius, RoundRect,
         // DpTouchBoundsExpansion, PlaceholderVerticalAlign, TextMeasurer, ImeAction,
         // KeyboardCapitalization and KeyboardType.
         keyboardOptionsCompanionClass = KeyboardOptions.Companion.class;
      } catch (Throwable e) {}
      accumulator.record(keyboardOptionsCompanionClass);
      Class<TextAutoSize> textAutoSizeClass;
      try {
         textAutoSizeClass = TextAutoSize.class;
         TextAutoSize.Companion companion = TextAutoSize.Companion;
      } catch (Throwable e) {
         textAutoSizeClass = null;
      }
      accumulator.record(textAutoSizeClass);
      Class<TextFieldDelegateKt> textFieldDelegateKtClass;
      try {
         textFieldDelegateKtClass = TextFieldDelegateKt.class;
         // The same static-field rule applies to this int. If javac inlines it as a constant, the
         // block only loads TextFieldDelegateKt and does not initialize it.
         int i = TextFieldDelegateKt.DefaultWidthCharCount;
      } catch (Throwable e) {
         textFieldDelegateKtClass = null;
      }
      accumulator.record(textFieldDelegateKtClass);
      Class textFieldSizeClass = null;
      try {
         // TextFieldSize is reached by its name string, while TextFieldSizeKt on the next entry is
         // reached by literal.
         textFieldSizeClass = Class.forName("androidx.compose.foundation.text.TextFieldSize");
      } catch (Throwable e) {}
      accumulator.record(textFieldSizeClass);
      Class<TextFieldSizeKt> textFieldSizeKtClass = null;
      try {
         textFieldSizeKtClass = TextFieldSizeKt.class;
      } catch (Throwable e) {}
      accumulator.record(textFieldSizeKtClass);
      Class<TextLinkScope> textLinkScopeClass;
      try {
         textLinkScopeClass = TextLinkScope.class;
         int i = TextLinkScope.$stable;
      } catch (Throwable e) {
         textLinkScopeClass = null;
      }
      accumulator.record(textLinkScopeClass);
      Class textMeasurePolicyClass = null;
      try {
         // The text measure policy is loaded and initialized by name, like the other classes this
         // file never names in code.
         textMeasurePolicyClass = Class.forName("androidx.compose.foundation.text.TextMeasurePolicy");
      } catch (Throwable e) {}
      accumulator.record(textMeasurePolicyClass);
      Class<ToolbarHandlerState> toolbarHandlerStateClass;
      try {
         toolbarHandlerStateClass = ToolbarHandlerState.class;
         // Reading the Uninitialized static field initializes ToolbarHandlerState.
         ToolbarHandlerState state = ToolbarHandlerState.Uninitialized;
      } catch (Throwable e) {
         toolbarHandlerStateClass = null;
      }
      accumulator.record(toolbarHandlerStateClass);
      Class<ToolbarRequester> toolbarRequesterClass;
      try {
         toolbarRequesterClass = ToolbarRequester.class;
         int i = ToolbarRequester.$stable;
      } catch (Throwable e) {
         toolbarRequesterClass = null;
      }
      accumulator.record(toolbarRequesterClass);
      Class<ToolbarRequesterImpl> toolbarRequesterImplClass;
      try {
         toolbarRequesterImplClass = ToolbarRequesterImpl.class;
         // The requester interface above and this implementation are recorded as two entries, each
         // initialized through $stable.
         int i = ToolbarRequesterImpl.$stable;
      } catch (Throwable e) {
         toolbarRequesterImplClass = null;
      }
      accumulator.record(toolbarRequesterImplClass);
      Class<StylusHandwritingKt> stylusHandwritingKtClass;
      try {
         stylusHandwritingKtClass = StylusHandwritingKt.class;
         // Another literal-and-forName pair. The recorded value comes from the literal, and the
         // forName call exists for initialization.
         Class.forName("androidx.compose.foundation.text.handwriting.StylusHandwritingKt");
      } catch (Throwable e) {
         stylusHandwritingKtClass = null;
      }
      accumulator.record(stylusHandwritingKtClass);
      Class<InputTransformation> inputTransformationClass;
      try {
         inputTransformationClass = InputTransformation.class;
         // The Companion read initializes InputTransformation. KeyboardActionHandler and
         // OutputTransformation, which follow, are loaded only.
         InputTransformation.Companion companion = InputTransformation.Companion;
      } catch (Throwable e) {
         inputTransformationClass = null;
      }
      accumulator.record(inputTransformationClass);
      Class<KeyboardActionHandler> keyboardActionHandlerClass = null;
      try {
         keyboardActionHandlerClass = KeyboardActionHandler.class;
      } catch (Throwable e) {}
      accumulator.record(keyboardActionHandlerClass);
      Class<OutputTransformation> outputTransformationClass = null;
      try {
         outputTransformationClass = OutputTransformation.class;
      } catch (Throwable e) {}
      accumulator.record(outputTransformationClass);
      Class<TextFieldBuffer.ChangeList> changeListClass = null;
      try {
         // A nested type written with a dot in Java source; the literal resolves it without
         // needing its binary name.
         changeListClass = TextFieldBuffer.ChangeList.class;
      } catch (Throwable e) {}
      accumulator.record(changeListClass);
      Class<TextFieldDecorator> textFieldDecoratorClass = null;
      try {
         textFieldDecoratorClass = TextFieldDecorator.class;
      } catch (Throwable e) {}
      accumulator.record(textFieldDecoratorClass);
      Class<TextFieldLineLimits> textFieldLineLimitsClass;
      try {
         textFieldLineLimitsClass = TextFieldLineLimits.class;
         // The outer TextFieldLineLimits is initialized through its Companion. MultiLine and
         // SingleLine then get their own entries below.
         TextFieldLineLimits.Companion companion = TextFieldLineLimits.Companion;
      } catch (Throwable e) {
         textFieldLineLimitsClass = null;
      }
      accumulator.record(textFieldLineLimitsClass);
      Class<TextFieldLineLimits.MultiLine> multiLineClass;
      try {
         multiLineClass = TextFieldLineLimits.MultiLine.class;
         int i = TextFieldLineLimits.MultiLine.$stable;
      } catch (Throwable e) {
         multiLineClass = null;
      }
      accumulator.record(multiLineClass);
      Class<TextFieldLineLimits.SingleLine> singleLineClass;
      try {
         singleLineClass = TextFieldLineLimits.SingleLine.class;
         // Reading the INSTANCE field initializes SingleLine, much as the Companion read above
         // initializes TextFieldLineLimits.
         TextFieldLineLimits.SingleLine line = TextFieldLineLimits.SingleLine.INSTANCE;
      } catch (Throwable e) {
         singleLineClass = null;
      }
      accumulator.record(singleLineClass);
      Class<ChangeTracker> changeTrackerClass;
      try {
         changeTrackerClass = ChangeTracker.class;
         int i = ChangeTracker.$stable;
      } catch (Throwable e) {
         changeTrackerClass = null;
      }
      accumulator.record(changeTrackerClass);
      Class changeTrackerChangeClass = null;
      try {
         // forName needs the binary name, so the nested class is written with a dollar sign; a
         // dotted name would throw ClassNotFoundException and leave the slot null.
         changeTrackerChangeClass = Class.forName("androidx.compose.foundation.text.input.internal.ChangeTracker$Change");
      } catch (Throwable e) {}
      accumulator.record(changeTrackerChangeClass);
      Class<ClipboardKeyCommandsHandler> clipboardKeyCommandsHandlerClass = null;
      try {
         clipboardKeyCommandsHandlerClass = ClipboardKeyCommandsHandler.class;
      } catch (Throwable e) {}
      accumulator.record(clipboardKeyCommandsHandlerClass);
      Class<CodepointTransformation> codepointTransformationClass;
      try {
         codepointTransformationClass = CodepointTransformation.class;
         // Initializes CodepointTransformation through its Companion. Its Kt file class on the
         // next entry is loaded only.
         CodepointTransformation.Companion companion = CodepointTransformation.Companion;
      } catch (Throwable e) {
         codepointTransformationClass = null;
      }
      accumulator.record(codepointTransformationClass);
      Class<CodepointTransformationKt> codepointTransformationKtClass = null;
      try {
         codepointTransformationKtClass = CodepointTransformationKt.class;
      } catch (Throwable e) {}
      accumulator.record(codepointTransformationKtClass);
      Class<OffsetMappingCalculator> offsetMappingCalculatorClass;
      try {
         offsetMappingCalculatorClass = OffsetMappingCalculator.class;
         int i = OffsetMappingCalculator.$stable;
      } catch (Throwable e) {
         offsetMappingCalculatorClass = null;
      }
      accumulator.record(offsetMappingCalculatorClass);
      Class opArrayClass = null;
      try {
         // The OpArray class is loaded by name and initialized.
         opArrayClass = Class.forName("androidx.compose.foundation.text.input.internal.OpArray");
      } catch (Throwable e) {}
      accumulator.record(opArrayClass);
      Class<SelectionWedgeAffinity> selectionWedgeAffinityClass;
      try {
         selectionWedgeAffinityClass = SelectionWedgeAffinity.class;
         int i = SelectionWedgeAffinity.$stable;
      } catch (Throwable e) {
         selectionWedgeAffinityClass = null;
      }
      accumulator.record(selectionWedgeAffinityClass);
      Class<SingleLineCodepointTransformation> singleLineCodepointTransformationClass;
      try {
         singleLineCodepointTransformationClass = SingleLineCodepointTransformation.class;
         // The singleton's INSTANCE read initializes SingleLineCodepointTransformation.
         SingleLineCodepointTransformation transformation = SingleLineCodepointTransformation.INSTANCE;
      } catch (Throwable e) {
         singleLineCodepointTransformationClass = null;
      }
      accumulator.record(singleLineCodepointTransformationClass);
      Class<TextFieldCoreModifier> textFieldCoreModifierClass;
      try {
         textFieldCoreModifierClass = TextFieldCoreModifier.class;
         int i = TextFieldCoreModifier.$stable;
      } catch (Throwable e) {
         textFieldCoreModifierClass = null;
      }
      accumulator.record(textFieldCoreModifierClass);
      Class<TextFieldCoreModifierNode> textFieldCoreModifierNodeClass;
      try {
         textFieldCoreModifierNodeClass = TextFieldCoreModifierNode.class;
         int i = TextFieldCoreModifierNode.$stable;
      } catch (Throwable e) {
         textFieldCoreModifierNodeClass = null;
      }
      accumulator.record(textFieldCoreModifierNodeClass);
      Class<TextFieldDecoratorModifier> textFieldDecoratorModifierClass;
      try {
         textFieldDecoratorModifierClass = TextFieldDecoratorModifier.class;
         // The decorator modifier and its node follow the core modifier pair with the same $stable
         // initialization.
         int i = TextFieldDecoratorModifier.$stable;
      } catch (Throwable e) {
         textFieldDecoratorModifierClass = null;
      }
      accumulator.record(textFieldDecoratorModifierClass);
      Class<TextFieldDecoratorModifierNode> textFieldDecoratorModifierNodeClass;
      try {
         textFieldDecoratorModifierNodeClass = TextFieldDecoratorModifierNode.class;
         int i = TextFieldDecoratorModifierNode.$stable;
      } catch (Throwable e) {
         textFieldDecoratorModifierNodeClass = null;
      }
      accumulator.record(textFieldDecoratorModifierNodeClass);
      Class<TextFieldKeyEventHandler> textFieldKeyEventHandlerClass;
      try {
         textFieldKeyEventHandlerClass = TextFieldKeyEventHandler.class;
         int i = TextFieldKeyEventHandler.$stable;
      } catch (Throwable e) {
         textFieldKeyEventHandlerClass = null;
      }
      accumulator.record(textFieldKeyEventHandlerClass);
      Class<TextFieldLayoutStateCache> textFieldLayoutStateCacheClass;
      try {
         textFieldLayoutStateCacheClass = TextFieldLayoutStateCache.class;
         // The cache class is initialized here; its nested records and input classes follow by
         // binary name.
         int i = TextFieldLayoutStateCache.$stable;
      } catch (Throwable e) {
         textFieldLayoutStateCacheClass = null;
      }
      accumulator.record(textFieldLayoutStateCacheClass);
      Class cacheRecordClass = null;
      try {
         cacheRecordClass = Class.forName("androidx.compose.foundation.text.input.internal.TextFieldLayoutStateCache$CacheRecord");
      } catch (Throwable e) {}
      accumulator.record(cacheRecordClass);
      Class measureInputsClass = null;
      try {
         // Loaded with initialization, while the companion entry right after it is looked up with
         // initialization off.
         measureInputsClass = Class.forName("androidx.compose.foundation.text.input.internal.TextFieldLayoutStateCache$MeasureInputs");
      } catch (Throwable e) {}
      accumulator.record(measureInputsClass);
      // Looked up without initializing. Unlike the outer class looked up just above, this entry
      // does not initialize the companion by itself.
      Class<?> measureInputsCompanionClass = null;
      try {
         measureInputsCompanionClass = Class.forName("androidx.compose.foundation.text.input.internal.TextFieldLayoutStateCache$MeasureInputs$Companion", false, LoginPageClassPreload_jvmKt.class.getClassLoader());
      } catch (Throwable e) {}
      accumulator.record(measureInputsCompanionClass);
      Class nonMeasureInputsClass = null;
      try {
         nonMeasureInputsClass = Class.forName("androidx.compose.foundation.text.input.internal.TextFieldLayoutStateCache$NonMeasureInputs");
      } catch (Throwable e) {}
      accumulator.record(nonMeasureInputsClass);
      Class<?> nonMeasureInputsCompanionClass = null;
      try {
         // Same non-initializing three-argument lookup as the MeasureInputs companion above. It
         // uses this class's loader, the same loader that one-argument forName uses from here.
         nonMeasureInputsCompanionClass = Class.forName("androidx.compose.foundation.text.input.internal.TextFieldLayoutStateCache$NonMeasureInputs$Companion", false, LoginPageClassPreload_jvmKt.class.getClassLoader());
      } catch (Throwable e) {}
      accumulator.record(nonMeasureInputsCompanionClass);
      Class<TextFieldLayoutStateCacheKt> textFieldLayoutStateCacheKtClass = null;
      try {
         // Loaded by literal only, without initialization.
         textFieldLayoutStateCacheKtClass = TextFieldLayoutStateCacheKt.class;
      } catch (Throwable e) {}
      accumulator.record(textFieldLayoutStateCacheKtClass);
      Class<TextFieldTextLayoutModifier> textFieldTextLayoutModifierClass;
      try {
         textFieldTextLayoutModifierClass = TextFieldTextLayoutModifier.class;
         int i = TextFieldTextLayoutModifier.$stable;
      } catch (Throwable e) {
         textFieldTextLayoutModifierClass = null;
      }
      accumulator.record(textFieldTextLayoutModifierClass);
      Class<TextFieldTextLayoutModifierNode> textFieldTextLayoutModifierNodeClass;
      try {
         textFieldTextLayoutModifierNodeClass = TextFieldTextLayoutModifierNode.class;
         int i = TextFieldTextLayoutModifierNode.$stable;
      } catch (Throwable e) {
         textFieldTextLayoutModifierNodeClass = null;
      }
      accumulator.record(textFieldTextLayoutModifierNodeClass);
      Class<TextLayoutState> textLayoutStateClass;
      try {
         textLayoutStateClass = TextLayoutState.class;
         int i = TextLayoutState.$stable;
      } catch (Throwable e) {
         textLayoutStateClass = null;
      }
      accumulator.record(textLayoutStateClass);
      Class<TransformedTextFieldState> transformedTextFieldStateClass;
      try {
         transformedTextFieldStateClass = TransformedTextFieldState.class;
         // Initialized through $stable. Its Companion and TransformedText nested classes come
         // next, by name.
         int i = TransformedTextFieldState.$stable;
      } catch (Throwable e) {
         transformedTextFieldStateClass = null;
      }
      accumulator.record(transformedTextFieldStateClass);
      Class transformedTextFieldStateCompanionClass = null;
      try {
         // Unlike the companion lookups that pass false, this one-argument call initializes
         // TransformedTextFieldState$Companion.
         transformedTextFieldStateCompanionClass = Class.forName("androidx.compose.foundation.text.input.internal.TransformedTextFieldState$Companion");
      } catch (Throwable e) {}
      accumulator.record(transformedTextFieldStateCompanionClass);
      Class transformedTextClass = null;
      try {
         transformedTextClass = Class.forName("androidx.compose.foundation.text.input.internal.TransformedTextFieldState$TransformedText");
      } catch (Throwable e) {}
      accumulator.record(transformedTextClass);
      Class<WedgeAffinity> wedgeAffinityClass;
      try {
         wedgeAffinityClass = WedgeAffinity.class;
         // Reading WedgeAffinity.Start initializes the WedgeAffinity class.
         WedgeAffinity affinity = WedgeAffinity.Start;
      } catch (Throwable e) {
         wedgeAffinityClass = null;
      }
      accumulator.record(wedgeAffinityClass);
      Class<ClipboardPasteState> clipboardPasteStateClass;
      try {
         clipboardPasteStateClass = ClipboardPasteState.class;
         int i = ClipboardPasteState.$stable;
      } catch (Throwable e) {
         clipboardPasteStateClass = null;
      }
      accumulator.record(clipboardPasteStateClass);
      Class<TextFieldMagnifierNode> textFieldMagnifierNodeClass;
      try {
         textFieldMagnifierNodeClass = TextFieldMagnifierNode.class;
         int i = TextFieldMagnifierNode.$stable;
      } catch (Throwable e) {
         textFieldMagnifierNodeClass = null;
      }
      accumulator.record(textFieldMagnifierNodeClass);
      Class<TextFieldPreparedSelectionState> textFieldPreparedSelectionStateClass;
      try {
         textFieldPreparedSelectionStateClass = TextFieldPreparedSelectionState.class;
         int i = TextFieldPreparedSelectionState.$stable;
      } catch (Throwable e) {
         textFieldPreparedSelectionStateClass = null;
      }
      accumulator.record(textFieldPreparedSelectionStateClass);
      Class<TextFieldSelectionState> textFieldSelectionStateClass;
      try {
         textFieldSelectionStateClass = TextFieldSelectionState.class;
         // The selection state is initialized through $stable, and its nested InputType right
         // after through a static constant read.
         int i = TextFieldSelectionState.$stable;
      } catch (Throwable e) {
         textFieldSelectionStateClass = null;
      }
      accumulator.record(textFieldSelectionStateClass);
      Class<TextFieldSelectionState.InputType> inputTypeClass;
      try {
         inputTypeClass = TextFieldSelectionState.InputType.class;
         // Reading InputType.None initializes the nested InputType class on its own. Initializing
         // a nested class does not by itself initialize the class it is nested in.
         TextFieldSelectionState.InputType type = TextFieldSelectionState.InputType.None;
      } catch (Throwable e) {
         inputTypeClass = null;
      }
      accumulator.record(inputTypeClass);
      Class<TextToolbarHandler> textToolbarHandlerClass = null;
      try {
         // TextToolbarHandler is loaded only. TextToolbarState right after is initialized through
         // its None field.
         textToolbarHandlerClass = TextToolbarHandler.class;
      } catch (Throwable e) {}
      accumulator.record(textToolbarHandlerClass);
      Class<TextToolbarState> textToolbarStateClass;
      try {
         textToolbarStateClass = TextToolbarState.class;
         TextToolbarState state = TextToolbarState.None;
      } catch (Throwable e) {
         textToolbarStateClass = null;
      }
      accumulator.record(textToolbarStateClass);
      Class<MultiParagraphLayoutCache> multiParagraphLayoutCacheClass;
      try {
         multiParagraphLayoutCacheClass = MultiParagraphLayoutCache.class;
         int i = MultiParagraphLayoutCache.$stable;
      } catch (Throwable e) {
         multiParagraphLayoutCacheClass = null;
      }
      accumulator.record(multiParagraphLayoutCacheClass);
      Class<TextAnnotatedStringElement> textAnnotatedStringElementClass;
      try {
         textAnnotatedStringElementClass = TextAnnotatedStringElement.class;
         int i = TextAnnotatedStringElement.$stable;
      } catch (Throwable e) {
         textAnnotatedStringElementClass = null;
      }
      accumulator.record(textAnnotatedStringElementClass);
      Class<TextAnnotatedStringNode> textAnnotatedStringNodeClass;
      try {
         textAnnotatedStringNodeClass = TextAnnotatedStringNode.class;
         // The node is initialized here. Its nested TextSubstitutionValue gets a separate entry,
         // because initializing one class does not initialize the other.
         int i = TextAnnotatedStringNode.$stable;
      } catch (Throwable e) {
         textAnnotatedStringNodeClass = null;
      }
      accumulator.record(textAnnotatedStringNodeClass);
      Class<TextAnnotatedStringNode.TextSubstitutionValue> textSubstitutionValueClass;
      try {
         textSubstitutionValueClass = TextAnnotatedStringNode.TextSubstitutionValue.class;
         int i = TextAnnotatedStringNode.TextSubstitutionValue.$stable;
      } catch (Throwable e) {
         textSubstitutionValueClass = null;
      }
      accumulator.record(textSubstitutionValueClass);
      Class<TextAnnotatedStringNodeKt> textAnnotatedStringNodeKtClass = null;
      try {
         textAnnotatedStringNodeKtClass = TextAnnotatedStringNodeKt.class;
      } catch (Throwable e) {}
      accumulator.record(textAnnotatedStringNodeKtClass);
      Class<PlatformSelectionBehaviors> platformSelectionBehaviorsClass = null;
      try {
         // PlatformSelectionBehaviors is loaded only. SelectedTextType on the next entry is
         // initialized through EditableText.
         platformSelectionBehaviorsClass = PlatformSelectionBehaviors.class;
      } catch (Throwable e) {}
      accumulator.record(platformSelectionBehaviorsClass);
      Class<SelectedTextType> selectedTextTypeClass;
      try {
         selectedTextTypeClass = SelectedTextType.class;
         SelectedTextType type = SelectedTextType.EditableText;
      } catch (Throwable e) {
         selectedTextTypeClass = null;
      }
      accumulator.record(selectedTextTypeClass);
      Class focusChangedElementClass = null;
      try {
         // The focus element and node classes are reached only by name, on either side of the
         // FocusChangedModifierKt literal.
         focusChangedElementClass = Class.forName("androidx.compose.ui.focus.FocusChangedElement");
      } catch (Throwable e) {}
      accumulator.record(focusChangedElementClass);
      Class<FocusChangedModifierKt> focusChangedModifierKtClass = null;
      try {
         focusChangedModifierKtClass = FocusChangedModifierKt.class;
      } catch (Throwable e) {}
      accumulator.record(focusChangedModifierKtClass);
      Class focusChangedNodeClass = null;
      try {
         focusChangedNodeClass = Class.forName("androidx.compose.ui.focus.FocusChangedNode");
      } catch (Throwable e) {}
      accumulator.record(focusChangedNodeClass);
      Class<FocusEventModifierNodeKt> focusEventModifierNodeKtClass = null;
      try {
         focusEventModifierNodeKtClass = FocusEventModifierNodeKt.class;
      } catch (Throwable e) {}
      accumulator.record(focusEventModifierNodeKtClass);
      Class<FocusRequester> focusRequesterClass;
      try {
         focusRequesterClass = FocusRequester.class;
         // Initializes FocusRequester by reading its Companion field.
         FocusRequester.Companion companion = FocusRequester.Companion;
      } catch (Throwable e) {
         focusRequesterClass = null;
      }
      accumulator.record(focusRequesterClass);
      Class<CornerRadius> cornerRadiusClass;
      try {
         cornerRadiusClass = CornerRadius.class;
         CornerRadius.Companion companion = CornerRadius.Companion;
      } catch (Throwable e) {
         cornerRadiusClass = null;
      }
      accumulator.record(cornerRadiusClass);
      Class<CornerRadius.Companion> cornerRadiusCompanionClass = null;
      try {
         cornerRadiusCompanionClass = CornerRadius.Companion.class;
      } catch (Throwable e) {}
      accumulator.record(cornerRadiusCompanionClass);
      Class<RoundRect> roundRectClass;
      try {
         roundRectClass = RoundRect.class;
         // The RoundRect class, its Companion and RoundRectKt take three consecutive slots.
         RoundRect.Companion companion = RoundRect.Companion;
      } catch (Throwable e) {
         roundRectClass = null;
      }
      accumulator.record(roundRectClass);
      Class<RoundRect.Companion> roundRectCompanionClass = null;
      try {
         roundRectCompanionClass = RoundRect.Companion.class;
      } catch (Throwable e) {}
      accumulator.record(roundRectCompanionClass);
      Class<RoundRectKt> roundRectKtClass = null;
      try {
         roundRectKtClass = RoundRectKt.class;
      } catch (Throwable e) {}
      accumulator.record(roundRectKtClass);
      Class<ColorProducer> colorProducerClass = null;
      try {
         colorProducerClass = ColorProducer.class;
      } catch (Throwable e) {}
      accumulator.record(colorProducerClass);
      Class<Outline.Generic> genericOutlineClass;
      try {
         genericOutlineClass = Outline.Generic.class;
         // The nested Outline.Generic and Outline.Rounded are each initialized through their own
         // $stable field, while OutlineKt is loaded only.
         int i = Outline.Generic.$stable;
      } catch (Throwable e) {
         genericOutlineClass = null;
      }
      accumulator.record(genericOutlineClass);
      Class<Outline.Rounded> roundedOutlineClass;
      try {
         roundedOutlineClass = Outline.Rounded.class;
         int i = Outline.Rounded.$stable;
      } catch (Throwable e) {
         roundedOutlineClass = null;
      }
      accumulator.record(roundedOutlineClass);
      Class<OutlineKt> outlineKtClass = null;
      try {
         outlineKtClass = OutlineKt.class;
      } catch (Throwable e) {}
      accumulator.record(outlineKtClass);
      Class layoutElementClass = null;
      try {
         // LayoutElement is loaded by name and initialized, next to the LayoutModifierImpl and
         // LayoutModifierKt entries.
         layoutElementClass = Class.forName("androidx.compose.ui.layout.LayoutElement");
      } catch (Throwable e) {}
      accumulator.record(layoutElementClass);
      Class<LayoutModifierImpl> layoutModifierImplClass;
      try {
         layoutModifierImplClass = LayoutModifierImpl.class;
         int i = LayoutModifierImpl.$stable;
      } catch (Throwable e) {
         layoutModifierImplClass = null;
      }
      accumulator.record(layoutModifierImplClass);
      Class<LayoutModifierKt> layoutModifierKtClass = null;
      try {
         layoutModifierKtClass = LayoutModifierKt.class;
      } catch (Throwable e) {}
      accumulator.record(layoutModifierKtClass);
      Class<OnGloballyPositionedModifier> onGloballyPositionedModifierClass = null;
      try {
         onGloballyPositionedModifierClass = OnGloballyPositionedModifier.class;
      } catch (Throwable e) {}
      accumulator.record(onGloballyPositionedModifierClass);
      Class<DpTouchBoundsExpansion> dpTouchBoundsExpansionClass;
      try {
         dpTouchBoundsExpansionClass = DpTouchBoundsExpansion.class;
         // The Companion read initializes DpTouchBoundsExpansion. The Companion type's own literal
         // follows as a separate entry.
         DpTouchBoundsExpansion.Companion companion = DpTouchBoundsExpansion.Companion;
      } catch (Throwable e) {
         dpTouchBoundsExpansionClass = null;
      }
      accumulator.record(dpTouchBoundsExpansionClass);
      Class<DpTouchBoundsExpansion.Companion> dpTouchBoundsExpansionCompanionClass = null;
      try {
         dpTouchBoundsExpansionCompanionClass = DpTouchBoundsExpansion.Companion.class;
      } catch (Throwable e) {}
      accumulator.record(dpTouchBoundsExpansionCompanionClass);
      Class<ParentDataModifierNodeKt> parentDataModifierNodeKtClass = null;
      try {
         parentDataModifierNodeKtClass = ParentDataModifierNodeKt.class;
      } catch (Throwable e) {}
      accumulator.record(parentDataModifierNodeKtClass);
      Class<TouchBoundsExpansionKt> touchBoundsExpansionKtClass = null;
      try {
         touchBoundsExpansionKtClass = TouchBoundsExpansionKt.class;
      } catch (Throwable e) {}
      accumulator.record(touchBoundsExpansionKtClass);
      Class<Role.Companion> roleCompanionClass = null;
      try {
         // Only the Companion type is listed here. No entry in this method loads the enclosing
         // Role class.
         roleCompanionClass = Role.Companion.class;
      } catch (Throwable e) {}
      accumulator.record(roleCompanionClass);
      Class<AnnotatedString.Builder> annotatedStringBuilderClass;
      try {
         annotatedStringBuilderClass = AnnotatedString.Builder.class;
         // The builder is initialized through $stable, and its nested BulletScope next is handled
         // the same way.
         int i = AnnotatedString.Builder.$stable;
      } catch (Throwable e) {
         annotatedStringBuilderClass = null;
      }
      accumulator.record(annotatedStringBuilderClass);
      Class<AnnotatedString.Builder.BulletScope> bulletScopeClass;
      try {
         bulletScopeClass = AnnotatedString.Builder.BulletScope.class;
         int i = AnnotatedString.Builder.BulletScope.$stable;
      } catch (Throwable e) {
         bulletScopeClass = null;
      }
      accumulator.record(bulletScopeClass);
      Class mutableRangeClass = null;
      try {
         // MutableRange is loaded by binary name and initialized. Its Companion, on the next
         // entry, is only loaded.
         mutableRangeClass = Class.forName("androidx.compose.ui.text.AnnotatedString$Builder$MutableRange");
      } catch (Throwable e) {}
      accumulator.record(mutableRangeClass);
      Class<?> mutableRangeCompanionClass = null;
      try {
         // Initialization is off here, the same as for the two layout-cache companions.
         mutableRangeCompanionClass = Class.forName("androidx.compose.ui.text.AnnotatedString$Builder$MutableRange$Companion", false, LoginPageClassPreload_jvmKt.class.getClassLoader());
      } catch (Throwable e) {}
      accumulator.record(mutableRangeCompanionClass);
      Class<AnnotatedStringKt> annotatedStringKtClass;
      try {
         annotatedStringKtClass = AnnotatedStringKt.class;
         // AnnotatedStringKt is both named by literal and initialized by forName, like the other
         // Kt pairs in this method.
         Class.forName("androidx.compose.ui.text.AnnotatedStringKt");
      } catch (Throwable e) {
         annotatedStringKtClass = null;
      }
      accumulator.record(annotatedStringKtClass);
      Class<CacheTextLayoutInput> cacheTextLayoutInputClass;
      try {
         cacheTextLayoutInputClass = CacheTextLayoutInput.class;
         int i = CacheTextLayoutInput.$stable;
      } catch (Throwable e) {
         cacheTextLayoutInputClass = null;
      }
      accumulator.record(cacheTextLayoutInputClass);
      Class<MultiParagraph> multiParagraphClass;
      try {
         multiParagraphClass = MultiParagraph.class;
         // MultiParagraph and MultiParagraphIntrinsics are initialized through $stable. Their Kt
         // file classes that follow are loaded only.
         int i = MultiParagraph.$stable;
      } catch (Throwable e) {
         multiParagraphClass = null;
      }
      accumulator.record(multiParagraphClass);
      Class<MultiParagraphIntrinsics> multiParagraphIntrinsicsClass;
      try {
         multiParagraphIntrinsicsClass = MultiParagraphIntrinsics.class;
         int i = MultiParagraphIntrinsics.$stable;
      } catch (Throwable e) {
         multiParagraphIntrinsicsClass = null;
      }
      accumulator.record(multiParagraphIntrinsicsClass);
      Class<MultiParagraphIntrinsicsKt> multiParagraphIntrinsicsKtClass = null;
      try {
         multiParagraphIntrinsicsKtClass = MultiParagraphIntrinsicsKt.class;
      } catch (Throwable e) {}
      accumulator.record(multiParagraphIntrinsicsKtClass);
      Class<MultiParagraphKt> multiParagraphKtClass = null;
      try {
         multiParagraphKtClass = MultiParagraphKt.class;
      } catch (Throwable e) {}
      accumulator.record(multiParagraphKtClass);
      Class<ParagraphInfo> paragraphInfoClass;
      try {
         paragraphInfoClass = ParagraphInfo.class;
         int i = ParagraphInfo.$stable;
      } catch (Throwable e) {
         paragraphInfoClass = null;
      }
      accumulator.record(paragraphInfoClass);
      Class<ParagraphIntrinsicInfo> paragraphIntrinsicInfoClass;
      try {
         paragraphIntrinsicInfoClass = ParagraphIntrinsicInfo.class;
         int i = ParagraphIntrinsicInfo.$stable;
      } catch (Throwable e) {
         paragraphIntrinsicInfoClass = null;
      }
      accumulator.record(paragraphIntrinsicInfoClass);
      Class<Placeholder> placeholderClass;
      try {
         placeholderClass = Placeholder.class;
         // The static read on Placeholder initializes it ahead of the vertical-align entries.
         int i = Placeholder.$stable;
      } catch (Throwable e) {
         placeholderClass = null;
      }
      accumulator.record(placeholderClass);
      Class<PlaceholderVerticalAlign> placeholderVerticalAlignClass;
      try {
         placeholderVerticalAlignClass = PlaceholderVerticalAlign.class;
         // The Companion read initializes PlaceholderVerticalAlign.
         PlaceholderVerticalAlign.Companion companion = PlaceholderVerticalAlign.Companion;
      } catch (Throwable e) {
         placeholderVerticalAlignClass = null;
      }
      accumulator.record(placeholderVerticalAlignClass);
      Class<PlaceholderVerticalAlign.Companion> placeholderVerticalAlignCompanionClass = null;
      try {
         placeholderVerticalAlignCompanionClass = PlaceholderVerticalAlign.Companion.class;
      } catch (Throwable e) {}
      accumulator.record(placeholderVerticalAlignCompanionClass);
      Class<StringAnnotation> stringAnnotationClass = null;
      try {
         // StringAnnotation and StringAnnotationKt are loaded only, by literal.
         stringAnnotationClass = StringAnnotation.class;
      } catch (Throwable e) {}
      accumulator.record(stringAnnotationClass);
      Class<StringAnnotationKt> stringAnnotationKtClass = null;
      try {
         stringAnnotationKtClass = StringAnnotationKt.class;
      } catch (Throwable e) {}
      accumulator.record(stringAnnotationKtClass);
      Class<TextLayoutCache> textLayoutCacheClass;
      try {
         textLayoutCacheClass = TextLayoutCache.class;
         // The layout cache, input and result classes are each initialized through $stable, one
         // entry apiece.
         int i = TextLayoutCache.$stable;
      } catch (Throwable e) {
         textLayoutCacheClass = null;
      }
      accumulator.record(textLayoutCacheClass);
      Class<TextLayoutInput> textLayoutInputClass;
      try {
         textLayoutInputClass = TextLayoutInput.class;
         int i = TextLayoutInput.$stable;
      } catch (Throwable e) {
         textLayoutInputClass = null;
      }
      accumulator.record(textLayoutInputClass);
      Class<TextLayoutResult> textLayoutResultClass;
      try {
         textLayoutResultClass = TextLayoutResult.class;
         int i = TextLayoutResult.$stable;
      } catch (Throwable e) {
         textLayoutResultClass = null;
      }
      accumulator.record(textLayoutResultClass);
      Class<TextMeasurer> textMeasurerClass;
      try {
         textMeasurerClass = TextMeasurer.class;
         // Initializes TextMeasurer, ahead of the separate entries for its Companion and
         // TextMeasurerKt.
         TextMeasurer.Companion companion = TextMeasurer.Companion;
      } catch (Throwable e) {
         textMeasurerClass = null;
      }
      accumulator.record(textMeasurerClass);
      Class<TextMeasurer.Companion> textMeasurerCompanionClass = null;
      try {
         textMeasurerCompanionClass = TextMeasurer.Companion.class;
      } catch (Throwable e) {}
      accumulator.record(textMeasurerCompanionClass);
      Class<TextMeasurerKt> textMeasurerKtClass = null;
      try {
         textMeasurerKtClass = TextMeasurerKt.class;
      } catch (Throwable e) {}
      accumulator.record(textMeasurerKtClass);
      Class<TextPainter> textPainterClass;
      try {
         textPainterClass = TextPainter.class;
         // Reading INSTANCE initializes the TextPainter object.
         TextPainter painter = TextPainter.INSTANCE;
      } catch (Throwable e) {
         textPainterClass = null;
      }
      accumulator.record(textPainterClass);
      Class<ImeAction> imeActionClass;
      try {
         imeActionClass = ImeAction.class;
         // The four keyboard-related types from here on each follow the Companion-read pair
         // pattern.
         ImeAction.Companion companion = ImeAction.Companion;
      } catch (Throwable e) {
         imeActionClass = null;
      }
      accumulator.record(imeActionClass);
      Class<ImeAction.Companion> imeActionCompanionClass = null;
      try {
         imeActionCompanionClass = ImeAction.Companion.class;
      } catch (Throwable e) {}
      accumulator.record(imeActionCompanionClass);
      Class<KeyboardCapitalization> keyboardCapitalizationClass;
      try {
         keyboardCapitalizationClass = KeyboardCapitalization.class;
         KeyboardCapitalization.Companion companion = KeyboardCapitalization.Companion;
      } catch (Throwable e) {
         keyboardCapitalizationClass = null;
      }
      accumulator.record(keyboardCapitalizationClass);
      Class<KeyboardCapitalization.Companion> keyboardCapitalizationCompanionClass = null;
      try {
         keyboardCapitalizationCompanionClass = KeyboardCapitalization.Companion.class;
      } catch (Throwable e) {}
      accumulator.record(keyboardCapitalizationCompanionClass);
      Class<KeyboardType> keyboardTypeClass;
      try {
         keyboardTypeClass = KeyboardType.class;
         KeyboardType.Companion companion = KeyboardType.Companion;
      } catch (Throwable e) {
         keyboardTypeClass = null;
      }
      accumulator.record(keyboardTypeClass);
      Class<KeyboardType.Companion> keyboardTypeCompanionClass = null;
      try {
         keyboardTypeCompanionClass = KeyboardType.Companion.class;
      } catch (Throwable e) {}
      accumulator.record(keyboardTypeCompanionClass);
      Class<DpKt> dpKtClass = null;
      try {
         // DpKt is the last platform entry. From here on the entries are the app's own classes.
         dpKtClass = DpKt.class;
      } catch (Throwable e) {}
      accumulator.record(dpKtClass);
      Class<ProvideTextStyleContentColorKt> provideTextStyleContentColorKtClass = null;
      try {
         // An app class loaded by literal only, so its static initializer does not run here.
         provideTextStyleContentColorKtClass = ProvideTextStyleContentColorKt.class;
      } catch (Throwable e) {}
      accumulator.record(provideTextStyleContentColorKtClass);
      Class<com.yy.myuko.core.ui.foundation.widgets.SpacerKt> widgetsSpacerKtClass = null;
      try {
         // This is written with its full package name because the foundation SpacerKt is already
         // imported under the same simple name.
         widgetsSpacerKtClass = com.yy.myuko.core.ui.foundation.widgets.SpacerKt.class;
      } catch (Throwable e) {}
      accumulator.record(widgetsSpacerKtClass);
      Class<AttentionKt> attentionKtClass;
      try {
         attentionKtClass = AttentionKt.class;
         // The marker is read only for its effect on the class; the value is thrown away. The
         // loads by name below have the same effect.
         int marker = AttentionKt.defaultFlags;
      } catch (Throwable e) {
         attentionKtClass = null;
      }
      accumulator.record(attentionKtClass);
      Class<PasswordHindeKt> passwordHindeKtClass;
      try {
         passwordHindeKtClass = PasswordHindeKt.class;
         // The literal supplies the recorded value, and this call initializes the icon class.
         Class.forName("com.yy.myuko.shared.presentation.res.icon.PasswordHindeKt");
      } catch (Throwable e) {
         passwordHindeKtClass = null;
      }
      accumulator.record(passwordHindeKtClass);
      Class<AuthScreenWidgets> authScreenWidgetsClass;
      try {
         // AuthScreenWidgets is in this file's own package, so it needs no import.
         authScreenWidgetsClass = AuthScreenWidgets.class;
         // Reading INSTANCE initializes the AuthScreenWidgets object.
         AuthScreenWidgets widgets = AuthScreenWidgets.INSTANCE;
      } catch (Throwable e) {
         authScreenWidgetsClass = null;
      }
      accumulator.record(authScreenWidgetsClass);
      Class<AttentionIconTextKt> attentionIconTextKtClass = null;
      try {
         attentionIconTextKtClass = AttentionIconTextKt.class;
      } catch (Throwable e) {}
      accumulator.record(attentionIconTextKtClass);
      Class<ComposableSingletons$AttentionIconTextKt> attentionIconTextSingletonsClass;
      try {
         // The dollar sign is part of this class's Java name, so it can be imported and written
         // directly instead of being reached through forName.
         attentionIconTextSingletonsClass = ComposableSingletons$AttentionIconTextKt.class;
         // Reading its INSTANCE field initializes the singletons holder.
         ComposableSingletons$AttentionIconTextKt singletons = ComposableSingletons$AttentionIconTextKt.INSTANCE;
      } catch (Throwable e) {
         attentionIconTextSingletonsClass = null;
      }
      accumulator.record(attentionIconTextSingletonsClass);
      Class<LoginPageKt> loginPageKtClass = null;
      try {
         // LoginPageKt is loaded only, with no static initializer run.
         loginPageKtClass = LoginPageKt.class;
      } catch (Throwable e) {}
      accumulator.record(loginPageKtClass);
      Class<ButtonsKt> buttonWidgetsKtClass;
      try {
         buttonWidgetsKtClass = ButtonsKt.class;
         // The same literal-and-initialize pairing as the icon class above.
         Class.forName("com.yy.myuko.shared.presentation.widget.ButtonsKt");
      } catch (Throwable e) {
         buttonWidgetsKtClass = null;
      }
      accumulator.record(buttonWidgetsKtClass);
      Class<InputTextFieldKt> inputTextFieldKtClass = null;
      try {
         inputTextFieldKtClass = InputTextFieldKt.class;
      } catch (Throwable e) {}
      accumulator.record(inputTextFieldKtClass);
      Class<PasswordTextFieldKt> passwordTextFieldKtClass = null;
      try {
         // The two text field widget classes are loaded by literal only.
         passwordTextFieldKtClass = PasswordTextFieldKt.class;
      } catch (Throwable e) {}
      accumulator.record(passwordTextFieldKtClass);
      try {
         // Fills the variable declared at the top of the method. If the literal fails, it keeps
         // that null default.
         textWidgetsKtClass = TextWidgetsKt.class;
      } catch (Throwable e) {}
      accumulator.record(textWidgetsKtClass);
      // Reached only after every entry has been recorded, because each failure is absorbed inside
      // its own block. The returned preload therefore reflects the complete list, with nulls
      // wherever a lookup failed.
      return accumulator.result();
   }
}
