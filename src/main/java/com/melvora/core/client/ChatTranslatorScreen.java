/*
 * Builds the chat translator settings screen as a UI tree that is thrown away and rebuilt on each
 * layout change: a centered panel with four tab buttons, a scrolling form for the active tab, and
 * restore, cancel and apply buttons. Every control writes into one draft config obtained from
 * ChatTranslatorConfig.snapshot(), and only Apply hands that draft to ChatTranslatorConfig.apply.
 * Cancel and closing the screen return to the parent without applying. recreate opens a new
 * instance that keeps the same draft, tab index and status text, and createRoot then builds the
 * widgets again from that state. The test button starts an asynchronous translation, and its
 * callback writes the result to whichever screen instance currently shows the same draft.
 */
package com.melvora.core.client;

import com.melvora.core.client.chat.ChatTranslatorConfig;
import com.melvora.core.client.chat.ChatTranslatorEngine;
import com.melvora.core.client.chat.ChatTranslatorModelManager;
import com.melvora.core.client.ui.UiAbsolute;
import com.melvora.core.client.ui.UiButton;
import com.melvora.core.client.ui.UiColumn;
import com.melvora.core.client.ui.UiNode;
import com.melvora.core.client.ui.UiPanel;
import com.melvora.core.client.ui.UiRect;
import com.melvora.core.client.ui.UiRow;
import com.melvora.core.client.ui.UiScrollView;
import com.melvora.core.client.ui.UiSelect;
import com.melvora.core.client.ui.UiText;
import com.melvora.core.client.ui.UiTextField;
import com.melvora.core.client.ui.UiTheme;
import com.melvora.core.client.ui.UiTreeScreen;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Settings screen for the chat translator. */
public final class ChatTranslatorScreen extends UiTreeScreen {
    /**
     * The screen that apply, cancel and closing all return to.
     */
    private final Screen parent;
    /**
     * The same object is shared by every instance that recreate produces. The test callback
     * compares against it by identity to find its screen.
     */
    private final ChatTranslatorConfig draft;
    /**
     * 0 selects general, 1 send and 2 models; any other value falls to the vocabulary tab in
     * createRoot's switch.
     */
    private int activeTab;
    /**
     * Shown below the form on any tab when not blank. It holds either the last test input or that
     * input's translation.
     */
    private String status = "";

    public ChatTranslatorScreen(Screen parent) {
        this(parent, ChatTranslatorConfig.snapshot());
    }

    /**
     * Used by recreate so a rebuilt screen edits the same draft rather than a new snapshot.
     */
    private ChatTranslatorScreen(Screen parent, ChatTranslatorConfig draft) {
        super(Component.m_237115_("screen.championscore.chat_translator"), UiTheme.championsDark());
        this.parent = parent;
        this.draft = draft;
    }

    @Override
    protected UiNode createRoot() {
        UiAbsolute root = new UiAbsolute();
        // Width is the screen width less a 24 pixel margin, capped at 700 and never below 1. A
        // width of 500 gives 476, 1000 gives 700, and 10 gives 1.
        int w = Math.max(1, Math.min(700, Math.max(1, f_96543_ - 24)));
        int h = Math.max(1, Math.min(480, Math.max(1, f_96544_ - 24)));
        UiPanel panel = new UiPanel(theme());
        panel.accentLine(true);
        panel.padding(10);
        UiColumn content = new UiColumn();
        content.gap(8);
        content.add(new UiText(Component.m_237115_("screen.championscore.chat_translator"), theme().text())
                .centered(true));
        UiRow tabs = new UiRow();
        tabs.gap(4);
        tabs.add(tab(0, "screen.championscore.chat_translator.tab.general"));
        tabs.add(tab(1, "screen.championscore.chat_translator.tab.send"));
        tabs.add(tab(2, "screen.championscore.chat_translator.tab.models"));
        tabs.add(tab(3, "screen.championscore.chat_translator.tab.vocabulary"));
        content.add(tabs);
        UiColumn form = new UiColumn();
        form.gap(6);
        // Only the active tab's builder runs, so each rebuild holds one tab's widgets.
        switch (activeTab) {
            case 0 -> generalTab(form);
            case 1 -> outgoingTab(form);
            case 2 -> modelsTab(form);
            default -> vocabularyTab(form);
        }
        if (!status.isBlank()) form.add(new UiText(Component.m_237113_(status), theme().muted()).wrap(true));
        UiScrollView scroll = new UiScrollView(form);
        scroll.grow(1);
        content.add(scroll);
        UiRow footer = new UiRow();
        footer.gap(6);
        footer.add(new UiButton(Component.m_237115_("screen.championscore.chat_translator.restore"))
                .action(() -> { draft.copyFrom(ChatTranslatorConfig.defaultsCopy()); recreate(); }));
        // This empty node grows to push Cancel and Apply to the right edge.
        footer.add(new UiNode().grow(1));
        footer.add(new UiButton(Component.m_237115_("screen.championscore.cancel")).action(this::cancel));
        footer.add(new UiButton(Component.m_237115_("screen.championscore.apply")).action(this::apply));
        content.add(footer);
        panel.add(content);
        // Centers the panel. For example, a width of 500 with w of 476 places it at x = 12.
        root.place(panel, new UiRect((f_96543_ - w) / 2, (f_96544_ - h) / 2, w, h));
        return root;
    }

