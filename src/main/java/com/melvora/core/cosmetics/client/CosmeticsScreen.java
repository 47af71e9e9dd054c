/*
 * Runs a full-screen cosmetics editor that reads the catalog, the applied loadout, presets and the
 * wallet from a CosmeticClientController, and changes only the controller's draft until the player
 * applies it. Each state change calls rebuild(), which recreates every widget from the current
 * fields and builds exactly one of four layouts: the purchase prompt, the collection picker, the
 * preset manager or the main three-column view. m_88315_ draws the panels, the draft portrait and
 * any open modal behind those widgets, and the mouse and key overrides route clicks, scrolling and
 * dragging by which mode is open. m_86600_ polls the controller for new snapshots and purchase
 * results, and finishes a close once the animation clock reports it is done. Static hooks let
 * other code replace the portrait renderer, the thumbnail renderer and the badge provider.
 */
package com.melvora.core.cosmetics.client;

import com.melvora.core.api.ChampionsGlyphApi;
import com.melvora.core.client.ChampionsClientUiApi;
import com.melvora.core.client.pause.PauseMenuPaint;
import com.melvora.core.client.preview.GuiPreview;
import com.melvora.core.cosmetics.CosmeticsText;
import com.melvora.core.cosmetics.api.CosmeticCollections;
import com.melvora.core.cosmetics.api.CosmeticPurchase;
import com.melvora.core.cosmetics.api.Cosmetics;
import com.melvora.core.cosmetics.api.CosmeticsAdmin;
import com.melvora.core.cosmetics.client.animation.CosmeticsAnimationClock;
import com.melvora.core.cosmetics.client.animation.CosmeticsPortraitPose;
import com.melvora.core.cosmetics.client.render.CosmeticCompanionFollow;
import com.melvora.core.cosmetics.client.render.CosmeticNativePreviewScope;
import com.melvora.core.cosmetics.network.CosmeticsNetwork;
import com.melvora.core.cosmetics.network.CosmeticsShopNetwork;

import java.text.Normalizer;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;

/** Full-screen cosmetic workshop with a 3D portrait and draft-based editing. */
public final class CosmeticsScreen extends Screen {

    /**
     * Hook called by both portrait() and drawPortrait() through portraitRenderer; yaw and zoom
     * come from the screen's drag and scroll state, and the default is defaultPortrait.
     */
    @FunctionalInterface
    public interface PortraitRenderer {
        /** Renders the player portrait inside the given viewport. */
        void render(GuiGraphics graphics, LocalPlayer player, int x, int y, int width, int height,
                float yaw, float zoom, float partialTick);
    }

    /**
     * Hook called through thumbnailRenderer; drawThumbnail gives it unshifted card coordinates,
     * while the surrounding GuiPreview bounds carry any slide offset of the card.
     */
    @FunctionalInterface
    public interface ThumbnailRenderer {
        /** Renders an item's thumbnail art inside its card area. */
        void render(GuiGraphics graphics, Cosmetics.Item item, int x, int y, int width, int height,
                float partialTick);
    }

    /** A small label shown on an item card. */
    public record Badge(String label, int color) {}

    /**
     * Set through badgeProvider(); every call goes through badges(), which turns a null result or
     * a RuntimeException into an empty list, and cards draw at most the first two badges.
     */
    @FunctionalInterface
    public interface BadgeProvider {
        /** Returns the badges to show for one item. */
        List<Badge> badges(Cosmetics.Item item);
    }

    /** The catalog-only default: badges an item declares for its own active window. */
    public static List<Badge> catalogBadges(Cosmetics.Item item) {
        // A null item yields no badges instead of a NullPointerException, because badges() passes
        // provider input straight through.
        if (item == null) {
            return List.of();
        }
        // The badge label is the item's own "eventTag" asset; an absent or blank tag means the
        // item has no badge.
        String label = item.assets().get("eventTag");
        if (label == null || label.isBlank()) {
            return List.of();
        }
        // The deadline stays 0 when "eventTagUntil" is missing or does not parse (for example
        // "soon"), and 0 is treated below as no expiry, so such a badge stays up.
        long until = 0L;
        try {
            until = Long.parseLong(item.assets().getOrDefault("eventTagUntil", "0"));
        } catch (NumberFormatException ignored) {
        }
        // Only a positive deadline that the wall clock in milliseconds has passed hides the badge;
        // 0 or a future value keeps it.
        if (until > 0L && System.currentTimeMillis() > until) {
            return List.of();
        }
        int color = 0xFFFF8A2B; // Default; the catalog may override it with a #RRGGBB colour.
        try {
            String hex = item.assets().getOrDefault("eventTagColor", "");
            // Only an exact "#" plus six hex digits is accepted: "#3A7BFF" becomes 0xFF3A7BFF by
            // OR-ing in an opaque alpha byte, while "#FFF" or "3A7BFF" keep the default orange.
            if (hex.matches("#[0-9a-fA-F]{6}")) {
                color = 0xFF000000 | Integer.parseInt(hex.substring(1), 16);
            }
        } catch (RuntimeException ignored) {
        }
        return List.of(new Badge(label, color));
    }

    /**
     * Volatile, so a provider swapped in from another thread is seen by the next card render; the
     * default shows only catalog-declared event tags.
     */
    private static volatile BadgeProvider badgeProvider = CosmeticsScreen::catalogBadges;

    /**
     * requireNonNull rejects null here, so badges() never calls through a missing provider.
     */
    public static void badgeProvider(BadgeProvider provider) {
        badgeProvider = Objects.requireNonNull(provider);
    }

    /**
     * Shields every card from a faulty provider: a null list or a thrown RuntimeException both
     * become an empty list, so badges disappear rather than breaking the frame.
     */
    private static List<Badge> badges(Cosmetics.Item item) {
        try {
            List<Badge> result = badgeProvider.badges(item);
            return result == null ? List.of() : result;
        } catch (RuntimeException ignored) {
            return List.of();
        }
    }

    /** Package-private access to the registered badge provider and thumbnail renderer. */
    static List<Badge> selosRegistrados(Cosmetics.Item item) {
        // Goes through the same guarded badges() path, so callers outside the class also get an
        // empty list when the provider fails.
        return badges(item);
    }

    static void miniaturaRegistrada(GuiGraphics graphics, Cosmetics.Item item, int x, int y,
            int width, int height, float partialTick) {
        // Unlike drawThumbnail, this calls the renderer directly with no GuiPreview bounds around
        // it, so the caller owns any clipping.
        thumbnailRenderer.render(graphics, item, x, y, width, height, partialTick);
    }

    private void drawBadges(GuiGraphics graphics, PauseMenuPaint paint, Cosmetics.Item item,
            int x, int y, int maxWidth) {
        // Badges stack downward from (x, y), one row per badge, 11px apart (a 10px plate plus a
        // 1px gap), and only the first two are drawn.
        List<Badge> badges = badges(item);
        int rowY = y;
        for (int i = 0; i < Math.min(2, badges.size()); i++) {
            Badge badge = badges.get(i);
            String label = badge.label().toUpperCase(Locale.ROOT);
            // Drawn at 75% scale and clipped to the card width, with a 1px underline in the
            // badge's own colour.
            int w = Math.min(maxWidth - 4, Math.round(paint.width(label) * 0.75F) + 8);
            // Example: a label 40px wide gives w = min(maxWidth - 4, round(40 * 0.75) + 8) = 38
            // when the card is wide enough, so a narrow card clips the plate instead of
            // overflowing.
            paint.plate(x, rowY, w, 10, 2, PauseMenuPaint.alpha(0x120A18, 0.90F));
            paint.fill(x, rowY + 9, x + w, rowY + 10, badge.color());
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(x + 4, rowY + 2, 0.0F);
            graphics.m_280168_().m_85841_(0.75F, 0.75F, 1.0F);
            // The fit width is divided by 0.75 because the text is drawn at 75% scale: for w = 38
            // the label may use round(30 / 0.75) = 40 unscaled pixels, which shrink to 30 pixels
            // inside the 4px padding on each side.
            paint.text(paint.fit(label, Math.round((w - 8) / 0.75F)), 0, 0, badge.color(), false);
            graphics.m_280168_().m_85849_();
            rowY += 11;
        }
    }

    /**
     * Static, so favourites are shared by every instance of this screen and live in memory only as
     * long as this class; the star button toggles entries and the "favorites" filter reads them.
     */
    private static final Set<String> FAVORITES = new HashSet<>();
    /**
     * Sort key for categories(): listed ids take their index here, any other id sorts after them
     * with key 100, and ties are broken by the localized label.
     */
    private static final List<String> CATEGORY_ORDER = List.of("champions:wings", "champions:head",
            "champions:aura", "champions:accessory", "champions:trail", "champions:companion",
            "champions:workshop");
    /**
     * Both renderers start as the built-in defaults and are replaced only through
     * previewRenderer() and thumbnailRenderer(), which reject null.
     */
    private static PortraitRenderer portraitRenderer = CosmeticsScreen::defaultPortrait;
    private static ThumbnailRenderer thumbnailRenderer = CosmeticsScreen::defaultThumbnail;

    public static void previewRenderer(PortraitRenderer renderer) {
        portraitRenderer = Objects.requireNonNull(renderer);
    }

    /** Renders the player portrait through the registered portrait renderer. */
    public static void portrait(GuiGraphics graphics, LocalPlayer player, int x, int y, int width,
            int height, float yaw, float zoom, float partialTick) {
        // Runs the same renderer call as drawPortrait, but opens none of the draft, pose or
        // wing-mode preview scopes that drawPortrait enters around it.
        GuiPreview.withPlayer(player, () -> CosmeticsClientApi.runPortrait(() -> {
            portraitRenderer.render(graphics, player, x, y, width, height, yaw, zoom, partialTick);
            graphics.m_280262_();
        }));
    }

    public static void thumbnailRenderer(ThumbnailRenderer renderer) {
        thumbnailRenderer = Objects.requireNonNull(renderer);
    }

