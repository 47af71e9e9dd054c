/*
 * Builds a client-side tree of UI nodes from a JSON document sent for a UI session, and keeps that
 * tree current as new documents arrive. The recursive node builder maps each object's lowercased
 * "type" to a node class, applies the shared visible, enabled and collapsed flags, and records the
 * node by its "id" in an id-to-node map and an id-to-type map before recursing into "children".
 * View holds the root and both maps; its patch reconciles a new document against them, reusing
 * each node whose id keeps the same type and building the rest. When the root differs, patch
 * reports failure, and Screen or the RetainedDocument caller then builds a fresh View.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.ui.DeclarativeUiDocument;
import com.melvora.core.api.ui.UiItemStackCodec;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class DeclarativeUiFactory
{
    private DeclarativeUiFactory() {}

    /**
     * A null payload is read as zero bytes. The raw payload goes to the session screen, and the
     * parsed document builds the first view.
     */
    public static UiSessionScreen screen(UUID sessionId, byte[] payload)
    {
        String json = new String(payload == null ? new byte[0] : payload,
                StandardCharsets.UTF_8);
        DeclarativeUiDocument document = DeclarativeUiDocument.parseTransport(json);
        return new Screen(sessionId, payload, document);
    }

    /**
     * Builds a standalone tree with throwaway maps, so its ids are not kept anywhere for later
     * patching.
     */
    public static UiNode node(JsonObject value)
    {
        return node(value, new LinkedHashMap<>(), new LinkedHashMap<>());
    }

    /**
     * Wraps a freshly built view so that later documents can be patched into it outside a screen.
     */
    public static RetainedDocument retained(DeclarativeUiDocument document)
    {
        return new RetainedDocument(view(document));
    }

    /**
     * Both maps are shared across the whole recursion. A repeated id overwrites the earlier map
     * entries, although both nodes stay in the tree. A missing "type" or "id" member makes Gson's
     * get return null, so reading it throws, and an unknown type throws IllegalArgumentException.
     */
    private static UiNode node(JsonObject value, Map<String, UiNode> nodes,
            Map<String, String> types)
    {
        // Lowercasing with Locale.ROOT makes "Panel" and "PANEL" match whatever the default locale
        // is.
        String type = value.get("type").getAsString().toLowerCase(Locale.ROOT);
        UiNode node = switch (type)
        {
            case "panel" -> panel(value);
            // Three types share one node class, but the types map keeps the original name. A patch
            // that changes "row" to "tabs" therefore counts as a type change and builds a new
            // node.
            case "row", "tabs", "pagination" -> new UiRow();
            case "column" -> new UiColumn();
            case "spacer" -> new UiSpacer(integer(value, "width", 8),
                    integer(value, "height", 8));
            case "text", "loading", "empty", "error" -> text(value, type);
            case "confirmation" -> confirmation(value);
            // The title falls back to the type name as its text. The subtitle prefers "subtitle",
            // then "message", then the empty string.
            case "alert", "toast" -> new UiHudNotice(component(value, type),
                    Component.m_237113_(string(value, "subtitle", string(value,
                            "message", ""))), string(value, "severity", "info"));
            case "image" -> new UiImage(ResourceLocation
                    .m_135820_(value.get("resource").getAsString()),
                    integer(value, "textureWidth", 256),
                    integer(value, "textureHeight", 256));
            case "sprite" -> new UiSprite(ResourceLocation
                    .m_135820_(value.get("resource").getAsString()),
                    integer(value, "textureWidth", 256),
                    integer(value, "textureHeight", 256),
                    integer(value, "columns", 1), integer(value, "rows", 1),
                    integer(value, "frames", 1),
                    integer(value, "frameMillis", 100),
                    bool(value, "pingPong", false));
            case "button" -> button(value);
            case "progress" -> new UiProgressBar(decimal(value, "value", 0f));
            case "progress_bar", "resource_bar" -> advancedProgress(value);
            case "hud_text" -> new UiHudText(component(value, ""))
                    .color(integer(value, "color", -1))
                    .maxLines(integer(value, "maxLines", 3));
            // The three HUD groups share one class and differ only by the type name they are
            // given.
            case "objective_tracker", "party_hud", "boss_hud" -> new UiHudGroup(type);
            case "combat_combo" -> new UiComboHud(value);
            case "champions_portal" -> new UiPortal(value);
            case "gacha_browser" -> new UiGachaBrowser(value);
            case "gacha_stage" -> new UiGachaStage(value.getAsJsonObject("presentation"))
                    .returnAction(string(value, "action", ""));
            case "tutorial_journey" -> new UiTutorial(value);
            case "tutorial_tracker" -> new UiTutorialTracker(value);
            case "resource_compass" -> new UiResourceCompass(value);
            case "item_icon" -> item(value);
            case "item_card" -> itemCard(value);
            // A list is a one-column grid with its own defaults of 24, 6 and 2, where a grid
            // defaults to 3 columns, 48, 3 and 1.
            case "virtual_list" -> new UiVirtualGrid().columns(1)
                    .cellHeight(integer(value, "cellHeight", 24))
                    .visibleRows(integer(value, "visibleRows", 6))
                    .overscan(integer(value, "overscan", 2));
            case "virtual_grid" -> new UiVirtualGrid()
                    .columns(integer(value, "columns", 3))
                    .cellHeight(integer(value, "cellHeight", 48))
                    .visibleRows(integer(value, "visibleRows", 3))
                    .overscan(integer(value, "overscan", 1));
            case "filter" -> new UiDebouncedFilter(ResourceLocation
                    .m_135820_(string(value, "action", "")))
                    .hint(Component.m_237113_(string(value, "placeholder", "")));
            default -> throw new IllegalArgumentException(
                    "Unsupported UI node " + type);
        };
        String id = value.get("id").getAsString();
        // A button built disabled (a disabled reason) stays disabled.
        node.visible(bool(value, "visible", true))
                .enabled(node.enabled() && bool(value, "enabled", true))
                .collapsed(bool(value, "collapsed", false));
        // Each node is registered before its children, so both LinkedHashMaps hold ids in
        // pre-order, parent first.
        nodes.put(id, node);
        types.put(id, type);
        // Children are built recursively and added in array order, into the same two maps.
        if (value.has("children"))
            for (JsonElement child : value.getAsJsonArray("children"))
                node.add(node(child.getAsJsonObject(), nodes, types));
        return node;
    }

    /**
     * A node with neither "translation" nor "text" shows its fallback. A "loading" node with no
     * text shows "loading", and the default color is 0xFFE8EEFF with 32 lines.
     */
    private static UiText text(JsonObject value, String fallback)
    {
        return new UiText(component(value, fallback),
                integer(value, "color", 0xFFE8EEFF))
                .centered(bool(value, "centered", false))
                .wrap(bool(value, "wrap", false))
                .maxLines(integer(value, "maxLines", 32));
    }

    /**
     * The dark theme's panel and border colors serve as defaults when "fill" or "border" is
     * absent.
     */
    private static UiPanel panel(JsonObject value)
    {
        UiTheme theme = UiTheme.dark();
        return new UiPanel(theme)
                .fill(integer(value, "fill", theme.panel()))
                .border(integer(value, "border", theme.border()))
                .accentLine(bool(value, "accentLine", false));
    }

    /**
     * Current and maximum stay as strings so that the ratio is computed from their exact decimal
     * text. Without "current", the text of the float "value" is used, and the maximum defaults to
     * "1", so the ratio equals that value.
     */
    private static UiAdvancedProgressBar advancedProgress(JsonObject value)
    {
        String currentText = string(value, "current",
                Float.toString(decimal(value, "value", 0f)));
        String maximumText = string(value, "maximum", "1");
        // The damage trail defaults to on only when the raw "type" field is exactly
        // "resource_bar". Example: current "30" and maximum "120" give a ratio of 0.25.
        UiAdvancedProgressBar bar = new UiAdvancedProgressBar(ratio(currentText, maximumText))
                .ghost(bool(value, "damageTrail",
                        "resource_bar".equals(string(value, "type", ""))))
                .vertical(bool(value, "vertical", false))
                .indeterminate(bool(value, "indeterminate", false))
                .sample(currentText, maximumText, string(value, "title", ""));
        // The duration is clamped to at least 1 ms, and an absent duration gives 1.
        if (value.has("deadlineMillis"))
            bar.deadline(value.get("deadlineMillis").getAsLong(),
                    Math.max(1L, value.has("durationMillis")
                            ? value.get("durationMillis").getAsLong() : 1L),
                    bool(value, "countdown", true));
        return bar;
    }

    /**
     * An empty or unparsable action gives null, which leaves the confirm callback null. A confirm
     * sends an empty payload.
     */
    private static UiConfirmDialog confirmation(JsonObject value)
    {
        ResourceLocation action = ResourceLocation.m_135820_(string(value, "action", ""));
        UiConfirmDialog dialog = new UiConfirmDialog(UiTheme.dark(),
                component(value, "Confirm?"),
                action == null ? null : () -> ClientUiSessions.action(action, new byte[0]),
                null);
        // A confirmation dialog opens unless "open" is false.
        dialog.open(bool(value, "open", true));
        return dialog;
    }

    /**
     * The document's JSON wraps the top node in a "root" member. Fresh maps are filled during the
     * build and then handed to the View.
     */
    private static View view(DeclarativeUiDocument document)
    {
        Map<String, UiNode> nodes = new LinkedHashMap<>();
        Map<String, String> types = new LinkedHashMap<>();
        UiNode root = node(document.root().getAsJsonObject("root"), nodes, types);
        return new View(document, root, nodes, types);
    }

    /**
     * Unlike the other action readers, this one requires "action" to be present. The label falls
     * back to the node id.
     */
    private static UiNode button(JsonObject value)
    {
        ResourceLocation action = ResourceLocation
                .m_135820_(value.get("action").getAsString());
        UiButton button = new UiButton(component(value,
                value.get("id").getAsString()));
        button.action(action == null ? null : () -> ClientUiSessions
                .action(action, payload(value)));
        // A disabled button shows its disabled reason in place of the tooltip.
        if (value.has("disabledReason") || !bool(value, "enabled", true))
        {
            // The button is disabled when a "disabledReason" is present or "enabled" is false. Its
            // tooltip prefers the reason, then "tooltip", then the empty string.
            button.enabled(false);
            button.tooltip(Component.m_237113_(string(value, "disabledReason",
                    string(value, "tooltip", ""))));
        }
        else if (value.has("tooltip"))
            button.tooltip(
                    Component.m_237113_(value.get("tooltip").getAsString()));
        return button;
    }

    private static UiItemIcon item(JsonObject value)
    {
        // A "displayCount" is applied only when present; otherwise the icon keeps its own default.
        UiItemIcon icon = new UiItemIcon(stack(value));
        if (value.has("displayCount"))
            icon.displayCount(value.get("displayCount").getAsInt());
        return icon;
    }

    private static UiItemCard itemCard(JsonObject value)
    {
        ItemStack stack = stack(value);
        // The title falls back to the text of the stack's own name component. For an absent or
        // undecodable item, that name comes from the fallback stack.
        UiItemCard card = new UiItemCard(stack,
                Component.m_237113_(string(value, "text", stack.m_41786_().getString())),
                Component.m_237113_(string(value, "detail", "")));
        if (value.has("displayCount"))
            card.displayCount(value.get("displayCount").getAsInt());
        ResourceLocation action = ResourceLocation
                .m_135820_(string(value, "action", ""));
        // The payload is decoded from the captured JSON each time the card is clicked, not once at
        // build time.
        card.action(action == null ? null : () -> ClientUiSessions
                .action(action, payload(value)));
        return card;
    }

    /**
     * Returns the fallback stack when "item" is absent, when the text is not valid Base64 (the
     * decoder throws IllegalArgumentException), or when the codec throws.
     */
    private static ItemStack stack(JsonObject value)
    {
        if (!value.has("item"))
            return ItemStack.f_41583_;
        try
        {
            return UiItemStackCodec.decode(Base64.getDecoder()
                    .decode(value.get("item").getAsString()));
        }
        catch (RuntimeException exception)
        {
            return ItemStack.f_41583_;
        }
    }

    /**
     * These four readers fall back only when the key is absent. A present value Gson cannot
     * convert, including JSON null, throws here uncaught.
     */
    private static boolean bool(JsonObject value, String key, boolean fallback)
    {
        return value.has(key) ? value.get(key).getAsBoolean() : fallback;
    }

    private static String string(JsonObject value, String key, String fallback)
    {
        return value.has(key) ? value.get(key).getAsString() : fallback;
    }

    private static int integer(JsonObject value, String key, int fallback)
    {
        return value.has(key) ? value.get(key).getAsInt() : fallback;
    }

    private static float decimal(JsonObject value, String key, float fallback)
    {
        return value.has(key) ? value.get(key).getAsFloat() : fallback;
    }

    private static double number(JsonObject value, String key, double fallback)
    {
        if (!value.has(key)) return fallback;
        try { return Double.parseDouble(value.get(key).getAsString()); }
        catch (RuntimeException invalid) { return fallback; }
    }

    /**
     * BigDecimal parses the exact text, and DECIMAL64 caps the quotient at 16 digits, so "1"/"3"
     * gives about 0.33333334f instead of throwing for a non-terminating expansion. A zero or
     * negative maximum, or unparsable text, gives 0. Nothing is clamped here, so "150"/"100" gives
     * 1.5.
     */
    private static float ratio(String current, String maximum)
    {
        try
        {
            BigDecimal max = new BigDecimal(maximum);
            if (max.signum() <= 0) return 0.0F;
            return new BigDecimal(current).divide(max, MathContext.DECIMAL64)
                    .floatValue();
        }
        catch (RuntimeException invalid) { return 0.0F; }
    }

    /**
     * Returns a new empty array when "payload" is absent or is not valid Base64.
     */
    private static byte[] payload(JsonObject value)
    {
        if (!value.has("payload")) return new byte[0];
        try
        {
            return Base64.getDecoder().decode(value.get("payload").getAsString());
        }
        catch (RuntimeException invalid) { return new byte[0]; }
    }

    /**
     * A "translation" key wins over "text". Without either, the fallback string becomes the text.
     */
    private static Component component(JsonObject value, String fallback)
    {
        return value.has("translation")
                ? Component.m_237115_(value.get("translation").getAsString())
                : Component.m_237113_(string(value, "text", fallback));
    }

    /**
     * Holds a View for code outside a screen. Because replace swaps in a new view, nodes looked up
     * by id before a replace belong to the old tree.
     */
    public static final class RetainedDocument
    {
        private View view;

        private RetainedDocument(View view)
        {
            this.view = view;
        }

        public UiNode root()
        {
            return view.root;
        }

        public UiNode node(String id)
        {
            return view.nodes.get(id);
        }

        /** Patches in place when possible and reports whether it did. */
        public boolean update(DeclarativeUiDocument next)
        {
            // On false nothing has been changed yet, and the caller is expected to call replace
            // with the same document.
            return view.patch(next);
        }

        public void replace(DeclarativeUiDocument next)
        {
            // A full rebuild: every node is built anew and none are reused.
            view = DeclarativeUiFactory.view(next);
        }
    }

    /**
     * The nodes and types maps are keyed by id and kept in pre-order. They are mutated in place by
     * patch, while the root reference itself never changes.
     */
    private static final class View
    {
        private DeclarativeUiDocument document;
        private final UiNode root;
        private final Map<String, UiNode> nodes;
        private final Map<String, String> types;

        private View(DeclarativeUiDocument document, UiNode root, Map<String, UiNode> nodes,
                Map<String, String> types)
        {
            this.document = document;
            this.root = root;
            this.nodes = nodes;
            this.types = types;
        }

        /**
         * Patching takes these steps in order: reconcile ids to nodes, detach the old tree,
         * dispose the nodes that are not reused, swap the maps, rewire the children from the new
         * document, then reapply every node's properties.
         */
        private boolean patch(DeclarativeUiDocument next)
        {
            Map<String, JsonObject> values = new LinkedHashMap<>();
            Map<String, String> nextTypes = new LinkedHashMap<>();
            // The next document's types are lowercased in the same way as at build time, so the
            // two type maps compare equal for unchanged nodes.
            collect(next.root().getAsJsonObject("root"), values, nextTypes);
            // The root must keep both its id and its type. Otherwise nodes.get(rootId) is not the
            // current root, and patch returns false before any state changes.
            String rootId = next.root().getAsJsonObject("root").get("id").getAsString();
            // A different root node or root type cannot be patched; the caller
            // rebuilds the view instead.
            if (nodes.get(rootId) != root
                    || !Objects.equals(types.get(rootId), nextTypes.get(rootId)))
                return false;

            // A copy is taken because the nodes map is cleared further down, while the old nodes
            // are still needed for detaching and disposal.
            Map<String, UiNode> oldNodes = new LinkedHashMap<>(nodes);
            Map<String, UiNode> reconciled = new LinkedHashMap<>();
            // A node is reused only when the same id existed with the same type. Example: "hp"
            // changing from "progress" to "progress_bar" gets a new node built by shallow.
            for (var entry : values.entrySet())
            {
                UiNode old = oldNodes.get(entry.getKey());
                String type = nextTypes.get(entry.getKey());
                reconciled.put(entry.getKey(), old != null
                        && Objects.equals(types.get(entry.getKey()), type)
                                ? old : shallow(entry.getValue()));
            }
            // Identity-based sets compare nodes by reference, whatever equals a node class may
            // define.
            Set<UiNode> oldSet = Collections.newSetFromMap(new IdentityHashMap<>());
            oldSet.addAll(oldNodes.values());
            // Detach the old tree; nodes with the same id and type are reused,
            // every node that is not reused is disposed once.
            oldNodes.values().forEach(oldNode -> oldNode.detachChildrenForReconcile(oldSet));
            // An old node is disposed only when it is missing from the reconciled map by
            // reference, so each reused node survives even if its id moved in the tree.
            Set<UiNode> retained = Collections.newSetFromMap(new IdentityHashMap<>());
            retained.addAll(reconciled.values());
            oldNodes.values().stream().filter(oldNode -> !retained.contains(oldNode))
                    .forEach(UiNode::dispose);
            // The maps are swapped before rewire, because rewire looks up parents and children by
            // id in the new nodes map.
            nodes.clear();
            nodes.putAll(reconciled);
            types.clear();
            types.putAll(nextTypes);
            rewire(next.root().getAsJsonObject("root"));

            // Every node, reused or new, has all of its properties reapplied from the next
            // document.
            for (var entry : values.entrySet())
            {
                UiNode node = nodes.get(entry.getKey());
                JsonObject value = entry.getValue();
                // "enabled" is read from JSON alone here. The button branch below runs afterwards
                // and sets enabled again, taking "disabledReason" into account.
                node.visible(bool(value, "visible", true))
                        .enabled(bool(value, "enabled", true))
                        .collapsed(bool(value, "collapsed", false));
                // This check stands apart from the else-if chain that follows, so a gacha browser
                // is updated and the chain is still tested.
                if (node instanceof UiGachaBrowser browser) browser.model(value);
                if (node instanceof UiPortal portal) portal.model(value);
                else if (node instanceof UiTutorial tutorial) tutorial.model(value);
                else if (node instanceof UiTutorialTracker tracker) tracker.model(value);
                else if (node instanceof UiResourceCompass compass) compass.model(value);
                else if (node instanceof UiComboHud combo) combo.model(value);
                else if (node instanceof UiGachaStage stage)
                {
                    // Both the presentation and the return action are replaced on every patch.
                    stage.presentation(value.getAsJsonObject("presentation"));
                    stage.returnAction(DeclarativeUiFactory.string(value, "action", ""));
                }
                else if (node instanceof UiPanel panel)
                {
                    // Updating the panel in place keeps its descendant subtree.
                    UiTheme theme = UiTheme.dark();
                    panel.fill(DeclarativeUiFactory.integer(value, "fill", theme.panel()))
                            .border(DeclarativeUiFactory.integer(value, "border", theme.border()))
                            .accentLine(DeclarativeUiFactory.bool(value, "accentLine", false));
                }
                else if (node instanceof UiText text)
                    text.value(DeclarativeUiFactory.component(value, ""))
                            .color(DeclarativeUiFactory.integer(value, "color", 0xFFE8EEFF))
                            .centered(DeclarativeUiFactory.bool(value, "centered", false))
                            .wrap(DeclarativeUiFactory.bool(value, "wrap", false))
                            .maxLines(DeclarativeUiFactory.integer(value, "maxLines", 32));
                else if (node instanceof UiHudNotice notice)
                    notice.value(DeclarativeUiFactory.component(value, ""),
                            Component.m_237113_(DeclarativeUiFactory.string(value,
                                    "subtitle", DeclarativeUiFactory.string(value,
                                            "message", ""))),
                            DeclarativeUiFactory.string(value, "severity", "info"));
                else if (node instanceof UiConfirmDialog dialog)
                {
                    ResourceLocation action = ResourceLocation
                            .m_135820_(DeclarativeUiFactory.string(value, "action", ""));
                    // The confirm callback is rebuilt on each patch, so a changed or removed
                    // action takes effect.
                    dialog.message(DeclarativeUiFactory.component(value, "Confirm?"))
                            .confirm(action == null ? null : () -> ClientUiSessions
                                    .action(action, new byte[0]));
                    dialog.open(DeclarativeUiFactory.bool(value, "open", true));
                }
                else if (node instanceof UiProgressBar progress)
                    progress.value(DeclarativeUiFactory.decimal(value, "value", 0F));
                else if (node instanceof UiAdvancedProgressBar advanced)
                {
                    // Same derivation of the ratio as at build time, but "damageTrail" defaults to
                    // false here for both bar types.
                    String current = DeclarativeUiFactory.string(value, "current",
                            Float.toString(DeclarativeUiFactory.decimal(value, "value", 0F)));
                    String maximum = DeclarativeUiFactory.string(value, "maximum", "1");
                    advanced.value(DeclarativeUiFactory.ratio(current, maximum))
                            .sample(current, maximum, DeclarativeUiFactory.string(value, "title", ""))
                            .ghost(DeclarativeUiFactory.bool(value, "damageTrail", false))
                            .vertical(DeclarativeUiFactory.bool(value, "vertical", false))
                            .indeterminate(DeclarativeUiFactory.bool(value, "indeterminate", false));
                    if (value.has("deadlineMillis"))
                        advanced.deadline(value.get("deadlineMillis").getAsLong(),
                                Math.max(1L, value.has("durationMillis")
                                        ? value.get("durationMillis").getAsLong() : 1L),
                                DeclarativeUiFactory.bool(value, "countdown", true));
                }
                else if (node instanceof UiHudText hudText)
                    hudText.value(DeclarativeUiFactory.component(value, ""))
                            .color(DeclarativeUiFactory.integer(value, "color", -1))
                            .maxLines(DeclarativeUiFactory.integer(value, "maxLines", 3));
                else if (node instanceof UiDebouncedFilter filter)
                    filter.action(ResourceLocation.m_135820_(
                            DeclarativeUiFactory.string(value, "action", "")))
                            .hint(Component.m_237113_(DeclarativeUiFactory
                                    .string(value, "placeholder", "")));
                else if (node instanceof UiItemIcon icon)
                {
                    icon.stack(DeclarativeUiFactory.stack(value));
                    // An absent "displayCount" resets the count to -1 rather than keeping the
                    // previous value.
                    icon.displayCount(value.has("displayCount")
                            ? value.get("displayCount").getAsInt() : -1);
                }
                else if (node instanceof UiItemCard card)
                {
                    ItemStack nextStack = DeclarativeUiFactory.stack(value);
                    // The title falls back to the new stack's name text, and an absent
                    // "displayCount" becomes -1.
                    card.stack(nextStack)
                            .title(Component.m_237113_(DeclarativeUiFactory.string(value,
                                    "text", nextStack.m_41786_().getString())))
                            .detail(Component.m_237113_(DeclarativeUiFactory.string(
                                    value, "detail", "")))
                            .displayCount(value.has("displayCount")
                                    ? value.get("displayCount").getAsInt() : -1);
                    ResourceLocation action = ResourceLocation.m_135820_(
                            DeclarativeUiFactory.string(value, "action", ""));
                    card.action(action == null ? null : () -> ClientUiSessions.action(action,
                            DeclarativeUiFactory.payload(value)));
                }
                else if (node instanceof UiButton button && !(node instanceof UiItemCard))
                {
                    // The guard keeps item cards, which the previous branch already handled, out
                    // of this branch.
                    button.label(DeclarativeUiFactory.component(value, value.get("id").getAsString()));
                    boolean enabled = DeclarativeUiFactory.bool(value, "enabled", true)
                            && !value.has("disabledReason");
                    button.enabled(enabled);
                    // Clear the tooltip when neither a tooltip nor a disabled
                    // reason is given any more.
                    button.tooltip(value.has("tooltip") || value.has("disabledReason")
                            ? Component.m_237113_(DeclarativeUiFactory.string(value, "disabledReason",
                                    DeclarativeUiFactory.string(value, "tooltip", "")))
                            : Component.m_237119_());
                    // Unlike the builder, this treats a missing "action" as an empty string, which
                    // the null check then handles.
                    ResourceLocation action = ResourceLocation.m_135820_(DeclarativeUiFactory.string(value, "action", ""));
                    button.action(action == null ? null : () -> ClientUiSessions
                            .action(action, DeclarativeUiFactory.payload(value)));
                }
                else if (node instanceof UiImage image)
                {
                    // A missing "resource" is read as an empty string rather than throwing as it
                    // does at build time.
                    image.source(ResourceLocation.m_135820_(DeclarativeUiFactory
                                    .string(value, "resource", "")),
                            DeclarativeUiFactory.integer(value, "textureWidth", 256),
                            DeclarativeUiFactory.integer(value, "textureHeight", 256));
                }
                else if (node instanceof UiSprite sprite)
                {
                    sprite.source(ResourceLocation.m_135820_(
                                    DeclarativeUiFactory.string(value, "resource", "")),
                            DeclarativeUiFactory.integer(value, "textureWidth", 256),
                            DeclarativeUiFactory.integer(value, "textureHeight", 256),
                            DeclarativeUiFactory.integer(value, "columns", 1),
                            DeclarativeUiFactory.integer(value, "rows", 1),
                            DeclarativeUiFactory.integer(value, "frames", 1),
                            DeclarativeUiFactory.integer(value, "frameMillis", 100),
                            DeclarativeUiFactory.bool(value, "pingPong", false));
                }
            }
            // The stored document now matches the nodes and types maps.
            document = next;
            return true;
        }

        /**
         * The deep copy keeps the removal of "children" from altering the next document. The node
         * is built without children, which rewire attaches afterwards from the maps.
         */
        private static UiNode shallow(JsonObject source)
        {
            JsonObject value = source.deepCopy();
            value.remove("children");
            return DeclarativeUiFactory.node(value, new LinkedHashMap<>(), new LinkedHashMap<>());
        }

        /**
         * Walks the new document in pre-order and adds each child node to its parent. It relies on
         * patch having detached every old child list, so the lists are rebuilt in document order.
         */
        private void rewire(JsonObject value)
        {
            UiNode parent = nodes.get(value.get("id").getAsString());
            if (value.has("children")) for (JsonElement childValue : value.getAsJsonArray("children"))
            {
                JsonObject child = childValue.getAsJsonObject();
                parent.add(nodes.get(child.get("id").getAsString()));
                rewire(child);
            }
        }

        private static String structure(DeclarativeUiDocument document)
        {
            StringBuilder result = new StringBuilder();
            structure(document.root().getAsJsonObject("root"), "", result);
            return result.toString();
        }

        private static void structure(JsonObject value, String parent, StringBuilder out)
        {
            String id = value.get("id").getAsString();
            out.append(parent).append('/').append(id).append(':')
                    .append(value.get("type").getAsString()).append(';');
            if (value.has("children")) for (JsonElement child : value.getAsJsonArray("children"))
                structure(child.getAsJsonObject(), id, out);
        }

        /**
         * When ids repeat, the last occurrence wins in both maps, as it does at build time.
         */
        private static void collect(JsonObject value, Map<String, JsonObject> values,
                Map<String, String> types)
        {
            String id = value.get("id").getAsString();
            values.put(id, value);
            types.put(id, value.get("type").getAsString().toLowerCase(Locale.ROOT));
            if (value.has("children")) for (JsonElement child : value.getAsJsonArray("children"))
                collect(child.getAsJsonObject(), values, types);
        }
    }

    /**
     * A session screen whose root comes from the view and follows each session update.
     */
    private static final class Screen extends UiSessionScreen
    {
        private View view;

        private Screen(UUID id, byte[] payload, DeclarativeUiDocument document)
        {
            super(id, payload, Component.m_237113_("Champions UI"));
            // The view is built in the constructor so that createRoot can return its root.
            view = DeclarativeUiFactory.view(document);
        }

        @Override
        protected UiNode createRoot()
        {
            return view.root;
        }

        /**
         * Returning true keeps the existing root across reinitialisation instead of calling
         * createRoot again.
         */
        @Override
        protected boolean retainRootOnReinitialize()
        {
            return true;
        }

        @Override
        protected void onSessionUpdate()
        {
            try
            {
                // The new document is read from the session's current payload.
                String json = new String(sessionPayload(), StandardCharsets.UTF_8);
                DeclarativeUiDocument next = DeclarativeUiDocument.parseTransport(json);
                // A successful patch keeps the same root object, so only invalidation is needed.
                // Otherwise a new view is built and installed as the root.
                if (view.patch(next)) root().invalidate();
                else
                {
                    view = DeclarativeUiFactory.view(next);
                    replaceRoot(view.root);
                }
            }
            catch (RuntimeException ignored)
            {
                // An update that cannot be applied keeps the current view.
            }
        }
    }
}