    private UiButton tab(int tab, String key) {
        // Switching tabs must rebuild the screen because createRoot chooses the form content from
        // activeTab.
        UiButton button = new UiButton(Component.m_237115_(key)).selected(activeTab == tab)
                .action(() -> { activeTab = tab; recreate(); });
        button.grow(1);
        return button;
    }

    private void generalTab(UiColumn form) {
        form.add(label("screen.championscore.chat_translator.local_only"));
        form.add(label("screen.championscore.chat_translator.player_only"));
        UiRow enabledRow = new UiRow();
        enabledRow.gap(6);
        enabledRow.add(toggleButton("screen.championscore.chat_translator.enabled", draft.enabled,
                value -> draft.enabled = value));
        enabledRow.add(new UiText(Component.m_237115_("screen.championscore.chat_translator.enabled_hint"),
                theme().muted()).wrap(true).grow(1));
        form.add(enabledRow);
        UiSelect destination = new UiSelect().options(List.of(
                Component.m_237115_("screen.championscore.chat_translator.follow_champions"),
                Component.m_237115_("screen.championscore.chat_translator.language.pt_br"),
                Component.m_237115_("screen.championscore.chat_translator.language.en_us"),
                Component.m_237115_("screen.championscore.chat_translator.language.es_es"),
                Component.m_237115_("screen.championscore.chat_translator.language.fr_fr")));
        // Index 0 stands for following the champions language. Otherwise targetIndex maps the
        // stored language to an option from 1 to 4.
        destination.select(draft.followChampionsLanguage ? 0 : targetIndex(draft.targetLanguage));
        // Index 0 only sets the follow flag and leaves targetLanguage as it was. Any other index
        // clears the flag and stores a language; for example, 3 stores es_es.
        destination.onSelected(index -> {
            draft.followChampionsLanguage = index == 0;
            if (index > 0) draft.targetLanguage = languageAt(index);
        });
        form.add(fieldRow("screen.championscore.chat_translator.destination", destination));
        UiSelect display = new UiSelect().options(List.of(
                Component.m_237115_("screen.championscore.chat_translator.mode.translation"),
                Component.m_237115_("screen.championscore.chat_translator.mode.both"),
                Component.m_237115_("screen.championscore.chat_translator.mode.original")));
        display.select(draft.displayMode.ordinal());
        // Both the initial selection and the stored value use DisplayMode ordinals. The index is
        // clamped to 0..2, so an index of 5 would store values()[2].
        display.onSelected(index -> draft.displayMode = ChatTranslatorConfig.DisplayMode.values()[Math.max(0, Math.min(2, index))]);
        form.add(fieldRow("screen.championscore.chat_translator.display", display));
        form.add(toggleButton("screen.championscore.chat_translator.indicator", draft.showIndicator, value -> draft.showIndicator = value));
        form.add(toggleButton("screen.championscore.chat_translator.own", draft.translateOwnMessages, value -> draft.translateOwnMessages = value));
    }