    private final Screen previous;
    /**
     * Source of every catalog, draft and server flag the screen shows; the screen changes the
     * draft only through select, cancel, usePreset and tryCollection.
     */
    private final CosmeticClientController controller;
    /**
     * Created once in m_7856_ and replaced by the replay button; it supplies the portrait pose,
     * reacts to equips, and gates the end of closing in m_86600_.
     */
    private CosmeticsAnimationClock clock;
    private EditBox search;
    private EditBox presetName;
    private HudButton applyButton;
    /**
     * Current category id; rebuild() replaces it with the first sorted category when the catalog
     * no longer contains it.
     */
    private String category = "champions:wings";
    /**
     * Item shown in the details panel; it can differ from what the draft equips, since choosing a
     * locked item still selects it.
     */
    private String selected = "";
    /**
     * One of "all", "favorites" or "equipped"; filtered() compares it against these exact strings.
     */
    private String filter = "all";
    private String query = "";
    /**
     * Last seen "catalogRevision/stateRevision" pair; m_86600_ rebuilds when it changes even if
     * the snapshot object is the same.
     */
    private String lastCatalog = "";
    /**
     * Holds a text key rather than display text; m_88315_ resolves it through msg() while it is
     * shown.
     */
    private String toast = "";
    /**
     * Layout metrics written by layout() and read by rebuild(), m_88315_ and the mouse hit tests,
     * so those must run after layout().
     */
    private int left;
    private int right;
    private int rightX;
    private int top;
    private int footer;
    private int gridTop;
    private int gridBottom;
    private int cardW;
    private int cardH;
    /**
     * Scroll positions counted in rows or entries; handlers may push them out of range, and the
     * next rebuild clamps them back.
     */
    private int rowOffset;
    private int presetOffset;
    private int categoryOffset;
    private int collectionOffset;
    /**
     * Portrait yaw in degrees, changed by 30 per arrow button and 0.7 per unit of horizontal drag;
     * zoom stays between 0.55 and 1.55.
     */
    private float yaw = 20.0F;
    private float zoom = 1.0F;
    private CosmeticNativePreviewScope.WingMode wingMode = CosmeticNativePreviewScope.WingMode.REST;
    /**
     * Mode flags: rebuild() and m_7379_ check purchase first, then collectionModal, then modal, so
     * only the first open one is built or dismissed.
     */
    private boolean closing;
    private boolean dragging;
    private boolean modal;
    private boolean collectionModal;
    private boolean previousReduced;
    /**
     * Timestamps in the units of Util.m_137550_(), which now() divides by 1000 to get seconds;
     * openedAt and closingAt drive chromeReveal, categoryAt the card fade, toastAt the toast
     * lifetime.
     */
    private long openedAt;
    private long categoryAt;
    private long toastAt;
    private long closingAt;
    /**
     * Non-null while the purchase prompt is open; purchaseSent records whether the confirm request
     * has already gone out.
     */
    private PurchasePrompt purchase;
    private boolean purchaseSent;
    /**
     * Last purchase result and snapshot seen by m_86600_, compared by identity to spot new objects
     * from the controller.
     */
    private CosmeticPurchase.Result seenPurchase;
    private Cosmetics.Snapshot seenSnapshot;

    /**
     * Freezes the price, catalog revision and request id at the moment the prompt opens, so
     * confirming sends exactly what the player was shown even if the snapshot changes meanwhile.
     */
    private record PurchasePrompt(String itemId, String name, long price, long catalogRevision,
            UUID requestId) {
    }

    public CosmeticsScreen(Screen previous, CosmeticClientController controller) {
        super(Component.m_237115_("championscore.cosmetics.screen.title"));
        this.previous = previous;
        this.controller = Objects.requireNonNull(controller);
        // Both clocks start at construction, so the chrome reveal and the first card fade begin
        // together.
        this.openedAt = this.categoryAt = Util.m_137550_();
    }

    private static double now() {
        // Seconds as a double, the time base that CosmeticsAnimationClock and the native preview
        // take.
        return Util.m_137550_() / 1_000.0;
    }

    private static String tr(String key, Object... args) {
        // Every key used by this screen lives under the "championscore.cosmetics.screen." prefix.
        return I18n.m_118938_("championscore.cosmetics.screen." + key, args);
    }

    private static String msg(String key) {
        // Controller messages and toasts hold CosmeticsText keys and are resolved only when drawn.
        return CosmeticsText.text(key);
    }

    static String label(Cosmetics.Category value) {
        // Drops the namespace up to the first ':': "champions:wings" looks up
        // "championscore.cosmetics.category.wings" and falls back to the catalog label; an id
        // without ':' keeps its whole text because indexOf returns -1.
        String path = value.id().substring(value.id().indexOf(':') + 1);
        return Component.m_264568_("championscore.cosmetics.category." + path, value.label()).getString();
    }

    /** Looks a key up in the currently loaded language, or returns null when it is absent. */
    private static String lang(String key) {
        // Returning null on a missing key lets CosmeticsNomes.resolver fall back to the catalog's
        // own text.
        Language language = Language.m_128107_();
        return language != null && language.m_6722_(key) ? language.m_6834_(key) : null;
    }

    static String nome(Cosmetics.Item item) {
        // A null item yields an empty name; otherwise the translation key built from the item id
        // wins over item.name().
        return item == null ? "" : CosmeticsNomes.resolver(CosmeticsNomes.chaveItem(item.id(), "name"),
                item.name(), CosmeticsScreen::lang);
    }

    static String descricao(Cosmetics.Item item) {
        return item == null ? "" : CosmeticsNomes.resolver(CosmeticsNomes.chaveItem(item.id(), "description"),
                item.description(), CosmeticsScreen::lang);
    }

    static String nome(CosmeticCollections.Collection collection) {
        return collection == null ? "" : CosmeticsNomes.resolver(CosmeticsNomes.chaveConjunto(collection.id()),
                collection.name(), CosmeticsScreen::lang);
    }

    static Locale locale() {
        String language = Minecraft.m_91087_().m_91102_().m_264236_();
        // Minecraft-style codes use '_', so "pt_br" becomes the tag "pt-br" before
        // Locale.forLanguageTag; a null code falls back to Locale.ROOT.
        return language == null ? Locale.ROOT : Locale.forLanguageTag(language.replace('_', '-'));
    }

    static String number(long value) {
        // Grouping follows that locale, so 1234567 prints as "1,234,567" under English and
        // "1.234.567" under Brazilian Portuguese.
        return String.format(locale(), "%,d", value);
    }

    private List<Cosmetics.Category> categories() {
        // Without a snapshot there are no categories, which also makes rebuild() fall back to the
        // empty category id.
        if (controller.snapshot() == null) {
            return List.of();
        }
        return controller.snapshot().catalog().categories().values().stream()
                .sorted(Comparator.comparingInt((Cosmetics.Category value) -> {
                    int index = CATEGORY_ORDER.indexOf(value.id());
                    return index < 0 ? 100 : index;
                }).thenComparing(CosmeticsScreen::label)).toList();
    }

    private Cosmetics.Category currentCategory() {
        return controller.snapshot() == null ? null
                : controller.snapshot().catalog().categories().get(category);
    }

    private Cosmetics.Item currentItem() {
        return controller.snapshot() == null ? null
                : controller.snapshot().catalog().items().get(selected);
    }

    private Cosmetics.Selection selection() {
        // Reads the draft, not the applied loadout; null means the draft equips nothing in the
        // current category.
        return controller.draft().equipment().get(category);
    }

    private boolean equipped(String itemId) {
        return selection() != null && selection().itemId().equals(itemId);
    }

    private boolean unlocked(Cosmetics.Item item) {
        // Disabled items are never unlocked, whatever the resolved entries say; otherwise the item
        // counts as unlocked only if a resolved entry with the same id says so.
        if (controller.snapshot() == null || !item.enabled()) {
            return false;
        }
        return controller.snapshot().resolvedItems().stream()
                .anyMatch(candidate -> candidate.item().id().equals(item.id()) && candidate.unlocked());
    }

    private String reason(Cosmetics.Item item) {
        if (controller.snapshot() == null) {
            return CosmeticsText.key("screen.catalog_unavailable");
        }
        // Uses the first resolved entry with the same id; an item with no resolved entry gets the
        // generic unavailable key.
        return controller.snapshot().resolvedItems().stream()
                .filter(candidate -> candidate.item().id().equals(item.id()))
                .map(candidate -> CosmeticClientController.describeReason(candidate.reason()))
                .findFirst().orElse(CosmeticsText.key("screen.item_unavailable"));
    }

    private Cosmetics.ResolvedItem access(Cosmetics.Item item) {
        // Linear search of resolvedItems, giving null when there is no snapshot, no item or no
        // matching entry; callers that read policy() check offer() first.
        return controller.snapshot() == null || item == null ? null : controller.snapshot().resolvedItems()
                .stream().filter(candidate -> candidate.item().id().equals(item.id())).findFirst().orElse(null);
    }

    private boolean offer(Cosmetics.Item item) {
        Cosmetics.ResolvedItem resolved = access(item);
        // True only for a locked item sold in the shop whose reason is exactly
        // "purchase_required"; items locked for any other reason get no buy button or price
        // caption.
        return resolved != null && !resolved.unlocked()
                && resolved.policy().access() == CosmeticsAdmin.AccessMode.SHOP
                && resolved.reason().equals("purchase_required");
    }

    private boolean unownedDraft() {
        // True when any draft selection points at an item missing from the catalog or not
        // unlocked; this blocks apply and preset saving and switches the preview caption to
        // "trying".
        return controller.snapshot() != null && controller.draft().equipment().values().stream()
                .anyMatch(selection -> {
                    Cosmetics.Item item = controller.snapshot().catalog().items().get(selection.itemId());
                    return item == null || !unlocked(item);
                });
    }

    private CosmeticApplyPresentation.State applyState() {
        // The state key drives the apply button's label and tooltip and the footer hint, so they
        // always agree.
        return CosmeticApplyPresentation.state(controller.snapshot() != null, controller.pending(),
                controller.conflict(), controller.dirty(), unownedDraft());
    }

    private Cosmetics.Selection appliedSelection(String categoryId) {
        return controller.snapshot() == null ? null : controller.snapshot().state().loadout()
                .equipment().get(categoryId);
    }

    private int draftChanges() {
        // Counts how far the draft differs from the server's applied loadout; with no snapshot it
        // reports 0.
        return controller.snapshot() == null ? 0 : CosmeticApplyPresentation.changes(controller.draft(),
                controller.snapshot().state().loadout());
    }

    private static String lumens(long amount) {
        return tr("lumens", number(amount));
    }

    private void applyDraft() {
        // Apply is ignored while closing or while any modal is open, which also covers the
        // shortcut in m_7933_.
        if (closing || purchase != null || modal || collectionModal) {
            return;
        }
        // A draft that still uses a locked item only shows a toast and never reaches
        // controller.apply().
        if (unownedDraft()) {
            notify(CosmeticsText.key("screen.acquire_first"));
            return;
        }
        try {
            // A RuntimeException from controller.apply() is caught and ignored here.
            controller.apply();
        } catch (RuntimeException ignored) {
        }
    }