    private void outgoingTab(UiColumn form) {
        form.add(label("screen.championscore.chat_translator.outgoing_help"));
        form.add(toggleButton("screen.championscore.chat_translator.outgoing", draft.translateOutgoing, value -> draft.translateOutgoing = value));
        form.add(new UiText(Component.m_237115_("screen.championscore.chat_translator.outgoing_order"), theme().muted()).wrap(true));
        // This field is not bound to the draft. Its text is read only when the test button runs.
        UiTextField sample = new UiTextField().maxLength(2048)
                .hint(Component.m_237115_("screen.championscore.chat_translator.test_hint"));
        form.add(fieldRow("screen.championscore.chat_translator.test", sample));
        form.add(new UiButton(Component.m_237115_("screen.championscore.chat_translator.test_run")).action(() -> {
            Minecraft minecraft = Minecraft.m_91087_();
            ChatTranslatorEngine engine = ChatTranslatorEngine.instance();
            // The generation is captured before the request so the callback can drop results that
            // belong to an older generation.
            long connection = engine.connectionGeneration();
            String input = sample.value();
            // The raw input becomes the status straight away and is replaced when the translation
            // finishes.
            status = input;
            engine.translate("local-test", input, draft.sourceLanguage,
                    draft.effectiveTarget("en_us", minecraft.f_91066_.f_92075_), connection)
                    .whenComplete((result, error) -> minecraft.execute(() -> {
                        if (connection != engine.connectionGeneration()) return;
                        // This closure's own screen may already be replaced by recreate. The check
                        // therefore finds the current screen and accepts it only if it shows this
                        // same draft.
                        if (!(minecraft.f_91080_ instanceof ChatTranslatorScreen screen) || screen.draft != draft) return;
                        // An error, a null result or an untranslated result leaves the original
                        // input as the status.
                        screen.status = error == null && result != null && result.translated()
                                ? result.translation() : input;
                        screen.recreate();
                    }));
            // Rebuilds at once so the input shows as status while the request is pending.
            recreate();
        }));
    }

    private void modelsTab(UiColumn form) {
        ChatTranslatorModelManager manager = ChatTranslatorModelManager.instance();
        // The status is read once per build, so the state and progress lines show the moment of
        // the last rebuild.
        ChatTranslatorModelManager.Status modelStatus = manager.status();
        form.add(label("screen.championscore.chat_translator.models_help"));
        form.add(toggleButton("screen.championscore.chat_translator.auto_download", draft.autoDownload, value -> draft.autoDownload = value));
        form.add(new UiText(Component.m_237110_("screen.championscore.chat_translator.models_status",
                Component.m_237115_(modelStatusKey(modelStatus))), theme().muted()).wrap(true));
        if (modelStatus.state() == ChatTranslatorModelManager.State.DOWNLOADING) {
            form.add(new UiText(Component.m_237110_("screen.championscore.chat_translator.models_progress",
                    modelStatus.repository(), modelStatus.artifact(), modelStatus.done(), modelStatus.total()), theme().muted()).wrap(true));
        }
        form.add(new UiButton(Component.m_237115_("screen.championscore.chat_translator.download"))
                .action(() -> { ChatTranslatorModelManager.instance().prepareInitial(true); status = ""; recreate(); }));
        form.add(new UiButton(Component.m_237115_("screen.championscore.chat_translator.cancel_download"))
                .action(() -> { ChatTranslatorModelManager.instance().cancel(); recreate(); }));
        form.add(new UiButton(Component.m_237115_("screen.championscore.chat_translator.clear_cache"))
                .action(() -> { ChatTranslatorEngine.instance().clearCache(); status = ""; recreate(); }));
        form.add(fieldRow("screen.championscore.chat_translator.receive_timeout",
                numberField(Integer.toString(draft.receiveTimeoutMillis), value -> draft.receiveTimeoutMillis = parse(value, draft.receiveTimeoutMillis))));
        form.add(fieldRow("screen.championscore.chat_translator.outgoing_timeout",
                numberField(Integer.toString(draft.outgoingTimeoutMillis), value -> draft.outgoingTimeoutMillis = parse(value, draft.outgoingTimeoutMillis))));
        form.add(fieldRow("screen.championscore.chat_translator.worker_threads",
                numberField(Integer.toString(draft.workerThreads), value -> draft.workerThreads = parse(value, draft.workerThreads))));
    }

    private void vocabularyTab(UiColumn form) {
        form.add(label("screen.championscore.chat_translator.vocabulary_help"));
        UiTextField glossary = new UiTextField().maxLength(8192)
                .hint(Component.m_237115_("screen.championscore.chat_translator.glossary_hint"))
                .value(draft.glossary).onChanged(value -> draft.glossary = value);
        form.add(fieldRow("screen.championscore.chat_translator.glossary", glossary));
        form.add(new UiText(Component.m_237115_("screen.championscore.chat_translator.vocabulary_builtin"), theme().muted()).wrap(true));
    }

    private UiTextField numberField(String value, Consumer<String> setter) {
        // Six characters hold at most 999999 or -99999, so parsing cannot overflow int. Range
        // checks are not applied here.
        return new UiTextField().maxLength(6).value(value).onChanged(setter);
    }

    /**
     * Any RuntimeException is caught, including NumberFormatException for empty or non-numeric
     * text and NullPointerException from trim on null. In each of those cases the fallback is
     * returned.
     */
    private static int parse(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static String modelStatusKey(ChatTranslatorModelManager.Status status) {
        // Any state not listed here maps to the initializing key.
        return switch (status.state()) {
            case DOWNLOADING -> "screen.championscore.chat_translator.status.downloading";
            case READY -> "screen.championscore.chat_translator.status.ready";
            case FAILED -> "screen.championscore.chat_translator.status.error";
            case CANCELLED -> "screen.championscore.chat_translator.status.cancelled";
            default -> "screen.championscore.chat_translator.status.initializing";
        };
    }

    private UiText label(String key) { return new UiText(Component.m_237115_(key), theme().muted()).wrap(true); }

    private UiRow fieldRow(String key, UiNode field) {
        UiRow row = new UiRow();
        row.gap(6);
        // The 150 by 20 minimum gives labels the same width so the fields line up.
        row.add(new UiText(Component.m_237115_(key), theme().text()).minimumSize(150, 20));
        row.add(field.grow(1));
        return row;
    }

    private UiButton toggleButton(String key, boolean value, Consumer<Boolean> setter) {
        // The one-element array lets the action lambda reach its own button, which is not yet
        // assigned when the lambda is created.
        final UiButton[] holder = new UiButton[1];
        holder[0] = new UiButton(Component.m_237110_(key, value ? "on" : "off"))
                .selected(value).action(() -> {
                    // The next value comes from the button's own selected flag rather than the
                    // captured value, so repeated clicks alternate. The label is updated in place
                    // without a rebuild.
                    boolean next = !holder[0].selected();
                    setter.accept(next);
                    holder[0].selected(next).label(Component.m_237110_(key, next ? "on" : "off"));
                });
        return holder[0];
    }

    private static int targetIndex(String language) {
        // For options 1 to 4 this is the inverse of languageAt. Any normalized language that is
        // not listed maps to option 1, pt_br.
        return switch (ChatTranslatorConfig.normalizeTargetLanguage(language)) {
            case "en_us" -> 2;
            case "es_es" -> 3;
            case "fr_fr" -> 4;
            default -> 1;
        };
    }

    private static String languageAt(int index) {
        // onSelected calls this only for indexes above 0. Any index that is not listed, including
        // 1, gives pt_br.
        return switch (index) {
            case 2 -> "en_us";
            case 3 -> "es_es";
            case 4 -> "fr_fr";
            default -> "pt_br";
        };
    }

    /**
     * Commits the draft first and then leaves the screen.
     */
    private void apply() { ChatTranslatorConfig.apply(draft); closeToParent(); }

    private void cancel() { closeToParent(); }

    /**
     * Does nothing if there is no client instance; otherwise it shows the parent screen.
     */
    private void closeToParent() { if (Minecraft.m_91087_() != null) Minecraft.m_91087_().m_91152_(parent); }

    private void recreate() {
        // The new instance copies the tab and status and reuses the draft, then replaces this
        // screen so createRoot runs again.
        if (Minecraft.m_91087_() == null) return;
        ChatTranslatorScreen next = new ChatTranslatorScreen(parent, draft);
        next.activeTab = activeTab;
        next.status = status;
        Minecraft.m_91087_().m_91152_(next);
    }

    /**
     * Closing the screen by any other route discards the draft, the same as Cancel.
     */
    @Override public void m_7379_() { cancel(); }
}