    /** Strips diacritics and lowercases, so that search ignores accents and case. */
    private static String normalized(String value) {
        // NFD splits accented letters into base plus combining mark and \p{M} removes the marks:
        // "Éclair" becomes "eclair", so typing "ecl" matches it.
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT);
    }

    private List<Cosmetics.Item> filtered() {
        if (controller.snapshot() == null) {
            return List.of();
        }
        // The query is normalized once; each item's raw and localized name and description are
        // normalized per item and searched with contains.
        String needle = normalized(query);
        return controller.snapshot().catalog().items().values().stream()
                .filter(item -> item.categoryId().equals(category))
                .filter(item -> !filter.equals("favorites") || FAVORITES.contains(item.id()))
                .filter(item -> !filter.equals("equipped") || equipped(item.id()))
                .filter(item -> needle.isBlank() || normalized(item.name() + " " + item.description()
                        + " " + nome(item) + " " + descricao(item)).contains(needle))
                .map(item -> Map.entry(nome(item), item))
                .sorted(Map.Entry.comparingByKey()).map(Map.Entry::getValue).toList();
    }

    @Override
    protected void m_7856_() {
        // The reduced-motion flag is captured here and re-checked in m_86600_; the clock is
        // created only while null, so later calls keep the running animation.
        previousReduced = ChampionsClientUiApi.reducedMotion();
        if (clock == null) {
            clock = new CosmeticsAnimationClock(now(), previousReduced);
        }
        layout();
        rebuild();
    }

    private void layout() {
        // Worked example for f_96543_ = 900 and f_96544_ = 400: margin 12, left 138, right
        // min(216, max(150, 300)) = 216, rightX 900 - 216 - 12 = 672, footer 366, gridBottom 366 -
        // 86 = 280.
        int margin = f_96543_ < 540 ? 8 : 12;
        left = f_96543_ >= 800 ? 138 : f_96543_ >= 620 ? 110 : 42;
        right = Math.min(216, Math.max(150, f_96543_ / 3));
        rightX = f_96543_ - right - margin;
        // top is at least 35 or 48 but moves down when the wallet header's divider sits lower,
        // keeping the panels below the header.
        top = Math.max(f_96544_ < 300 ? 35 : 48,
                CosmeticWalletPresentation.header(f_96543_).dividerY() + 5);
        footer = f_96544_ - 34;
        gridTop = top + 68;
        gridBottom = footer - (f_96544_ < 310 ? 64 : 86);
        // Continuing the example with top 48: gridTop 116, cardW (216 - 23) / 2 = 96, and cardH
        // min(79, 280 - 116 - 2) = 79, never below 32 even when the grid is shorter.
        cardW = (right - 23) / 2;
        cardH = Math.max(32, Math.min(f_96544_ < 310 ? 67 : 79, gridBottom - gridTop - 2));
    }

    private void rebuild() {
        // Records whether the old search box reports m_93696_(), since that box is discarded below
        // and its replacement is given the same state afterwards.
        String focusTarget = search != null && search.m_93696_() ? "search" : "";
        m_169413_();
        // Cleared first so no stale button is treated as the apply button if rebuild returns
        // early.
        applyButton = null;
        if (controller.snapshot() == null) {
            return;
        }
        // A category that vanished from the catalog falls back to the first sorted category, or to
        // "" when there are none.
        if (!controller.snapshot().catalog().categories().containsKey(category)) {
            category = categories().stream().findFirst().map(Cosmetics.Category::id).orElse("");
        }
        // A selected id that no longer exists in the catalog is replaced by the draft's item for
        // this category.
        if (selection() != null && !controller.snapshot().catalog().items().containsKey(selected)) {
            selected = selection().itemId();
        }
        // With nothing selected, the first visible item of the filtered grid becomes the details
        // target.
        if (selected.isEmpty()) {
            selected = filtered().stream().findFirst().map(Cosmetics.Item::id).orElse("");
        }
        // Only one modal is built at a time, and each returns before the main layout, so none of
        // the main widgets exist while a modal is open.
        if (purchase != null) {
            buildPurchaseModal();
            return;
        }
        if (collectionModal) {
            buildCollectionModal();
            return;
        }
        if (modal) {
            buildPresetModal();
            return;
        }
        int margin = f_96543_ < 540 ? 8 : 12;
        List<Cosmetics.Category> availableCategories = categories();
        // Worked example with top 48 and footer 366: the column has 366 - 33 - 65 = 268px, so 12
        // categories fit at 22px; with 7 categories the step is min(30, max(18, 268 / 7)) = 30.
        int categoryLimit = categoryCapacity();
        int visibleCategories = Math.min(categoryLimit, availableCategories.size());
        // Clamping here keeps categoryOffset in range after scrolling or after the catalog
        // shrinks.
        categoryOffset = Math.max(0, Math.min(categoryOffset,
                Math.max(0, availableCategories.size() - categoryLimit)));
        int step = Math.min(30, Math.max(18, (footer - 33 - (top + 17))
                / Math.max(1, visibleCategories)));
        for (int index = categoryOffset; index < Math.min(availableCategories.size(),
                categoryOffset + categoryLimit); index++) {
            Cosmetics.Category value = availableCategories.get(index);
            int buttonY = top + 17 + (index - categoryOffset) * step;
            // When left is 60 or less the column is too narrow for labels, so buttons show the
            // 1-based position instead.
            add(new HudButton(margin, buttonY, left - 4, step - 4, left > 60 ? label(value)
                    : String.valueOf(index + 1), () -> category(value.id()),
                    () -> category.equals(value.id()), () -> !closing));
        }
        // The list of equipped items under the categories appears only with a wide column, enough
        // height and no category paging, because it starts right below the last category button.
        if (left > 60 && f_96544_ > 370 && availableCategories.size() <= categoryLimit) {
            int contextY = top + 25 + visibleCategories * step;
            for (Cosmetics.Category value : categories()) {
                // Rows stop before footer - 52, and again once the next row would pass footer -
                // 45, keeping them clear of the presets button at footer - 27.
                if (contextY > footer - 52) {
                    break;
                }
                Cosmetics.Selection current = controller.draft().equipment().get(value.id());
                if (current == null) {
                    continue;
                }
                Cosmetics.Item item = controller.snapshot().catalog().items().get(current.itemId());
                if (item == null) {
                    continue;
                }
                String categoryId = value.id();
                // The name button only jumps to that category; its selected supplier is always
                // false, so it never renders highlighted.
                add(new HudButton(margin, contextY, left - 27, 23, nome(item),
                        () -> category(categoryId), () -> false, () -> !closing));
                // Toggles draft visibility for that category; "O" means visible and the dash means
                // hidden, and it is disabled while a request is pending.
                add(new HudButton(margin + left - 25, contextY, 21, 23,
                        current.visible() ? "O" : "\u2014", () -> visibility(categoryId),
                        () -> current.visible(), () -> !closing && !controller.pending()));
                contextY += 26;
                if (contextY > footer - 45) {
                    break;
                }
            }
        }
        add(new HudButton(margin, footer - 27, left - 4, 22,
                left > 60 ? tr("presets") : tr("presets_short"), () -> {
                    modal = true;
                    presetName = null;
                    rebuild();
                }, () -> false, () -> !closing && !controller.pending()));
        CosmeticWalletPresentation.Header header = CosmeticWalletPresentation.header(f_96543_);
        // Header actions sit at fixed offsets from actionsX: collections at 0 (68px), replay at
        // +73 (66px), ESC at +146 (32px).
        add(new HudButton(header.actionsX() + 146, header.actionsY(), 32, 19, "ESC",
                this::m_7379_, () -> false, () -> !closing));
        add(new HudButton(header.actionsX() + 73, header.actionsY(), 66, 19, tr("replay"), () -> {
            // A fresh clock and a new openedAt restart both the portrait intro and the chrome
            // reveal.
            clock = new CosmeticsAnimationClock(now(), ChampionsClientUiApi.reducedMotion());
            openedAt = Util.m_137550_();
        }, () -> false, () -> !closing));
        add(new HudButton(header.actionsX(), header.actionsY(), 68, 19, tr("collections"), () -> {
            collectionModal = true;
            dragging = false;
            rebuild();
        }, () -> false, () -> !closing && !controller.pending()
                && !CosmeticCollections.read(controller.snapshot().catalog()).isEmpty()));

        // The search box is recreated on every rebuild and refilled from query, so query is the
        // source of truth for the search text.
        search = m_142416_(new EditBox(f_96547_, rightX + 10, top + 28, right - 20, 18,
                Component.m_237115_("championscore.cosmetics.screen.search")));
        search.m_94199_(80);
        search.m_94182_(false);
        search.m_94144_(query);
        search.m_257771_(Component.m_237115_("championscore.cosmetics.screen.search"));
        // Each edit stores the text, returns the grid to its first row and rebuilds, which
        // replaces this box; the focus restore below is what lets typing continue.
        search.m_94151_(value -> {
            query = value;
            rowOffset = 0;
            rebuild();
        });
        if (focusTarget.equals("search")) {
            m_7522_(search);
            search.m_93692_(true);
        }

        // The three filter buttons split the panel width in thirds with 2px gaps.
        int third = (right - 20) / 3;
        add(new HudButton(rightX + 8, top + 47, third, 17, tr("filter.all"),
                () -> filter("all"), () -> filter.equals("all"), () -> true));
        add(new HudButton(rightX + 10 + third, top + 47, third, 17, tr("filter.favorites"),
                () -> filter("favorites"), () -> filter.equals("favorites"), () -> true));
        add(new HudButton(rightX + 12 + third * 2, top + 47, third, 17, tr("filter.equipped"),
                () -> filter("equipped"), () -> filter.equals("equipped"), () -> true));

        List<Cosmetics.Item> items = filtered();
        // Worked example: 9 items with room for 2 rows allow offsets up to (9 + 1) / 2 - 2 = 3; at
        // offset 3 the loop draws indices 6 to 8, with the odd last item alone in the left column.
        int visibleRows = Math.max(1, (gridBottom - gridTop) / (cardH + 5));
        rowOffset = Math.max(0, Math.min(rowOffset, Math.max(0,
                (items.size() + 1) / 2 - visibleRows)));
        for (int index = rowOffset * 2; index < Math.min(items.size(),
                (rowOffset + visibleRows) * 2); index++) {
            Cosmetics.Item item = items.get(index);
            int rowIndex = index - rowOffset * 2;
            // Cards alternate between the left and right column by index parity, with 6px between
            // columns and 5px between rows.
            add(new ItemButton(rightX + 8 + (rowIndex % 2) * (cardW + 6),
                    gridTop + (rowIndex / 2) * (cardH + 5), cardW, cardH, item));
        }
        // The "+" button appears only when items overflow and moves one row down; scrolling back
        // up is done with the mouse wheel in m_6050_.
        if (items.size() > visibleRows * 2) {
            add(new HudButton(rightX + right - 20, gridBottom - 10, 12, 10, "+", () -> {
                rowOffset++;
                rebuild();
            }, () -> false, () -> rowOffset < Math.max(0, (items.size() + 1) / 2 - visibleRows)));
        }

        int detailsY = gridBottom + 5;
        // The action row above the footer holds either the buy button for an offered item or tint
        // swatches for an equipped tintable item, never both.
        if (offer(currentItem())) {
            add(new HudButton(rightX + 8, footer - 45, right - 16, 17,
                    tr("buy", lumens(access(currentItem()).policy().priceLumens())),
                    this::openPurchase, () -> true, () -> !controller.pending() && !closing));
        } else if (currentItem() != null && currentItem().tintable() && equipped(selected)) {
            // The first entry is null, meaning no tint; the others are "#RRGGBB" strings that
            // TintButton parses, matched by position to the names array.
            String[] tints = {null, "#EBC568", "#94CFE2", "#658FFF", "#B793EB", "#EF7183",
                    "#8ED7AF", "#F1EFE5"};
            String[] names = {tr("color.original"), tr("color.gold"), tr("color.cyan"),
                    tr("color.blue"), tr("color.violet"), tr("color.crimson"),
                    tr("color.jade"), tr("color.pearl")};
            // Eight swatches share the panel width, each at least 12px wide with a 3px gap.
            int swatchWidth = Math.max(12, (right - 20) / 8);
            for (int i = 0; i < tints.length; i++) {
                add(new TintButton(rightX + 8 + i * swatchWidth, footer - 43,
                        swatchWidth - 3, 12, tints[i], names[i]));
            }
        }
        // The label reflects the draft: "show" only when a selection exists and is hidden,
        // otherwise "hide".
        add(new HudButton(rightX + 8, footer - 25, (right - 22) / 2, 20,
                selection() != null && !selection().visible() ? tr("show") : tr("hide"),
                () -> visibility(category), () -> false,
                () -> selection() != null && !controller.pending()));
        add(new HudButton(rightX + 12 + (right - 22) / 2, footer - 25, (right - 22) / 2, 20,
                tr("remove"), () -> {
                    // A null selection removes the category from the draft; the server sees
                    // nothing until apply.
                    controller.select(category, null);
                    rebuild();
                }, () -> false, () -> selection() != null && !controller.pending()));
        if (currentItem() != null) {
            add(new HudButton(rightX + right - 27, detailsY + 5, 18, 16,
                    FAVORITES.contains(selected) ? "*" : "+", () -> {
                        // remove() returns false when the id was absent, so this toggles the
                        // favourite in one step.
                        if (!FAVORITES.remove(selected)) {
                            FAVORITES.add(selected);
                        }
                        rebuild();
                    }, () -> FAVORITES.contains(selected), () -> true));
        }

        int previewX = margin + left + 8;
        int previewW = rightX - previewX - 10;
        int previewCenter = previewX + previewW / 2;
        // The rotate-arrow and wing-mode row is centered under the preview, with the mode button
        // 28 to 96px wide.
        int rotateWidth = Math.max(28, Math.min(96, previewW - 54));
        int rotateLeft = previewCenter - rotateWidth / 2;
        add(new HudButton(rotateLeft - 26, footer - 27, 23, 20, "<", () -> yaw -= 30.0F,
                () -> false, () -> !closing));
        String mode = switch (wingMode) {
            case REST -> tr("wings.rest");
            case OPEN -> tr("wings.open");
            case HOVER -> tr("wings.hover");
            case FORWARD -> tr("wings.forward");
        };
        add(new HudButton(rotateLeft, footer - 27, rotateWidth, 20, mode, () -> {
            // Advances to the next WingMode by ordinal and wraps to the first after the last.
            wingMode = CosmeticNativePreviewScope.WingMode.values()[
                    (wingMode.ordinal() + 1) % CosmeticNativePreviewScope.WingMode.values().length];
            rebuild();
        }, () -> false, () -> !closing));
        add(new HudButton(rotateLeft + rotateWidth + 3, footer - 27, 23, 20, ">",
                () -> yaw += 30.0F, () -> false, () -> !closing));

        // Kept in applyButton so HudButton's render can spot this instance and refresh its label
        // and tooltip from applyState() every frame.
        applyButton = add(new HudButton(f_96543_ - 119, f_96544_ - 27, 107, 21,
                tr("apply"), this::applyDraft, () -> applyState().canApply(),
                () -> applyState().canApply() && !closing));
        add(new HudButton(f_96543_ - 194, f_96544_ - 27, 70, 21, tr("revert"), () -> {
            // After cancel the details panel follows the restored draft's item for this category.
            controller.cancel();
            selected = selection() == null ? "" : selection().itemId();
            rebuild();
        }, () -> false, () -> controller.dirty() && !controller.pending() && !closing));
    }

    private <T extends AbstractButton> T add(T button) {
        return m_142416_(button);
    }

    private int categoryCapacity() {
        // One category slot per 22px between top + 17 and footer - 33, never below 1; rebuild()
        // uses the same span, so both agree on paging.
        return Math.max(1, (footer - 33 - (top + 17)) / 22);
    }

    private void category(String value) {
        if (closing) {
            return;
        }
        // Switching category clears the search and filter, returns to the first row and shows the
        // draft's item for it.
        category = value;
        query = "";
        filter = "all";
        rowOffset = 0;
        Cosmetics.Selection current = selection();
        selected = current == null ? "" : current.itemId();
        // Restarts the card fade that ItemButton reads from categoryAt.
        categoryAt = Util.m_137550_();
        List<Cosmetics.Category> availableCategories = categories();
        for (int index = 0; index < availableCategories.size(); index++) {
            if (availableCategories.get(index).id().equals(value)) {
                // Scrolls the category list so the new category is in view: with capacity 5 and
                // offset 0, choosing index 7 sets the offset to 7 - 5 + 1 = 3.
                if (index < categoryOffset) {
                    categoryOffset = index;
                } else if (index >= categoryOffset + categoryCapacity()) {
                    categoryOffset = index - categoryCapacity() + 1;
                }
                break;
            }
        }
        rebuild();
    }

    private void filter(String value) {
        filter = value;
        rowOffset = 0;
        rebuild();
    }

    private void visibility(String categoryId) {
        Cosmetics.Selection current = controller.draft().equipment().get(categoryId);
        if (current != null) {
            // Flips only visibility, keeping the item and tint, and only in the draft.
            controller.select(categoryId, new Cosmetics.Selection(current.itemId(),
                    !current.visible(), current.tint()));
            rebuild();
        }
    }

    private void choose(Cosmetics.Item item) {
        // The item becomes the details target even when it cannot be equipped, so its name and
        // reason still show.
        selected = item.id();
        // Locked items that are not for sale only show their reason; purchasable ones go into the
        // draft for preview, which makes unownedDraft() true and blocks apply until bought.
        if (!unlocked(item) && !offer(item)) {
            notify(reason(item));
            rebuild();
            return;
        }
        controller.select(category, new Cosmetics.Selection(item.id(), true, null));
        // The clock reacts to the category without its namespace, so "champions:wings" passes
        // "wings".
        clock.react(category.substring(category.indexOf(':') + 1), now());
        rebuild();
    }

    private void openPurchase() {
        Cosmetics.Item item = currentItem();
        if (!offer(item) || controller.pending()) {
            return;
        }
        // The controller issues the request, and the prompt copies its expected price, catalog
        // revision and request id.
        CosmeticPurchase.Request request = controller.purchaseRequest(item.id());
        purchase = new PurchasePrompt(item.id(), nome(item), request.expectedPriceLumens(),
                request.expectedCatalogRevision(), request.requestId());
        purchaseSent = false;
        // Recording the current result means only a result arriving after this point can close the
        // prompt in m_86600_.
        seenPurchase = controller.purchaseResult();
        dragging = false;
        rebuild();
    }

    private void closePurchase() {
        // The prompt cannot be closed while a request is pending.
        if (purchase == null || controller.pending()) {
            return;
        }
        if (!purchaseSent) {
            // An unsent request is handed back to the controller by item and request id; once
            // sent, closing only hides the prompt.
            controller.discardUnsentPurchase(purchase.itemId(), purchase.requestId());
        }
        purchase = null;
        rebuild();
    }

    private void buildPurchaseModal() {
        // These sizes must match drawPurchaseModal, or the buttons would sit outside the drawn
        // panel.
        int width = Math.min(304, f_96543_ - 24);
        int height = Math.min(182, f_96544_ - 28);
        int x = (f_96543_ - width) / 2;
        int y = (f_96544_ - height) / 2;
        // purchaseSent is read once per build, so the labels and the disabled confirm button
        // change only after the rebuild that follows a successful send.
        boolean sent = purchaseSent;
        add(new HudButton(x + 12, y + height - 32, (width - 30) / 2, 21,
                sent ? tr("back") : tr("cancel"), this::closePurchase,
                () -> false, () -> !controller.pending()));
        add(new HudButton(x + 18 + (width - 30) / 2, y + height - 32, (width - 30) / 2, 21,
                sent ? tr("purchase_sent") : tr("purchase_confirm"), () -> {
                    // The prompt is read into a local before the network call, so the request uses
                    // the record shown when confirm was pressed.
                    PurchasePrompt prompt = purchase;
                    try {
                        if (controller.requestPurchase(prompt.itemId(), () -> CosmeticsShopNetwork.buy(
                                new CosmeticPurchase.Request(prompt.itemId(), prompt.catalogRevision(),
                                        prompt.price(), prompt.requestId())))) {
                            // Only when the controller accepts the request is the prompt marked as
                            // sent; a refusal or a RuntimeException leaves it unsent.
                            purchaseSent = true;
                            rebuild();
                        }
                    } catch (RuntimeException ignored) {
                    }
                }, () -> true, () -> !controller.pending() && !sent));
    }

    private void drawPurchaseModal(PauseMenuPaint paint) {
        paint.fill(0, 0, f_96543_, f_96544_, 0xDC050A0F);
        int width = Math.min(304, f_96543_ - 24);
        int height = Math.min(182, f_96544_ - 28);
        int x = (f_96543_ - width) / 2;
        int y = (f_96544_ - height) / 2;
        paint.panel(x, y, width, height, 0xFF94CFE2, 1.0F);
        paint.text(tr("purchase_title"), x + 12, y + 13, 0xFFEBC568, false);
        paint.text(paint.fit(purchase.name(), width - 24), x + 12, y + 37, 0xFFE4EDF3, false);
        paint.text(lumens(purchase.price()), x + 12, y + 54, 0xFFEBC568, false);
        int lineY = y + 73;
        for (String line : paint.wrap(tr("purchase_info"), width - 24, 3)) {
            paint.text(line, x + 12, lineY, 0xFF8C9DAC, false);
            lineY += 10;
        }
        // While a request is pending the prompt shows a waiting line; otherwise it shows the
        // controller's last message, and nothing when that is blank.
        String status = controller.pending() ? tr("waiting_purchase") : msg(controller.message());
        if (!status.isBlank()) {
            int statusY = y + height - 62;
            for (String line : paint.wrap(status, width - 24, 2)) {
                paint.text(line, x + 12, statusY, 0xFF94CFE2, false);
                statusY += 10;
            }
        }
    }

    private void notify(String value) {
        // The toast stays visible for 3400 milliseconds after toastAt, as checked in m_88315_.
        toast = value;
        toastAt = Util.m_137550_();
    }

    @Override
    public void m_86600_() {
        // Closing finishes only once the clock reports the outro done, then passes previous to
        // f_96541_.m_91152_.
        if (closing && clock.finished(now())) {
            f_96541_.m_91152_(previous);
            return;
        }
        boolean reduced = ChampionsClientUiApi.reducedMotion();
        // A reduced-motion change made while the screen is open is forwarded to the clock with the
        // current time.
        if (reduced != previousReduced) {
            previousReduced = reduced;
            clock.reducedMotion(reduced, now());
        }
        Cosmetics.Snapshot snapshot = controller.snapshot();
        CosmeticPurchase.Result result = controller.purchaseResult();
        // Any new result object triggers a rebuild, but only a successful result whose request id
        // matches the open prompt closes it and shows the purchased toast.
        if (result != seenPurchase) {
            seenPurchase = result;
            if (result != null) {
                if (purchase != null && result.requestId().equals(purchase.requestId())
                        && result.successful()) {
                    purchase = null;
                    notify(CosmeticsText.key("screen.purchased_toast"));
                }
                rebuild();
            }
        }
        // The state key joins both revisions, e.g. "12/34", so a new catalog or state revision
        // rebuilds even if the snapshot object is reused.
        String catalogState = snapshot == null ? "" : snapshot.catalog().revision() + "/"
                + snapshot.state().revision();
        if (snapshot != seenSnapshot || !catalogState.equals(lastCatalog)) {
            seenSnapshot = snapshot;
            lastCatalog = catalogState;
            rebuild();
        }
        // m_94120_ runs only on the box whose layout is showing: search in the main view,
        // presetName in the preset modal.
        if (search != null && !modal && !collectionModal && purchase == null) {
            search.m_94120_();
        }
        if (presetName != null && modal) {
            presetName.m_94120_();
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    public void m_7379_() {
        if (closing) {
            return;
        }
        // A pending server request keeps everything open, modals included, and only shows a wait
        // toast.
        if (controller.pending()) {
            // Stays open while a server request is still pending.
            notify(CosmeticsText.key("screen.wait_server"));
            return;
        }
        // Dismissal peels one layer per call: the purchase prompt, then collections, then presets,
        // and only then the screen itself.
        if (purchase != null) {
            closePurchase();
            return;
        }
        if (collectionModal) {
            collectionModal = false;
            rebuild();
            return;
        }
        if (modal) {
            modal = false;
            rebuild();
            return;
        }
        // Closing only starts the outro here; m_86600_ switches screens once the clock finishes.
        dragging = false;
        closing = true;
        closingAt = Util.m_137550_();
        clock.close(now());
    }

    private float chromeReveal(long delay) {
        // With reduced motion the chrome is either fully shown or, once closing, fully hidden.
        if (previousReduced) {
            return closing ? 0.0F : 1.0F;
        }
        // The intro runs 650 ms after the given delay and the outro 330 ms after closingAt; e.g.
        // 400 ms after opening with delay 150 the intro is smooth(250 / 650), about smooth(0.38).
        float intro = (float) CosmeticsAnimationClock.smooth((Util.m_137550_() - openedAt - delay) / 650.0);
        float outro = closing ? 1.0F - (float) CosmeticsAnimationClock.smooth(
                (Util.m_137550_() - closingAt) / 330.0) : 1.0F;
        return intro * outro;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        PauseMenuPaint paint = new PauseMenuPaint(graphics, f_96541_);
        graphics.m_280024_(0, 0, f_96543_, f_96544_, 0xFF13212C, 0xFF080E14);
        // A dot grid every 12px is drawn only outside the preview column, so the portrait area
        // stays plain.
        for (int y = 17; y < f_96544_; y += 12) {
            for (int x = 12; x < f_96543_; x += 12) {
                if (x < left + 28 || x > rightX - 12) {
                    paint.fill(x, y, x + 1, y + 1, 0x243D6274);
                }
            }
        }

        CosmeticWalletPresentation.Header header = CosmeticWalletPresentation.header(f_96543_);
        paint.fill(12, header.dividerY(), f_96543_ - 12, header.dividerY() + 1, 0xFF28414E);
        paint.fill(12, header.dividerY(), 47, header.dividerY() + 1, 0xFFEBC568);
        paint.text(paint.fit("DMZ CHAMPIONS", header.titleWidth()), 12, 9, 0xFF8C9DAC, false);
        paint.text(paint.fit(tr("header"), header.titleWidth()), 12, 21, 0xFFE4EDF3, false);
        paint.plate(header.x(), 5, header.width(), 27, 3, 0xD5192937);
        graphics.m_280614_(f_96547_, ChampionsGlyphApi.glyph(9108),
                header.x() + 7, 15, 0xFFFFFFFF, false);
        paint.text(paint.fit(tr("wallet_label"), header.width() - 30), header.x() + 23, 9,
                0xFF8C9DAC, false);
        // The wallet line shows the compact balance, or the unavailable text chosen by
        // CosmeticWalletPresentation.compact.
        paint.text(paint.fit(CosmeticWalletPresentation.compact(controller.balanceLumens(),
                tr("wallet_unavailable")), header.width() - 30), header.x() + 23, 21,
                0xFFEBC568, false);
        paint.fill(12, footer + 3, f_96543_ - 12, footer + 4, 0xFF28414E);

        // Without a snapshot only the header, a waiting message and the wallet tooltip are drawn;
        // rebuild() likewise adds no widgets.
        if (controller.snapshot() == null) {
            paint.textCentered(tr("waiting_catalog"), f_96543_ / 2.0F, f_96544_ / 2,
                    0xFFE4EDF3);
            drawWalletTooltip(graphics, mouseX, mouseY);
            return;
        }
        paint.text(paint.fit(tr("your_look"), left - 4), 12, top + 3, 0xFF8C9DAC, false);

        paint.panel(rightX, top, right, footer - top, 0xFF94CFE2, 0.92F);
        Cosmetics.Category selectedCategory = currentCategory();
        paint.text(selectedCategory == null ? tr("collection_fallback")
                : label(selectedCategory).toUpperCase(Locale.ROOT), rightX + 9, top + 9,
                0xFFE4EDF3, false);
        // The counter counts every item in the category, ignoring the search and filter, padded to
        // two digits.
        long count = controller.snapshot().catalog().items().values().stream()
                .filter(item -> item.categoryId().equals(category)).count();
        paint.textRight(String.format("%02d", count), rightX + right - 10, top + 9, 0xFF94CFE2);
        paint.plate(rightX + 6, top + 24, right - 12, 21, 3, 0xFF0A151E);
        paint.fill(rightX + 8, top + 44, rightX + right - 8, top + 45, 0xFF365A6B);

        // Same preview geometry as rebuild(), so the rotate buttons line up under the portrait.
        int previewX = (f_96543_ < 540 ? 8 : 12) + left + 8;
        int previewW = rightX - previewX - 10;
        int previewY = footer - 50;
        int previewH = previewY - top - 20;
        if (previewW > 20 && previewH > 20) {
            paint.fill(previewX + 8, previewY + 2, previewX + previewW - 8, previewY + 3, 0xFF294956);
            for (int step = 0; step < 3; step++) {
                paint.fill(previewX + previewW / 2 - 28 - step * 11,
                        previewY + 7 + step * 5,
                        previewX + previewW / 2 + 28 + step * 11,
                        previewY + 8 + step * 5, 0x293F6677);
            }
            // The aura backdrop follows the draft's visible aura item; a hidden or missing aura
            // leaves the palette empty and skips both the backdrop and its hint.
            Cosmetics.Selection auraSelection = controller.draft().equipment().get("champions:aura");
            Cosmetics.Item auraItem = auraSelection != null && auraSelection.visible()
                    ? controller.snapshot().catalog().items().get(auraSelection.itemId()) : null;
            String palette = CosmeticAuraSwatch.palette(auraItem);
            GuiPreview.draw(graphics, new GuiPreview.Bounds(previewX, top + 15,
                    previewX + previewW, footer - 30), context -> {
                        if (!palette.isEmpty()) {
                            // The draft tint is passed only for tintable auras; otherwise the
                            // backdrop gets null.
                            CosmeticAuraSwatch.backdrop(context, palette,
                                    auraItem.tintable() ? auraSelection.tint() : null, previewX + previewW / 2,
                                    previewY, Math.round(previewW * 0.62F), Math.round(previewH * 0.92F),
                                    now(), ChampionsClientUiApi.reducedMotion());
                        }
                        drawPortrait(context, previewX + previewW / 2, previewY, previewW, previewH,
                                partialTick);
                    });
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
            // Caption priority: a draft using locked items reads as "trying", any other unapplied
            // draft as "draft", otherwise "equipped"; dirty drafts use the gold colour.
            paint.textCentered(paint.fit(tr(unownedDraft() ? "preview.trying"
                    : controller.dirty() ? "preview.draft" : "preview.equipped"), previewW - 8),
                    previewX + previewW / 2.0F, top + 7, controller.dirty() ? 0xFFEBC568 : 0xFF6C8E9D);
            graphics.m_280168_().m_85849_();
            if (!palette.isEmpty()) {
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
                paint.textCentered(paint.fit(tr("aura_hint"), previewW - 8),
                        previewX + previewW / 2.0F, top + 18, 0xFF8FB4C4);
                graphics.m_280168_().m_85849_();
            }
            Cosmetics.Item previewedItem = currentItem();
            if (previewedItem != null) {
                paint.textCentered(paint.fit(nome(previewedItem), previewW - 12),
                        previewX + previewW / 2.0F, footer - 45, 0xFFEBC568);
            }
        }

        // The empty-grid text picks one of three cases: a disabled category, a category with no
        // items at all, or filters and search that hide every item.
        if (filtered().isEmpty()) {
            boolean categoryEmpty = controller.snapshot() != null && controller.snapshot().catalog()
                    .items().values().stream().noneMatch(item -> item.categoryId().equals(category));
            paint.textCentered(paint.fit(selectedCategory != null && !selectedCategory.enabled()
                            ? tr("optional_provider") : categoryEmpty ? tr("category_empty")
                            : tr("none_found"), right - 20), rightX + right / 2.0F,
                    gridTop + 17, 0xFF8C9DAC);
            paint.textCentered(paint.fit(selectedCategory != null && !selectedCategory.enabled()
                            ? tr("requires_integration") : categoryEmpty ? tr("category_soon")
                            : tr("adjust_filters"), right - 20), rightX + right / 2.0F,
                    gridTop + 30, 0xFF647F8D);
        }

        paint.fill(rightX + 8, gridBottom + 5, rightX + right - 8, gridBottom + 6, 0xFF294C5A);
        paint.fill(rightX + 8, gridBottom + 5, rightX + 40, gridBottom + 6, 0xFFEBC568);
        Cosmetics.Item summaryItem = currentItem();
        if (summaryItem != null) {
            paint.text(paint.fit(nome(summaryItem), right - 42), rightX + 8,
                    gridBottom + 13, 0xFFEBC568, false);
            int lineY = gridBottom + 27;
            // An action row (tint swatches or buy button) takes space, so the description shrinks
            // to 1 line, or 0 when f_96544_ is below 310, instead of 3 or 1.
            boolean needsAction = summaryItem.tintable() && equipped(selected)
                    || offer(summaryItem);
            int lines = needsAction ? (f_96544_ < 310 ? 0 : 1) : (f_96544_ < 310 ? 1 : 3);
            if (lines > 0) {
                for (String line : paint.wrap(descricao(summaryItem), right - 18, lines)) {
                    paint.text(line, rightX + 8, lineY, 0xFF8C9DAC, false);
                    lineY += 10;
                }
            }
        }

        // The first footer line shows the controller message when there is one, otherwise the
        // count of draft changes.
        paint.text(paint.fit(controller.message().isBlank()
                        ? tr("changes", draftChanges()) : msg(controller.message()),
                Math.max(55, f_96543_ - 220)), 12, f_96544_ - 28,
                controller.dirty() ? 0xFFEBC568 : 0xFF8C9DAC, false);
        paint.text(paint.fit(tr("apply_hint." + applyState().key()),
                Math.max(55, f_96543_ - 220)), 12, f_96544_ - 17,
                controller.conflict() || unownedDraft() ? 0xFFEB9B7D : 0xFF8C9DAC, false);
        // Modals are drawn before the widget pass, so their own buttons land on top of the dimmed
        // overlay.
        if (modal) {
            drawModal(graphics, paint);
        }
        if (collectionModal) {
            drawCollections(graphics, paint, partialTick);
        }
        if (purchase != null) {
            drawPurchaseModal(paint);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        // The toast is drawn after the widgets so it covers any buttons under it.
        if (Util.m_137550_() - toastAt < 3_400 && !toast.isBlank()) {
            String value = msg(toast);
            int toastW = Math.min(f_96543_ - 30, paint.width(value) + 22);
            paint.plate((f_96543_ - toastW) / 2, footer - 50, toastW, 25, 4, 0xF21A303C);
            paint.textCentered(paint.fit(value, toastW - 16), f_96543_ / 2.0F,
                    footer - 41, 0xFFE4EDF3);
        }
        drawWalletTooltip(graphics, mouseX, mouseY);
    }

    private void drawWalletTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // The exact-balance tooltip appears only over the wallet header in the main view and not
        // while closing.
        if (closing || modal || collectionModal || purchase != null
                || !CosmeticWalletPresentation.header(f_96543_).hovered(mouseX, mouseY)) {
            return;
        }
        String raw = controller.balanceLumens();
        // An empty balance string shows the unavailable text instead of a formatted number.
        String value = raw.isEmpty() ? tr("wallet_unavailable")
                : tr("wallet_exact", CosmeticWalletPresentation.exact(raw, locale(), ""));
        graphics.m_280245_(f_96547_, f_96547_.m_92923_(Component.m_237113_(value),
                Math.max(80, Math.min(360, f_96543_ - 24))), mouseX, mouseY);
    }

    private void drawPortrait(GuiGraphics graphics, int x, int y, int width, int height,
            float partialTick) {
        LocalPlayer player = f_96541_.f_91074_;
        if (player == null) {
            return;
        }
        // The draft, pose and wing-mode scopes are keyed by the player's id and close in reverse
        // order after rendering; the native scope gets the seconds since openedAt.
        try (var ignored = CosmeticPreviewScope.enter(player.m_20148_(), controller.draft());
                var ignoredPose = CosmeticsPortraitPose.enter(player.m_20148_(), clock.pose(now()));
                var ignoredNative = CosmeticNativePreviewScope.enter(player.m_20148_(), wingMode,
                        now() - openedAt / 1_000.0, previousReduced)) {
            GuiPreview.withPlayer(player, () -> CosmeticsClientApi.runPortrait(() -> {
                portraitRenderer.render(graphics, player, x, y, width, height, yaw, zoom, partialTick);
                graphics.m_280262_();
            }));
        }
    }

    private static void drawThumbnail(GuiGraphics graphics, Cosmetics.Item item, int x, int y,
            int width, int height, int offX, int offY, float partialTick) {
        // The clip bounds include the paint offset of the sliding card, while the renderer still
        // gets the card's unshifted position.
        GuiPreview.draw(graphics, new GuiPreview.Bounds(x + offX, y + offY,
                        x + width + offX, y + height + offY),
                context -> thumbnailRenderer.render(context, item, x, y, width, height, partialTick));
    }

    private static void defaultPortrait(GuiGraphics graphics, LocalPlayer player, int x, int y,
            int width, int height, float yaw, float zoom, float partialTick) {
        // The eight player values overwritten below are saved first and restored in finally, so
        // the live player is left unchanged even if rendering throws.
        float bodyYaw = player.f_20883_;
        float previousBodyYaw = player.f_20884_;
        float headYaw = player.f_20885_;
        float previousHeadYaw = player.f_20886_;
        float actorYaw = player.m_146908_();
        float previousActorYaw = player.f_19859_;
        float pitch = player.m_146909_();
        float previousPitch = player.f_19860_;
        try {
            // All facing values are set to 180 + yaw with pitch 0, so yaw 0 turns the model to
            // face the viewer.
            player.f_20883_ = player.f_20884_ = 180.0F + yaw;
            player.f_20885_ = player.f_20886_ = 180.0F + yaw;
            player.m_146922_(180.0F + yaw);
            player.f_19859_ = 180.0F + yaw;
            player.m_146926_(0.0F);
            player.f_19860_ = 0.0F;
            Cosmetics.Selection equippedWings = CosmeticPreviewScope.resolve(player.m_20148_(),
                    CosmeticClientState.appearance(player.m_20148_()).loadout())
                    .equipment().get("champions:wings");
            CosmeticNativePreviewScope.WingMode nativeMode = CosmeticNativePreviewScope.current(player.m_20148_())
                    .map(CosmeticNativePreviewScope.Options::wings)
                    .orElse(CosmeticNativePreviewScope.WingMode.REST);
            // The fit box in model units grows with what is equipped: no visible wings give 2.8 by
            // 2.2, resting wings 3.8 by 2.2, and any other wing mode 7.8 by 5.2.
            float widthUnits = equippedWings == null || !equippedWings.visible() ? 2.8F
                    : nativeMode == CosmeticNativePreviewScope.WingMode.REST ? 3.8F : 7.8F;
            float heightUnits = equippedWings == null || !equippedWings.visible()
                    || nativeMode == CosmeticNativePreviewScope.WingMode.REST ? 2.2F : 5.2F;
            Cosmetics.Selection equippedAccessory = CosmeticPreviewScope.resolve(player.m_20148_(),
                    CosmeticClientState.appearance(player.m_20148_()).loadout())
                    .equipment().get("champions:accessory");
            // A visible accessory widens the box to at least 3 units and raises its height to what
            // CosmeticsPortraitFit reports for that accessory's assets.
            if (equippedAccessory != null && equippedAccessory.visible()) {
                Cosmetics.Item accessory = CosmeticClientState.catalog() == null ? null
                        : CosmeticClientState.catalog().items().get(equippedAccessory.itemId());
                widthUnits = Math.max(widthUnits, 3.0F);
                heightUnits = Math.max(heightUnits, CosmeticsPortraitFit.accessoryHeight(
                        accessory == null ? null : accessory.assets()));
            }
            Cosmetics.Selection equippedCompanion = CosmeticPreviewScope.resolve(player.m_20148_(),
                    CosmeticClientState.appearance(player.m_20148_()).loadout())
                    .equipment().get("champions:companion");
            if (equippedCompanion != null && equippedCompanion.visible()
                    && CosmeticClientState.catalog() != null) {
                Cosmetics.Item companion = CosmeticClientState.catalog().items()
                        .get(equippedCompanion.itemId());
                if (companion != null) {
                    CosmeticCompanionFollow.Settings follow =
                            CosmeticCompanionFollow.Settings.read(companion.assets());
                    // A companion can stand beside or behind the player: side 0.6, back 0.8 and
                    // scale 1 give 2 * (hypot(0.6, 0.8) + 0.65) = 3.3 units of width.
                    widthUnits = Math.max(widthUnits, (float) (2.0 * (Math.hypot(
                            follow.side(), follow.back()) + 0.65 * follow.scale())));
                    heightUnits = Math.max(heightUnits, (float) (follow.height()
                            + 0.9 * follow.scale() + 0.2));
                }
            }
            // Scale fits the tighter axis: a 300 by 200 area with a 2.8 by 2.2 box gives min(90.9,
            // 107.1) * zoom, so 90 at zoom 1, never below 8.
            int scale = Math.max(8, (int) (Math.min(height / heightUnits, width / widthUnits) * zoom));
            graphics.m_280262_();
            InventoryScreen.m_280432_(graphics, x, y, scale,
                    new Quaternionf().rotateZ((float) Math.PI), new Quaternionf(), player);
            graphics.m_280262_();
        } finally {
            player.f_20883_ = bodyYaw;
            player.f_20884_ = previousBodyYaw;
            player.f_20885_ = headYaw;
            player.f_20886_ = previousHeadYaw;
            player.m_146922_(actorYaw);
            player.f_19859_ = previousActorYaw;
            player.m_146926_(pitch);
            player.f_19860_ = previousPitch;
        }
    }

    private static void defaultThumbnail(GuiGraphics graphics, Cosmetics.Item item, int x, int y,
            int width, int height, float partialTick) {
        PauseMenuPaint paint = new PauseMenuPaint(graphics, Minecraft.m_91087_());
        // A "thumbnail" asset wins; without it, an aura palette draws a swatch; otherwise a
        // generic placeholder is drawn.
        String texture = item.assets().get("thumbnail");
        ResourceLocation location = texture == null ? null : ResourceLocation.m_135820_(texture);
        if (location != null) {
            CosmeticThumbnailLayout.Size size = CosmeticThumbnailTextures.size(location);
            CosmeticThumbnailLayout.Fit fit = CosmeticThumbnailLayout.fit(x, y, width, height,
                    size.width(), size.height());
            // The texture is drawn at its natural size and scaled to the fit; a scale of 0 or less
            // draws nothing, and the fallbacks are still skipped.
            if (fit.scale() > 0.0F) {
                graphics.m_280168_().m_85836_();
                try {
                    graphics.m_280168_().m_252880_(fit.x(), fit.y(), 0.0F);
                    graphics.m_280168_().m_85841_(fit.scale(), fit.scale(), 1.0F);
                    paint.texture(texture, 0, 0, size.width(), size.height());
                } finally {
                    graphics.m_280168_().m_85849_();
                }
            }
            return;
        }
        if (!CosmeticAuraSwatch.palette(item).isEmpty()) {
            CosmeticAuraSwatch.thumbnail(paint, item, x, y, width, height);
            return;
        }
        int centerX = x + width / 2;
        int centerY = y + height / 2;
        // The placeholder draws five mirrored stripes that shorten by 3px per step on each side,
        // around a 2px centre bar.
        for (int step = 0; step < 5; step++) {
            int stripeY = centerY - 11 + step * 4;
            paint.fill(centerX - 22 + step * 3, stripeY, centerX - 3, stripeY + 2, 0xFF547B8B);
            paint.fill(centerX + 3, stripeY, centerX + 22 - step * 3, stripeY + 2, 0xFF547B8B);
        }
        paint.fill(centerX - 1, centerY - 10, centerX + 1, centerY + 12, 0xFF94CFE2);
    }

    private int collectionRows() {
        int height = Math.min(324, f_96544_ - 24);
        // Each collection row takes 52px after 91px of modal chrome; a 324px modal gives (324 -
        // 91) / 52 = 4 rows, and never fewer than 1.
        return Math.max(1, (height - 91) / 52);
    }

    private void buildCollectionModal() {
        int width = Math.min(390, f_96543_ - 24);
        int height = Math.min(324, f_96544_ - 24);
        int x = (f_96543_ - width) / 2;
        int y = (f_96544_ - height) / 2;
        List<CosmeticCollections.Collection> values =
                CosmeticCollections.read(controller.snapshot().catalog());
        int visible = collectionRows();
        // Clamped on every build so page buttons and scrolling cannot leave the offset past the
        // last full page.
        collectionOffset = Math.max(0, Math.min(collectionOffset,
                Math.max(0, values.size() - visible)));
        for (int index = collectionOffset; index < Math.min(values.size(),
                collectionOffset + visible); index++) {
            CosmeticCollections.Collection value = values.get(index);
            int rowY = y + 42 + (index - collectionOffset) * 52;
            add(new HudButton(x + width - 93, rowY + 15, 80, 22, tr("try"), () -> {
                // A refused collection only toasts the controller's message and keeps the modal
                // open.
                if (!controller.tryCollection(value.id())) {
                    notify(controller.message());
                    return;
                }
                collectionModal = false;
                // After a successful try the view resets to show it: yaw 145, default zoom,
                // resting wings and the accessory category with search and filter cleared.
                yaw = 145.0F;
                zoom = 1.0F;
                wingMode = CosmeticNativePreviewScope.WingMode.REST;
                category = "champions:accessory";
                selected = selection() == null ? "" : selection().itemId();
                query = "";
                filter = "all";
                rowOffset = 0;
                clock.react("back", now());
                notify(CosmeticsText.key("screen.collection_toast"));
                rebuild();
            }, () -> false, () -> !controller.pending() && !controller.conflict()));
        }
        add(new HudButton(x + 12, y + height - 30, 62, 20, tr("back"), () -> {
            collectionModal = false;
            rebuild();
        }, () -> false, () -> true));
        add(new HudButton(x + width - 63, y + height - 30, 23, 20, "<", () -> {
            // The page buttons move a full page; the clamp on the next build trims an overshoot.
            collectionOffset -= visible;
            rebuild();
        }, () -> false, () -> collectionOffset > 0));
        add(new HudButton(x + width - 36, y + height - 30, 23, 20, ">", () -> {
            collectionOffset += visible;
            rebuild();
        }, () -> false, () -> collectionOffset + visible < values.size()));
    }

    private void drawCollections(GuiGraphics graphics, PauseMenuPaint paint, float partialTick) {
        paint.fill(0, 0, f_96543_, f_96544_, 0xE8050A0F);
        int width = Math.min(390, f_96543_ - 24);
        int height = Math.min(324, f_96544_ - 24);
        int x = (f_96543_ - width) / 2;
        int y = (f_96544_ - height) / 2;
        paint.panel(x, y, width, height, 0xFF94CFE2, 1.0F);
        paint.text(tr("collections_title"), x + 12, y + 12, 0xFFEBC568, false);
        paint.text(paint.fit(tr("collections_hint"), width - 24), x + 12, y + 27, 0xFF8C9DAC, false);
        List<CosmeticCollections.Collection> values =
                CosmeticCollections.read(controller.snapshot().catalog());
        int visible = collectionRows();
        for (int index = collectionOffset; index < Math.min(values.size(),
                collectionOffset + visible); index++) {
            CosmeticCollections.Collection value = values.get(index);
            int rowY = y + 42 + (index - collectionOffset) * 52;
            paint.plate(x + 10, rowY, width - 20, 48, 4, 0xFF142A36);
            paint.text(paint.fit(nome(value), width - 114), x + 16, rowY + 5, 0xFFE4EDF3, false);
            int thumbX = x + 14;
            // Thumbnails run 42px apart and stop once the next would pass 132px from the right
            // edge, which leaves space for the try button.
            for (Cosmetics.Item item : value.items()) {
                drawThumbnail(graphics, item, thumbX, rowY + 17, 38, 27, 0, 0, partialTick);
                thumbX += 42;
                if (thumbX > x + width - 132) {
                    break;
                }
            }
        }
        // The footer shows the visible range, e.g. "1–4 / 9" for the first page of nine
        // collections.
        paint.textCentered((collectionOffset + 1) + "\u2013"
                        + Math.min(values.size(), collectionOffset + visible) + " / " + values.size(),
                x + width / 2.0F, y + height - 24, 0xFF8C9DAC);
    }

    private void buildPresetModal() {
        int width = Math.min(320, f_96543_ - 24);
        int height = Math.min(282, f_96544_ - 26);
        int x = (f_96543_ - width) / 2;
        int y = (f_96544_ - height) / 2;
        // Presets are listed by name; 25px rows fit in the modal height minus 116px, at least one.
        List<Cosmetics.Preset> values = controller.snapshot().state().presets().values().stream()
                .sorted(Comparator.comparing(Cosmetics.Preset::name)).toList();
        int visible = Math.max(1, (height - 116) / 25);
        presetOffset = Math.max(0, Math.min(presetOffset, Math.max(0, values.size() - visible)));
        for (int index = presetOffset; index < Math.min(values.size(),
                presetOffset + visible); index++) {
            Cosmetics.Preset preset = values.get(index);
            int rowY = y + 34 + (index - presetOffset) * 25;
            add(new HudButton(x + 12, rowY, width - 53, 22, preset.name(), () -> {
                // Loading a preset replaces the draft, closes the modal and re-points the details
                // panel at the new draft's item.
                controller.usePreset(preset);
                modal = false;
                selected = selection() == null ? "" : selection().itemId();
                clock.react("back", now());
                rebuild();
            }, () -> false, () -> !controller.pending()));
            add(new HudButton(x + width - 35, rowY, 23, 22, "\u00d7", () -> {
                try {
                    // Deleting sends the current state revision with the preset id through
                    // requestPresetChange; the toast appears only if the controller accepts the
                    // request.
                    if (controller.requestPresetChange(() -> CosmeticsNetwork.deletePreset(
                            controller.snapshot().state().revision(), preset.id()))) {
                        notify(CosmeticsText.key("screen.preset_deleting"));
                    }
                } catch (RuntimeException ignored) {
                }
            }, () -> false, () -> !controller.pending() && !controller.conflict()));
        }
        if (values.size() > visible) {
            add(new HudButton(x + width - 65, y + height - 79, 22, 16, "<", () -> {
                presetOffset--;
                rebuild();
            }, () -> false, () -> presetOffset > 0));
            add(new HudButton(x + width - 39, y + height - 79, 22, 16, ">", () -> {
                presetOffset++;
                rebuild();
            }, () -> false, () -> presetOffset < values.size() - visible));
        }

        // The name text and whether the old box reported m_93696_() are read before it is
        // replaced, so both carry over into the new box.
        String typed = presetName == null ? "" : presetName.m_94155_();
        boolean typing = presetName != null && presetName.m_93696_();
        presetName = m_142416_(new EditBox(f_96547_, x + 14, y + height - 56, width - 28, 18,
                Component.m_237115_("championscore.cosmetics.screen.preset_name")));
        presetName.m_94199_(40);
        presetName.m_94144_(typed);
        if (typing) {
            m_7522_(presetName);
            presetName.m_93692_(true);
        }
        presetName.m_257771_(Component.m_237115_("championscore.cosmetics.screen.preset_name"));
        add(new HudButton(x + 12, y + height - 28, 72, 20, tr("back"), () -> {
            modal = false;
            rebuild();
        }, () -> false, () -> !controller.pending()));
        add(new HudButton(x + 90, y + height - 28, width - 102, 20,
                tr("preset_save"), () -> {
                    String name = presetName.m_94155_().trim();
                    if (name.isBlank()) {
                        notify(CosmeticsText.key("screen.preset_name_required"));
                        return;
                    }
                    // Each saved preset gets a fresh id: "champions:visual_" followed by a random
                    // UUID with hyphens removed (32 hex digits).
                    String id = "champions:visual_" + UUID.randomUUID().toString().replace("-", "");
                    try {
                        if (controller.requestPresetChange(() -> CosmeticsNetwork.savePreset(
                                controller.snapshot().state().revision(),
                                new Cosmetics.Preset(id, name, controller.draft())))) {
                            notify(CosmeticsText.key("screen.preset_saving"));
                        }
                    } catch (RuntimeException ignored) {
                    }
                }, () -> false, () -> !controller.pending() && !controller.conflict()
                        && !unownedDraft() && controller.snapshot().state().presets().size() < 8));
    }

    private void drawModal(GuiGraphics graphics, PauseMenuPaint paint) {
        paint.fill(0, 0, f_96543_, f_96544_, 0xD4050A0F);
        int width = Math.min(320, f_96543_ - 24);
        int height = Math.min(282, f_96544_ - 26);
        int x = (f_96543_ - width) / 2;
        int y = (f_96544_ - height) / 2;
        paint.panel(x, y, width, height, 0xFF94CFE2, 1.0F);
        paint.text(tr("presets_title"), x + 12, y + 12, 0xFFEBC568, false);
        if (controller.snapshot().state().presets().isEmpty()) {
            paint.text(tr("presets_empty"), x + 14, y + 43, 0xFF8C9DAC, false);
        }
        if (!controller.message().isBlank()) {
            // The message colour shows status: blue while pending, orange on conflict, grey
            // otherwise.
            paint.text(paint.fit(msg(controller.message()), width - 92), x + 14, y + height - 84,
                    controller.pending() ? 0xFF94CFE2 : controller.conflict() ? 0xFFEB9B7D
                            : 0xFF8C9DAC, false);
        }
        paint.text(tr("preset_new"), x + 14, y + height - 70,
                0xFF8C9DAC, false);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // While closing every click is consumed so nothing reacts during the outro.
        if (closing) {
            return true;
        }
        // Widgets get the click first; only unclaimed left clicks over the preview area start a
        // portrait drag.
        if (super.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        // Dragging over the portrait rotates it, but only while no modal is open.
        if (button == 0 && !modal && !collectionModal && purchase == null && !closing && mouseX > left + 24
                && mouseX < rightX - 8 && mouseY > top && mouseY < footer - 30) {
            dragging = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (closing) {
            return true;
        }
        if (dragging && button == 0) {
            // Each unit of horizontal drag turns the portrait 0.7 degrees.
            yaw = (float) (yaw + dragX * 0.7F);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Releasing any button ends the drag, even if the press began elsewhere.
        dragging = false;
        return closing || super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollY) {
        if (closing) {
            return true;
        }
        // Scrolling is consumed with no effect while the purchase prompt is open.
        if (purchase != null) {
            return true;
        }
        if (collectionModal) {
            // Scroll up lowers the offset and scroll down raises it; rebuild() clamps the result,
            // so over-scrolling settles at the ends.
            collectionOffset -= scrollY > 0.0 ? 1 : -1;
            rebuild();
            return true;
        }
        if (modal) {
            presetOffset -= scrollY > 0.0 ? 1 : -1;
            rebuild();
            return true;
        }
        if (mouseX < left + 20 && mouseY >= top + 17 && mouseY < footer - 30) {
            categoryOffset -= scrollY > 0.0 ? 1 : -1;
            rebuild();
            return true;
        }
        if (mouseX >= rightX && mouseY >= gridTop && mouseY < gridBottom) {
            rowOffset -= scrollY > 0.0 ? 1 : -1;
            rebuild();
            return true;
        }
        if (mouseX > left + 24 && mouseX < rightX - 8) {
            // Scrolling over the preview zooms by 0.08 per unit within 0.55 to 1.55, e.g. 1.50 +
            // 0.08 is clamped to 1.55.
            zoom = Math.max(0.55F, Math.min(1.55F, zoom + (float) scrollY * 0.08F));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, scrollY);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (closing) {
            return true;
        }
        // This key code runs the same layered dismissal as m_7379_.
        if (keyCode == 256) {
            m_7379_();
            return true;
        }
        // With m_96637_() true, key 257 applies the draft, but only in the main view.
        if (m_96637_() && keyCode == 257 && !modal && !collectionModal && purchase == null) {
            applyDraft();
            return true;
        }
        // Q and E cycle through the categories while the search box is not focused.
        if (!modal && !collectionModal && purchase == null && search != null && !search.m_93696_()
                && (keyCode == 81 || keyCode == 69)) {
            List<Cosmetics.Category> available = categories();
            // If the current category is not found, the index stays 0; floorMod then wraps, so Q
            // from the first category goes to the last.
            int currentIndex = 0;
            for (int index = 0; index < available.size(); index++) {
                if (available.get(index).id().equals(category)) {
                    currentIndex = index;
                }
            }
            if (!available.isEmpty()) {
                category(available.get(Math.floorMod(currentIndex + (keyCode == 69 ? 1 : -1), available.size())).id());
            }
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Typed characters are swallowed while closing, so the search box stops taking input.
        return closing || super.m_5534_(codePoint, modifiers);
    }

    /**
     * Shared button for the main view and modals: the action runs only if available is true at
     * click time, and enabled state, highlight and reveal are re-read from suppliers on every
     * frame.
     */
    private final class HudButton extends AbstractButton {
        private final Runnable action;
        private final BooleanSupplier selected;
        private final BooleanSupplier available;
        private float hover;
        private String lastHint = "";

        HudButton(int x, int y, int width, int height, String label, Runnable action,
                BooleanSupplier selected, BooleanSupplier available) {
            super(x, y, width, height, Component.m_237113_(label));
            this.action = action;
            this.selected = selected;
            this.available = available;
        }

        @Override
        public void m_5691_() {
            if (available.getAsBoolean()) {
                action.run();
            }
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            if (this == applyButton) {
                CosmeticApplyPresentation.State state = applyState();
                // Only the apply button rewrites its label and tooltip each frame from
                // applyState(), the change count and any controller message.
                m_93666_(Component.m_237113_(tr("apply_label." + state.key())));
                String tooltip = tr("apply_hint." + state.key()) + "\n"
                        + tr("changes", draftChanges());
                if (!controller.message().isBlank()) {
                    tooltip += "\n" + msg(controller.message());
                }
                // The tooltip is replaced only when its text changes, not on every frame.
                if (!tooltip.equals(lastHint)) {
                    lastHint = tooltip;
                    m_257544_(Tooltip.m_257550_(Component.m_237113_(tooltip)));
                }
            }
            f_93623_ = available.getAsBoolean();
            PauseMenuPaint paint = new PauseMenuPaint(graphics, f_96541_);
            boolean active = selected.getAsBoolean();
            // Hover eases 25% toward its target each frame, or snaps to 0 or 1 under reduced
            // motion.
            hover = previousReduced ? m_198029_() ? 1.0F : 0.0F
                    : hover + ((m_198029_() ? 1.0F : 0.0F) - hover) * 0.25F;
            // Inside modals buttons are fully shown; in the main view right-panel buttons reveal
            // 150 ms later and slide in from the right, the others from the left.
            float reveal = modal || collectionModal || purchase != null ? 1.0F
                    : chromeReveal(m_252754_() >= rightX ? 150L : 20L);
            int slide = modal || collectionModal || purchase != null ? 0
                    : Math.round((1.0F - reveal) * (m_252754_() >= rightX ? 12 : -9));
            paint.pushAlpha(reveal);
            paint.translate(slide, 0);
            paint.button(m_252754_(), m_252907_(), f_93618_, f_93619_, hover, active,
                    f_93623_, active ? 0xFFEBC568 : 0xFF94CFE2);
            paint.textCentered(paint.fit(m_6035_().getString(), f_93618_ - 9),
                    m_252754_() + f_93618_ / 2.0F, m_252907_() + (f_93619_ - 8) / 2,
                    f_93623_ ? active ? 0xFFEBC568 : m_198029_() ? 0xFFE4EDF3 : 0xFF8C9DAC : 0xFF455F6D);
            if (m_93696_()) {
                paint.focusRing(m_252754_(), m_252907_(), f_93618_, f_93619_, 3, 0xFF94CFE2);
            }
            paint.untranslate();
            paint.popAlpha();
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
            m_168802_(output);
        }
    }

    /**
     * Grid card for one item: its name is fixed at construction, while equipped, unlocked, offer
     * and caption states are recomputed from the controller every frame.
     */
    private final class ItemButton extends AbstractButton {
        private final Cosmetics.Item item;
        private final String nome;
        private float hover;
        private String lastHint = "";

        ItemButton(int x, int y, int width, int height, Cosmetics.Item item) {
            super(x, y, width, height, Component.m_237113_(nome(item)));
            this.item = item;
            this.nome = m_6035_().getString();
        }

        @Override
        public void m_5691_() {
            // Clicks do nothing while closing or while a request is pending, matching the enabled
            // state set during render.
            if (!closing && !controller.pending()) {
                choose(item);
            }
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            f_93623_ = !closing && !controller.pending();
            PauseMenuPaint paint = new PauseMenuPaint(graphics, f_96541_);
            boolean equipped = equipped(item.id());
            boolean unlocked = unlocked(item);
            hover = previousReduced ? m_198029_() ? 1.0F : 0.0F
                    : hover + ((m_198029_() ? 1.0F : 0.0F) - hover) * 0.22F;
            float widgetReveal = chromeReveal(230L);
            float categoryReveal = previousReduced ? 1.0F
                    : (float) CosmeticsAnimationClock.smooth((Util.m_137550_() - categoryAt) / 250.0);
            // The slide combines both fades: halfway through the category fade with the chrome
            // fully shown, the card is shifted round(0.5 * 5), which rounds to 3px.
            int offset = Math.round((1.0F - widgetReveal) * 11.0F
                    + (1.0F - categoryReveal) * 5.0F);
            paint.pushAlpha(widgetReveal * categoryReveal);
            paint.translate(offset, 0);
            // Locked cards still render as active when the item is offered, so purchasable items
            // stay clickable.
            paint.button(m_252754_(), m_252907_(), f_93618_, f_93619_, hover, equipped,
                    unlocked || offer(item), equipped ? 0xFFEBC568 : 0xFF94CFE2);
            // Thumbnails and badges wait until the chrome reveal passes 0.12.
            if (widgetReveal > 0.12F) {
                drawThumbnail(graphics, item, m_252754_() + 3, m_252907_() + 3,
                        f_93618_ - 6, f_93619_ - 25, paint.offX, paint.offY, partialTick);
            }
            if (widgetReveal > 0.12F) {
                drawBadges(graphics, paint, item, m_252754_() + 3, m_252907_() + 3, f_93618_ - 6);
            }
            paint.text(paint.fit(nome, f_93618_ - 10), m_252754_() + 5,
                    m_252907_() + f_93619_ - 20, equipped ? 0xFFEBC568 : 0xFFE4EDF3, false);
            Cosmetics.Selection applied = appliedSelection(item.categoryId());
            String caption = CosmeticApplyPresentation.caption(item.id(),
                    controller.draft().equipment().get(item.categoryId()), applied, unlocked);
            // The bottom line uses the apply caption when there is one, else the price for an
            // offered item, else the unavailable text.
            String label = !caption.isEmpty() ? tr(caption) : offer(item)
                    ? lumens(access(item).policy().priceLumens()) : tr("caption.unavailable");
            paint.text(paint.fit(label, f_93618_ - 10), m_252754_() + 5, m_252907_() + f_93619_ - 10,
                    unlocked ? 0xFF8C9DAC : offer(item) ? 0xFFEBC568 : 0xFFEB9B7D, false);
            // Side marker on cards whose draft selection differs from the applied one.
            if (!Objects.equals(controller.draft().equipment().get(item.categoryId()), applied)
                    && (equipped || applied != null && applied.itemId().equals(item.id()))) {
                paint.fill(m_252754_() + 2, m_252907_() + 3, m_252754_() + 4,
                        m_252907_() + f_93619_ - 3, 0xFFEBC568);
            }
            StringBuilder badgeText = new StringBuilder();
            // The tooltip lists every badge label, while the card face draws at most two.
            for (Badge badge : badges(item)) {
                badgeText.append("\n").append(badge.label());
            }
            String tooltip = nome + badgeText + "\n" + label + "\n"
                    + tr("apply_hint." + applyState().key());
            if (!tooltip.equals(lastHint)) {
                lastHint = tooltip;
                m_257544_(Tooltip.m_257550_(Component.m_237113_(tooltip)));
            }
            if (FAVORITES.contains(item.id())) {
                paint.text("*", m_252754_() + f_93618_ - 10, m_252907_() + 5, 0xFFEBC568, false);
            }
            if (m_93696_()) {
                paint.focusRing(m_252754_(), m_252907_(), f_93618_, f_93619_, 4, 0xFF94CFE2);
            }
            paint.untranslate();
            paint.popAlpha();
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
            m_168802_(output);
        }
    }

    /**
     * Swatch that sets the draft tint of the current category's selection, keeping its item and
     * visibility; a null tint clears the colour.
     */
    private final class TintButton extends AbstractButton {
        private final String tint;

        TintButton(int x, int y, int width, int height, String tint, String nome) {
            super(x, y, width, height, Component.m_237110_(
                    "championscore.cosmetics.screen.color", nome));
            this.tint = tint;
        }

        @Override
        public void m_5691_() {
            Cosmetics.Selection current = selection();
            // Nothing happens without a draft selection or while a request is pending.
            if (current != null && !controller.pending()) {
                controller.select(category, new Cosmetics.Selection(current.itemId(),
                        current.visible(), tint));
            }
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            f_93623_ = !closing && !controller.pending();
            PauseMenuPaint paint = new PauseMenuPaint(graphics, f_96541_);
            boolean currentSelection = selection() != null
                    && Objects.equals(selection().tint(), tint);
            // "#EBC568" becomes 0xFFEBC568 by parsing the six hex digits and OR-ing in opaque
            // alpha; the null swatch uses a dark base colour and shows a cross.
            int color = tint == null ? 0xFF243E4C : 0xFF000000 | Integer.parseInt(tint.substring(1), 16);
            paint.plate(m_252754_(), m_252907_(), f_93618_, f_93619_, 2,
                    f_93623_ ? color : 0xFF23333D);
            if (tint == null) {
                paint.textCentered("\u00d7", m_252754_() + f_93618_ / 2.0F,
                        m_252907_() + 2, 0xFF94CFE2);
            }
            // The ring marks the swatch matching the current tint, in gold, or a focused swatch in
            // blue.
            if (currentSelection || m_93696_()) {
                paint.focusRing(m_252754_() - 1, m_252907_() - 1, f_93618_ + 2, f_93619_ + 2,
                        2, currentSelection ? 0xFFEBC568 : 0xFF94CFE2);
            }
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
            m_168802_(output);
        }
    }
}
