/*
 * Client screen that shows a clan, its cores, souls and sieges from a JSON projection the server
 * sends as session payload bytes, and turns the player's choices into actions on that session.
 * readProjection parses each payload into the projection field, and rebuildTab hands it to a
 * UiClanHub that draws the main view. hubAction maps the hub's string keys either to one shared
 * UiManagementDialog, whose body is rebuilt for each popup, or to a separate UiConfirmDialog for
 * risky actions. send encodes the fields, records the returned sequence and sets actionPending,
 * which blocks further sends until onSessionUpdate sees an ackSequence at or past it,
 * onActionRejected fires, or eight seconds pass in the tick method. Background updates rebuild
 * only when the projection, minus its volatile keys, has really changed, and that rebuild waits
 * while an action is pending or an editor or overlay is active.
 */
package com.melvora.core.client;

import com.melvora.core.api.ChampionsGlyphApi;
import com.melvora.core.api.model.ClanRole;
import com.melvora.core.api.ui.CoreMenuProtocol;
import com.melvora.core.client.hud.HudManager;
import com.melvora.core.client.soul.SoulEditClient;
import com.melvora.core.client.soul.SoulImproveScreen;
import com.melvora.core.client.ui.ClanControlSkin;
import com.melvora.core.client.ui.ClanHubState;
import com.melvora.core.client.ui.ClientUiSessions;
import com.melvora.core.client.ui.UiAbsolute;
import com.melvora.core.client.ui.UiButton;
import com.melvora.core.client.ui.UiClanHub;
import com.melvora.core.client.ui.UiClanSurface;
import com.melvora.core.client.ui.UiColumn;
import com.melvora.core.client.ui.UiConfirmDialog;
import com.melvora.core.client.ui.UiField;
import com.melvora.core.client.ui.UiManagementDialog;
import com.melvora.core.client.ui.UiModal;
import com.melvora.core.client.ui.UiNode;
import com.melvora.core.client.ui.UiPanel;
import com.melvora.core.client.ui.UiProgressBar;
import com.melvora.core.client.ui.UiRect;
import com.melvora.core.client.ui.UiRow;
import com.melvora.core.client.ui.UiSearchSelect;
import com.melvora.core.client.ui.UiSessionScreen;
import com.melvora.core.client.ui.UiSiegeTimeline;
import com.melvora.core.client.ui.UiSoulCard;
import com.melvora.core.client.ui.UiSpacer;
import com.melvora.core.client.ui.UiText;
import com.melvora.core.client.ui.UiTextField;
import com.melvora.core.client.ui.UiTheme;
import com.melvora.core.client.ui.UiToggle;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;

/**
 * Holds one session's view state: the latest projection, the drafts typed into dialogs, and the
 * pending-action bookkeeping that send, onSessionUpdate, onActionRejected and the tick method
 * share.
 */
public final class CoreMenuScreen extends UiSessionScreen {
    /**
     * Copy of hubState.tab, refreshed in rebuildTab and hubAction; send checks it against 5 to
     * decide whether the sequence also goes into pendingSoulAck.
     */
    private int selectedTab;

    /**
     * Id of the soul highlighted in soul cards and dialogs; the empty string means none, and
     * restoredAfterEditor carries it over.
     */
    private String selectedSoul = "";
    /**
     * True from a successful send until an ack, a rejection or the timeout clears it; while set,
     * send and confirm return early and the buttons built by button() are disabled.
     */
    private boolean actionPending;
    /**
     * -1 when no soul acknowledgement is awaited; set by send on tab 5, and by the position button
     * to the projection's acknowledgedSequence plus one.
     */
    private long pendingSoulAck = -1L;
    /**
     * Sequence returned by ClientUiSessions.action for the pending send, or -1; non-background
     * updates whose ackSequence is below it are ignored by onSessionUpdate.
     */
    private long pendingActionSequence = -1L;
    /**
     * Wall-clock milliseconds at the last send, compared against PENDING_TIMEOUT_MS in the tick
     * method.
     */
    private long pendingSinceMs;
    /**
     * Eight seconds; after that the tick method releases a pending action with the timeout
     * message.
     */
    private static final long PENDING_TIMEOUT_MS = 8000L;
    /**
     * Taken from the projection's "status" key, or set to the raw payload text when the payload is
     * not a JSON object.
     */
    private String status = "";
    private String clanNameDraft = "";
    private String clanTagDraft = "";
    private String targetDraft = "";
    private String siegeTargetDraft = "";
    /**
     * Souls picked for a siege, in the order they were picked; capped at 16 and pruned to the
     * currently available candidates each time the declare dialog opens.
     */
    private final Set<String> siegeSoulDraft = new LinkedHashSet<>();
    private String raidDayDraft = "0";
    private String raidStartDraft = "0";
    private String raidEndDraft = "60";
    /**
     * One entry per raid-window row in the schedule dialog; replaced on each open, then edited in
     * place by the field listeners so the values survive a rebuild of the dialog.
     */
    private ArrayList<RaidDraft> scheduleDrafts = new ArrayList<>();
    /**
     * Last parsed JSON object from the session; it stays unchanged when a payload is empty or is
     * not a JSON object, so readers never see null.
     */
    private JsonObject projection = new JsonObject();
    /**
     * Absolute container that holds the hub, the confirm dialog and the management dialog, each
     * placed by rectangle.
     */
    private UiAbsolute menuRoot;
    private UiConfirmDialog dialog;
    private UiManagementDialog managementDialog;
    private String selectedMember = "";
    /**
     * Set when a background update changed the stable projection but the rebuild had to wait; the
     * tick method retries it.
     */
    private boolean backgroundRebuildPending;
    /**
     * Stable projection as of the last rebuild, compared with each background update to see if
     * anything visible changed.
     */
    private JsonObject renderedProjection = new JsonObject();
    /**
     * Taken from hubState.history when siege details open; siegeView skips every siege whose
     * ongoing flag equals it, so true lists finished sieges and false lists ongoing ones.
     */
    private boolean siegeHistory;

    /**
     * The payload is parsed right away so that projection is filled before createRoot builds the
     * hub.
     */
    public CoreMenuScreen(UUID sessionId, byte[] payload) {
        super(sessionId, payload, Component.m_237115_("screen.championscore.core"), UiTheme.championsClan());
        readProjection(payload);
    }

    /**
     * Builds a fresh screen for the same session, falling back to the current payload when none is
     * given, and copies the tab, page and selected soul so the player returns to the same spot.
     */
    public CoreMenuScreen restoredAfterEditor(byte[] payload) {
        CoreMenuScreen restored = new CoreMenuScreen(sessionId(), payload == null ? sessionPayload() : payload);
        restored.selectedTab = hubState.tab;
        restored.hubState.select(hubState.tab);
        restored.hubState.page = hubState.page;
        restored.selectedSoul = selectedSoul;
        return restored;
    }

    /**
     * Shared with the UiClanHub created in createRoot; the hub moves tab, page and history here
     * and this screen reads them back.
     */
    private final ClanHubState hubState = new ClanHubState();
    private UiClanHub hub;
    /**
     * Id of the core shown in the core popup; blank means coreView lists every core.
     */
    private String detailCore = "";
    /**
     * Id of the siege shown in the siege popup; blank means siegeView lists all sieges that pass
     * the history filter.
     */
    private String detailSiege = "";
    /**
     * Title key of the open hub popup, used by onSessionUpdate to rebuild the same popup;
     * prepareManagementDialog clears it, so hubPopup sets it afterwards.
     */
    private String hubPopupKind = "";

    /**
     * The hub fills the screen area, while the confirm dialog starts as a 1×1 placeholder that
     * confirm resizes before showing; rebuildTab then pushes the first projection into the hub.
     */
    @Override protected UiNode createRoot() {
        menuRoot = new UiAbsolute();
        hub = new UiClanHub(hubState, this::hubAction);
        menuRoot.place(hub, new UiRect(0, 0, f_96543_, f_96544_));
        dialog = new UiConfirmDialog(theme(), Component.m_237119_(), null, null);
        menuRoot.place(dialog, new UiRect(0, 0, 1, 1));
        managementDialog = new UiManagementDialog(theme(), Component.m_237119_());
        placeManagementDialog();
        rebuildTab();
        return menuRoot;
    }

    /**
     * When acceptsInput is false the key is swallowed by returning true; otherwise the hub gets
     * focus and first try at the key unless an editor or overlay is active, and only unhandled
     * keys go to the superclass.
     */
    @Override public boolean m_7933_(int key, int scan, int modifiers) {
        if (!acceptsInput()) return true;
        if (hub != null && !editingOrOverlayActive()) focusNode(hub);
        if (hub != null && root() != null && !editingOrOverlayActive() && hub.keyPressed(key, scan, modifiers)) return true;
        return super.m_7933_(key, scan, modifiers);
    }

    /**
     * Same routing as for keys: characters are swallowed while input is not accepted, and offered
     * to the hub first when no editor or overlay is active.
     */
    @Override public boolean m_5534_(char value, int modifiers) {
        if (!acceptsInput()) return true;
        if (hub != null && root() != null && !editingOrOverlayActive() && hub.charTyped(value, modifiers)) return true;
        return super.m_5534_(value, modifiers);
    }

    /**
     * Records what was rendered so later background updates can be diffed, clears the deferred
     * flag, and passes the projection, pending flag and status to the hub.
     */
    private void rebuildTab() {
        selectedTab = hubState.tab;
        renderedProjection = stableProjection(projection);
        backgroundRebuildPending = false;
        if (hub != null) hub.update(projection, actionPending, status);
    }

    /**
     * Linear search of a projection array by "id"; returns null when nothing matches, and entries
     * that are not objects read as empty, so they never match a non-empty id.
     */
    private JsonObject entry(String collection, String id) {
        for (JsonElement value : array(projection, collection)) if (id.equals(text(object(value), "id"))) return object(value);
        return null;
    }

    /**
     * prepareManagementDialog clears hubPopupKind, so the kind must be set after it and before
     * presenting, or onSessionUpdate would not know which popup to refresh.
     */
    private void hubPopup(String titleKey, Supplier<UiNode> content) {
        UiManagementDialog popup = prepareManagementDialog(Component.m_237115_(titleKey)); if (popup == null) return;
        hubPopupKind = titleKey;
        popup.body(content.get());
        presentManagementDialog(popup);
    }

    /**
     * "close" is handled before the pending check so the screen can be closed while waiting for an
     * ack; every other key is dropped while an action is pending.
     */
    private void hubAction(String key) {
        selectedTab = hubState.tab;
        if ("close".equals(key)) { m_7379_(); return; }
        if (actionPending) return;
        switch (key) {
            case "refresh" -> send(CoreMenuProtocol.REFRESH);
            case "create", "invitations" -> hubPopup("screen.championscore.tab.clan", this::clanView);
            case "clan-settings" -> openClanSettingsDialog();
            // Travel asks for confirmation only when the projection's travel object says available
            // is true; otherwise the key does nothing.
            case "core-travel" -> { JsonObject travel = object(projection, "travel"); if (travel != null && travel.has("available") && travel.get("available").getAsBoolean()) confirm(Component.m_237110_("screen.championscore.hub.travel_confirm", text(travel, "cost"), text(travel, "resource")), CoreMenuProtocol.CORE_TRAVEL); }
            case "core-travel-cancel" -> send(CoreMenuProtocol.CORE_TRAVEL_CANCEL);
            case "core-storage" -> { if (physicalAccess()) send(CoreMenuProtocol.CORE_STORAGE); }
            case "invite" -> openInviteDialog();
            case "finder" -> send(CoreMenuProtocol.CLAN_FINDER);
            case "roles" -> openRoleDialog();
            case "declare" -> openSiegeDeclareDialog();
            // -1 means no target slot, so the inventory opens in browse mode rather than for a
            // specific slot.
            case "soul-inventory" -> { soulPickerSlot = -1; openSoulInventory(); }
            case "soul-transfers" -> hubPopup("screen.championscore.hub.transfer_title", this::soulsView);
            case "soul-editor" -> { if (can("core.souls")) SoulEditClient.begin(""); }
            // Flips territory-boundary rendering and closes the screen so the world can be seen.
            case "boundaries" -> { TerritoryRenderer.visible(!TerritoryRenderer.visible()); m_7379_(); }
            case "clear-preview" -> TerritoryRenderer.preview(null, 0);
            default -> {
                // Keys with a prefix carry an id after it, cut off by the prefix length, for
                // example 7 for "member:", 15 for "mining-collect:" and 13 for "core-details:". A
                // slot number that does not parse, or a preview id that is not a UUID, is silently
                // ignored; mining collection plays two sounds before sending and needs physical
                // access; preview closes the screen only after the renderer accepted the core id
                // and next radius.
                if (key.startsWith("member:")) openMemberDialog(key.substring(7));
                else if (key.startsWith("soul:")) openSoulDialog(key.substring(5));
                else if (key.startsWith("slot:")) { try { soulPickerSlot = Integer.parseInt(key.substring(5)); selectedSoul = ""; openSoulInventory(); } catch (NumberFormatException ignoredSlot) {} }
                else if (key.startsWith("mining-collect:")) { if (physicalAccess()) { Minecraft mc = Minecraft.m_91087_(); mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_276532_, 1.3F, 0.7F)); mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11871_, 1.1F, 0.6F)); send(CoreMenuProtocol.CORE_MINING_COLLECT, key.substring(15)); } }
                else if (key.startsWith("core-details:")) { detailCore = key.substring(13); hubPopup("screen.championscore.hub.core_controls", this::coreView); }
                else if (key.startsWith("siege-details:")) { detailSiege = key.substring(14); siegeHistory = hubState.history; hubPopup("screen.championscore.tab.siege", this::siegeView); }
                else if (key.startsWith("upgrade:")) { JsonObject core = entry("cores", key.substring(8)); if (core != null) openUpgradeDialog(core); }
                else if (key.startsWith("preview:")) { JsonObject core = entry("cores", key.substring(8)); if (core != null && core.has("nextRadius")) try { TerritoryRenderer.preview(UUID.fromString(text(core, "id")), number(core, "nextRadius")); m_7379_(); } catch (IllegalArgumentException ignored) {} }
            }
        }
    }

    /**
     * Returns a fixed colour int for each tab index from 1 to 7, used as the accent supplier of
     * core and siege cards; tab 0 and any other value fall back to the same value as tab 1.
     */
    private int tabAccent() { return switch (selectedTab) { case 1 -> -7024670; case 2 -> -7221331; case 3 -> -1336451; case 4 -> -1325720; case 5 -> -4545825; case 6 -> -1919597; case 7 -> -1521550; default -> -7024670; }; }

    /**
     * Zero-based slot the inventory is choosing a soul for, or -1; it is shown to the player as
     * slot + 1.
     */
    private int soulPickerSlot = -1;
    /**
     * Together with soulDetailsOpen, tells refreshSoulPopup which soul popup to rebuild after an
     * update; prepareManagementDialog and confirm reset both.
     */
    private boolean soulInventoryOpen;
    /**
     * Id of the soul whose details popup is open, or blank.
     */
    private String soulDetailsOpen = "";

    /**
     * Lists pending soul transfer offers, each with the remaining seconds; an accept button
     * appears only for incoming offers, while every offer gets a cancel button, and both need the
     * transfer permission and go through confirm.
     */
    private UiNode soulsView() {
        UiColumn column = new UiColumn(); column.gap(7);
        pageHeader(column, "souls.page_title", "souls.page_description");
        JsonObject data = object(projection, "souls");
        // Without a souls object holding "entries" the page shows only an unavailable message.
        if (data == null || !data.has("entries")) { column.add(new UiText(soulText("unavailable"), theme().muted()).wrap(true)); return column; }
        uniqueSouls(array(data, "entries"));
        for (JsonElement value : array(data, "transfers")) {
            JsonObject offer = object(value); String offerId = text(offer, "id");
            column.add(new UiText(Component.m_237110_("screen.championscore.souls.transfer_offer", text(offer, "name")), theme().warning()));
            column.add(new UiText(Component.m_237110_("screen.championscore.souls.transfer_pending", number(offer, "remainingSeconds")), theme().muted()));
            if (offer.has("incoming") && offer.get("incoming").getAsBoolean()) { UiButton accept = new UiButton(Component.m_237115_("screen.championscore.souls.transfer_accept")).action(() -> confirm(Component.m_237115_("screen.championscore.souls.transfer_accept_confirm"), CoreMenuProtocol.SOUL_TRANSFER_ACCEPT, offerId)); accept.enabled(can("core.souls.transfer")); column.add(accept); }
            UiButton cancel = new UiButton(Component.m_237115_("screen.championscore.souls.transfer_cancel")).action(() -> confirm(Component.m_237115_("screen.championscore.souls.transfer_cancel_confirm"), CoreMenuProtocol.SOUL_TRANSFER_CANCEL, offerId)); cancel.enabled(can("core.souls.transfer")); column.add(cancel);
        }
        // The "no transfers" state is added after the loop, so it appears only when the array is
        // empty.
        if (array(data, "transfers").isEmpty()) column.add(emptyState("screen.championscore.hub.no_transfers"));
        return column;
    }

    /**
     * Rebuilds the soul inventory popup from the current projection; clicking a card or a page
     * reopens it, so every state change is shown by building the popup again.
     */
    private void openSoulInventory() {
        UiManagementDialog popup = prepareManagementDialog(soulText("items")); if (popup == null) return;
        soulInventoryOpen = true;
        UiColumn body = new UiColumn(); body.gap(8);
        JsonObject data = object(projection, "souls");
        // Resets to browse mode when the slot is past the slot count or already taken; with slots
        // = 4, slot 4 resets, and when souls data is missing the count reads 0, so any slot
        // resets.
        if (soulPickerSlot >= number(data, "slots") || !slotEmpty(soulPickerSlot)) soulPickerSlot = -1;
        if (soulPickerSlot >= 0) body.add(new UiText(soulCopy("picker", "Choose a soul for slot %s", soulPickerSlot + 1), theme().text()).wrap(true));
        else body.add(new UiText(soulCopy("choose_slot", "Select an empty slot to equip this soul."), theme().muted()).wrap(true));
        int count = 0;
        // Only deduplicated entries that count as in inventory get a card; count tracks them for
        // the empty message below.
        for (JsonObject entry : uniqueSouls(array(data, "entries"))) {
            if (!soulInInventory(entry)) continue;
            count++;
            // Selecting a card stores its id and reopens the popup, which then shows the equip
            // button under that card.
            body.add(soulCard(entry, soulText("in_inventory"), () -> { selectedSoul = text(entry, "id"); openSoulInventory(); }));
            Component reason = soulEquipBlock(entry); if (reason != null) body.add(new UiText(reason, theme().warning()).wrap(true));
            // The equip button appears only for the selected soul while a slot is targeted; on
            // click it looks the soul up again and rechecks the block reason and slot emptiness,
            // since the projection may have changed since the popup was built.
            if (selectedSoul.equals(text(entry, "id")) && soulPickerSlot >= 0) { int slot = soulPickerSlot; body.add(button(soulText("equip"), () -> { JsonObject current = findSoul(text(entry, "id")); if (current != null && soulEquipBlock(current) == null && slotEmpty(slot)) { send(CoreMenuProtocol.SOUL_EQUIP, text(current, "id"), Integer.toString(slot)); popup.close(UiModal.CloseReason.APPLY); } }).enabled(!actionPending && reason == null)); }
        }
        if (count == 0) body.add(new UiText(soulText("no_items"), theme().muted()).wrap(true));
        // Pages are zero-based and the count is forced to at least 1; with page 0 of 3 the
        // indicator reads "1 / 3", the back arrow is disabled and the forward arrow requests page
        // 1.
        int page = number(data, "page"); int pages = Math.max(1, number(data, "pages"));
        if (pages > 1) { UiRow navigation = new UiRow(); navigation.gap(8); navigation.add(new UiSpacer(0, 0)); navigation.add(button(Component.m_237113_("‹"), () -> send(CoreMenuProtocol.SOUL_PAGE, Integer.toString(page - 1))).enabled(!actionPending && page > 0)); UiText pageIndicator = new UiText(Component.m_237113_(page + 1 + " / " + pages), theme().muted()).centered(true).verticalCentered(true); pageIndicator.minimumSize(64, 20); navigation.add(pageIndicator); navigation.add(button(Component.m_237113_("›"), () -> send(CoreMenuProtocol.SOUL_PAGE, Integer.toString(page + 1))).enabled(!actionPending && page + 1 < pages)); navigation.add(new UiSpacer(0, 0)); body.add(navigation); }
        popup.body(body);
        presentManagementDialog(popup);
    }

    /**
     * Rarity comes from the entry when it has one, otherwise from its catalog definition; clicks
     * are ignored while an action is pending, even if the card was built enabled.
     */
    private UiNode soulCard(JsonObject entry, Component subtitle, Runnable select) {
        JsonObject definition = soulDefinition(entry);
        Component name = Component.m_237113_(soulName(entry));
        Component detail = ChampionsGlyphApi.rarity(entry.has("rarity") ? number(entry, "rarity") : number(definition, "rarity")).m_7220_(soulCopy("card_level", "Level %s", number(entry, "level")));
        UiSoulCard card = new UiSoulCard(name, detail, subtitle).icon(text(definition, "iconItem"));
        card.selected(selectedSoul.equals(text(entry, "id"))); card.action(() -> { if (!actionPending) select.run(); }); card.enabled(!actionPending); return card;
    }
    /**
     * Deduplicates soul entries by UUID: the first entry for an id wins, order of first appearance
     * is kept, and entries whose id does not parse as a UUID are dropped; the returned list cannot
     * be modified.
     */
    static List<JsonObject> uniqueSouls(JsonArray entries) {
        LinkedHashMap<UUID, JsonObject> unique = new LinkedHashMap<>();
        for (JsonElement raw : entries) {
            JsonObject entry = object(raw);
            try { UUID id = UUID.fromString(text(entry, "id")); unique.putIfAbsent(id, entry); }
            catch (IllegalArgumentException ignored) {}
        }
        return List.copyOf(unique.values());
    }
    /**
     * Searches the deduplicated list, so the first entry for an id is returned, or null.
     */
    private JsonObject findSoul(String id) { for (JsonObject entry : uniqueSouls(array(object(projection, "souls"), "entries"))) if (id.equals(text(entry, "id"))) return entry; return null; }
    /**
     * A soul counts as in inventory only in state ITEM; then a non-blank availability must equal
     * IN_INVENTORY, and a blank one falls back to the inInventory flag, so ITEM with availability
     * STORED is false.
     */
    static boolean soulInInventory(JsonObject entry) {
        String availability = text(entry, "availability");
        return "ITEM".equals(text(entry, "state")) && (availability.isBlank() ? soulFlag(entry, "inInventory") : "IN_INVENTORY".equals(availability));
    }
    /**
     * A slot is empty when it lies in [0, slots) and no ASSIGNED entry names it; an ASSIGNED entry
     * without a slot key reads as slot 0 through number().
     */
    private boolean slotEmpty(int slot) {
        JsonObject data = object(projection, "souls");
        return slot >= 0 && slot < number(data, "slots") && uniqueSouls(array(data, "entries")).stream().noneMatch(entry -> "ASSIGNED".equals(text(entry, "state")) && number(entry, "slot") == slot);
    }
    /**
     * Finds the catalog definition whose id equals the entry's "definition"; an empty object comes
     * back when there is none, so later lookups give "" or 0.
     */
    private JsonObject soulDefinition(JsonObject entry) { for (JsonElement raw : array(object(projection, "souls"), "catalog")) { JsonObject definition = object(raw); if (text(definition, "id").equals(text(entry, "definition"))) return definition; } return new JsonObject(); }
    /**
     * Falls back from the entry name to the definition name and then to the translated "Soul"
     * copy.
     */
    private String soulName(JsonObject entry) { String name = text(entry, "name"); if (name.isBlank()) name = text(soulDefinition(entry), "name"); return name.isBlank() ? soulCopy("unknown_name", "Soul").getString() : name; }
    /**
     * Checks run in a fixed order, and the first failing one gives the message: pending action,
     * remote access, missing permission, then item checks. Null, meaning equipping is allowed,
     * comes back only when the backend flag is true, recovery is not, and the item passes every
     * check.
     */
    private Component soulEquipBlock(JsonObject entry) {
        if (actionPending) return soulCopy("waiting", "Waiting for confirmation…");
        if (!physicalAccess()) return soulCopy("blocked_remote", "Visit your Base Core to equip souls.");
        if (!can("core.souls")) return soulCopy("blocked_permission", "You do not have permission to manage souls.");
        JsonObject data = object(projection, "souls");
        if (soulFlag(data, "backend") && !soulFlag(data, "recovery")) {
            if (!soulInInventory(entry)) return soulText("not_in_inventory");
            String reason = text(entry, "equipBlockReason"); if (reason.isBlank()) reason = text(soulDefinition(entry), "equipBlockReason");
            // A reason of SUCCESS or NONE, in any letter case, counts as no block; any other
            // reason is shown through statusLabel.
            if (!reason.isBlank() && !"SUCCESS".equalsIgnoreCase(reason) && !"NONE".equalsIgnoreCase(reason)) return statusLabel(reason);
            String availability = text(entry, "availability"); if (availability.isBlank()) availability = text(soulDefinition(entry), "availability");
            if (!availability.isBlank() && !"IN_INVENTORY".equals(availability)) return soulCopy("blocked_unavailable", "This soul is currently unavailable.");
            return null;
        }
        // Reached when the backend flag is off or recovery is on.
        return soulText("backend");
    }
    /**
     * Missing keys and JSON nulls read as false rather than throwing.
     */
    private static boolean soulFlag(JsonObject data, String key) { return data != null && data.has(key) && !data.get(key).isJsonNull() && data.get(key).getAsBoolean(); }
    /**
     * Passes the fallback string along with the key under screen.championscore.souls., with the
     * same arguments.
     */
    private static Component soulCopy(String key, String fallback, Object... args) { return Component.m_264642_("screen.championscore.souls." + key, fallback, args); }

    /**
     * Looks the soul up in the raw entries, where the last entry with that id is kept; when it is
     * gone, for example after a refresh following a release, the popup is closed and the details
     * marker cleared.
     */
    private void openSoulDialog(String soulId) {
        JsonObject data = object(projection, "souls"); JsonObject found = null; for (JsonElement raw : array(data, "entries")) if (soulId.equals(text(object(raw), "id"))) found = object(raw);
        if (found == null) { if (managementDialog != null) managementDialog.close(UiModal.CloseReason.CANCEL); soulDetailsOpen = ""; return; }
        // rebuildTab runs first so the hub shows the new selection; soulDetailsOpen is set only
        // after prepareManagementDialog because that call clears it.
        JsonObject selected = found; selectedSoul = soulId; rebuildTab(); JsonObject definition = new JsonObject(); for (JsonElement raw : array(data, "catalog")) if (text(object(raw), "id").equals(text(selected, "definition"))) definition = object(raw);
        UiManagementDialog popup = prepareManagementDialog(soulText("details_title")); if (popup == null) return; soulDetailsOpen = soulId;
        UiColumn body = new UiColumn(); body.gap(8);
        body.add(new UiText(ChampionsGlyphApi.rarity(number(definition, "rarity")).m_7220_(soulText("level", text(definition, "name"), number(selected, "level"), number(definition, "maxLevel"))), theme().text()).wrap(true));
        body.add(soulCard(selected, soulCopy("selected", "Selected"), () -> {}));
        // Only assigned souls get the management controls; other states show item help instead.
        if ("ASSIGNED".equals(text(selected, "state"))) {
            String positionReason = text(selected, "positionBlockReason");
            // Positioning checks the fresh entry again, then marks the action pending by hand with
            // the next expected acknowledgement before handing the soul to SoulEditClient, so the
            // hub shows the waiting state.
            UiButton position = button(soulCopy("position", "Position"), () -> { JsonObject current = findSoul(soulId); if (current != null && "SUCCESS".equals(text(current, "positionBlockReason")) && can("core.souls")) { actionPending = true; pendingSoulAck = numberLong(projection, "acknowledgedSequence") + 1L; SoulEditClient.begin(soulId); popup.close(UiModal.CloseReason.APPLY); rebuildTab(); } });
            position.enabled(!actionPending && can("core.souls") && "SUCCESS".equals(positionReason)); body.add(position);
            // With a blank reason a generic message is shown, otherwise positionBlockLabel turns
            // the detail into text.
            if (!"SUCCESS".equals(positionReason)) body.add(new UiText(positionReason.isBlank() ? soulCopy("position_unavailable", "Positioning is currently unavailable.") : positionBlockLabel(selected), theme().warning()).wrap(true));
            // The popup is closed and advanced by update(0.5F) before the confirm dialog opens.
            UiButton release = new UiButton(soulText("release")).danger(true).action(() -> { popup.close(UiModal.CloseReason.CANCEL); popup.update(0.5F); confirm(soulText("confirm_release"), CoreMenuProtocol.SOUL_RELEASE, soulId); }); release.enabled(can("core.souls")); body.add(release);
            UiButton improve = new UiButton(Component.m_237115_("screen.championscore.soul_improve.open")).action(() -> SoulImproveScreen.open(this, soulId)); improve.enabled(can("core.souls")); body.add(improve);
            // Destination tag is limited to 6 characters; its listener does nothing and the value
            // is read when the button is clicked.
            UiTextField destination = field(Component.m_237115_("screen.championscore.souls.transfer_tag"), "", 6, ignored -> {});
            // Each transfer click sends the soul, the typed tag and a new random UUID.
            UiRow transferRow = new UiRow(); transferRow.gap(6); transferRow.add(new UiField(Component.m_237115_("screen.championscore.souls.transfer_tag"), destination).grow(1.0F)); UiButton transfer = new UiButton(Component.m_237115_("screen.championscore.souls.transfer")).action(() -> { popup.close(UiModal.CloseReason.CANCEL); confirm(Component.m_237110_("screen.championscore.souls.transfer_confirm", destination.value()), CoreMenuProtocol.SOUL_TRANSFER_OFFER, soulId, destination.value(), UUID.randomUUID().toString()); }); transfer.enabled(can("core.souls.transfer")); transfer.grow(0F); transferRow.add(transfer); body.add(transferRow);
            // One label and button per function of the definition; the button is disabled for the
            // function the soul already has.
            for (JsonElement function : array(definition, "functions")) {
                String role = function.getAsString(); body.add(new UiText(soulText("function", role), theme().muted()));
                UiButton functionButton = new UiButton(soulText("set_function", role)).action(() -> { send(CoreMenuProtocol.SOUL_FUNCTION, soulId, role); popup.close(UiModal.CloseReason.APPLY); }); functionButton.enabled(can("core.souls") && !role.equals(text(selected, "function"))); body.add(functionButton);
            }
            // Shows the localized "unconfigured" text when no evolution resource is set, otherwise
            // the cost and resource, for example "500 gold".
            String cost = text(selected, "evolutionResource").isBlank() ? soulText("unconfigured").getString() : numberLong(selected, "evolutionCost") + " " + text(selected, "evolutionResource");
            // Evolution sends the level and evolutionQuote as the popup saw them, and is enabled
            // only below the definition's maxLevel with a resource set.
            UiButton evolve = new UiButton(soulText("evolve", cost)).action(() -> { popup.close(UiModal.CloseReason.CANCEL); popup.update(0.5F); confirm(soulText("confirm_evolve", cost), CoreMenuProtocol.SOUL_EVOLVE, soulId, text(selected, "level"), text(selected, "evolutionQuote")); }); evolve.enabled(can("core.souls") && !text(selected, "evolutionResource").isBlank() && number(selected, "level") < number(definition, "maxLevel")); body.add(evolve);
        } else body.add(new UiText(soulText("item_help"), theme().muted()).wrap(true));
        popup.body(body);
        presentManagementDialog(popup);
    }
    /**
     * Same prefix as soulCopy but without fallback text.
     */
    private static Component soulText(String key, Object... args) { return Component.m_237110_("screen.championscore.souls." + key, args); }

    /** Returns the localized validation key for a clan name and tag submission, or null when it is safe to send. */
    private static String clanCreateProblem(String name, String tag) {
        // Null inputs read as empty and both values are trimmed before checking, matching the
        // trimmed values the create button sends.
        String n = name == null ? "" : name.trim();
        String t = tag == null ? "" : tag.trim();
        if (n.isEmpty()) return "screen.championscore.clan.problem.name_empty";
        if (n.contains(" ")) return "screen.championscore.clan.problem.name_spaces";
        // When the pattern fails, the length decides which key comes back: "ab" gives name_length,
        // while "a-b-c" is in range and gives name_chars.
        if (!n.matches("[A-Za-z0-9_]{3,24}")) return n.length() < 3 || n.length() > 24 ? "screen.championscore.clan.problem.name_length" : "screen.championscore.clan.problem.name_chars";
        if (t.isEmpty()) return "screen.championscore.clan.problem.tag_empty";
        // Tags get the same split over 2 to 6 letters or digits: "X" gives tag_length, "A-B" gives
        // tag_chars.
        if (!t.matches("[A-Za-z0-9]{2,6}")) return t.length() < 2 || t.length() > 6 ? "screen.championscore.clan.problem.tag_length" : "screen.championscore.clan.problem.tag_chars";
        return null;
    }

    /**
     * Without a clan, the page shows the creation form and pending invites; with one, only a
     * button to the settings dialog.
     */
    private UiNode clanView() {
        UiColumn column = new UiColumn();
        column.gap(8);
        pageHeader(column, "clan.page_title", "clan.page_description");
        JsonObject clan = object(projection, "clan");
        if (clan == null) {
            column.add(sectionTitle("screen.championscore.clan.create_title"));
            UiRow nameRow = new UiRow();
            nameRow.gap(6);
            // Listeners write straight into the draft fields, so the typed values survive
            // rebuilds; the checks happen only when the create button is clicked.
            UiTextField name = field(Component.m_237115_("screen.championscore.clan.name_hint"), clanNameDraft, 32, v -> clanNameDraft = v);
            UiTextField tag = field(Component.m_237115_("screen.championscore.clan.tag_hint"), clanTagDraft, 8, v -> clanTagDraft = v);
            name.grow(1F);
            nameRow.add(name);
            nameRow.add(tag);
            column.add(nameRow);
            column.add(new UiText(Component.m_237115_("screen.championscore.clan.rules"), theme().muted()).wrap(true));
            // A validation problem shows a toast and sends nothing; otherwise the trimmed name and
            // tag go to the server.
            column.add(button(Component.m_237115_("screen.championscore.clan.create"), () -> {
                String problem = clanCreateProblem(clanNameDraft, clanTagDraft);
                if (problem != null) {
                    HudManager.toast(Component.m_237115_(problem));
                    return;
                }
                send(CoreMenuProtocol.CLAN_CREATE, clanNameDraft.trim(), clanTagDraft.trim());
            }));
            addInvites(column);
            column.add(emptyState("screen.championscore.no_clan"));
            return column;
        }
        column.add(button(Component.m_237115_("screen.championscore.clan.settings"), this::openClanSettingsDialog));
        return column;
    }

    /**
     * Returns the single shared dialog, or null before createRoot, after clearing the popup
     * markers, scrolling to the top and dropping the old body and actions; callers must set
     * markers and content after this call.
     */
    private UiManagementDialog prepareManagementDialog(Component title) {
        if (managementDialog == null) return null;
        soulInventoryOpen = false; soulDetailsOpen = ""; hubPopupKind = ""; managementDialog.bodyScroll().offset(0.0); managementDialog.clearBody().clearActions().title(title); return managementDialog;
    }

    /**
     * Placement is redone on every show so the dialog follows the current screen size before the
     * skin is applied.
     */
    private void presentManagementDialog(UiManagementDialog value) { if (value == null) return; placeManagementDialog(); ClanControlSkin.apply(value); showModal(value); }

    /**
     * Needs the invite permission and no pending action; players without an id are left out, and a
     * blank name shows the shortened id.
     */
    private void openInviteDialog() {
        if (actionPending || !can("clan.invite")) return;
        UiManagementDialog popup = prepareManagementDialog(Component.m_237115_("screen.championscore.clan.invite_dialog")); if (popup == null) return;
        UiColumn body = new UiColumn();
        body.gap(8);
        body.add(new UiText(Component.m_237115_("screen.championscore.clan.invite_help"), theme().muted()).wrap(true));
        ArrayList<UiSearchSelect.Item<String>> players = new ArrayList<>();
        for (JsonElement entry : array(projection, "onlinePlayers")) { JsonObject candidate = object(entry); String id = text(candidate, "id"); String name = text(candidate, "name"); if (!id.isBlank()) players.add(new UiSearchSelect.Item<>(id, Component.m_237113_(name.isBlank() ? shortId(id) : name), name)); }
        UiSearchSelect<String> target = new UiSearchSelect<String>().items(players).selected(targetDraft).emptyMessage(Component.m_237115_("screen.championscore.clan.no_players")).onSelected(value -> targetDraft = value);
        body.add(new UiField(Component.m_237115_("screen.championscore.clan.player"), target).description(Component.m_237115_("screen.championscore.clan.player_help")));
        popup.body(body);
        // The invite rechecks the permission and needs a chosen player before sending and closing.
        popup.action(button(Component.m_237115_("screen.championscore.clan.invite"), () -> { if (can("clan.invite") && !targetDraft.isBlank()) { send(CoreMenuProtocol.CLAN_INVITE, targetDraft); popup.close(UiModal.CloseReason.APPLY); } }));
        presentManagementDialog(popup);
    }

    /**
     * Nothing opens when the member is not in the clan's members; deniedDraft starts as a copy of
     * the member's current restrictions.
     */
    private void openMemberDialog(String memberId) {
        JsonObject clan = object(projection, "clan"), member = findMember(clan, memberId); if (member == null) return;
        selectedMember = memberId;
        String displayName = text(member, "name").isBlank() ? shortId(memberId) : text(member, "name");
        UiManagementDialog popup = prepareManagementDialog(Component.m_237110_("screen.championscore.member_dialog", displayName)); if (popup == null) return; UiColumn body = new UiColumn(); body.gap(8);
        body.add(new UiText(Component.m_237110_("screen.championscore.member_identity", displayName, roleLabel(text(member, "role"))), theme().text()));
        body.add(new UiText(Component.m_237110_("screen.championscore.member_status", Component.m_237115_("screen.championscore.member." + (member.has("online") && member.get("online").getAsBoolean() ? "online" : "offline"))), theme().muted()));
        boolean owner = memberId.equals(text(clan, "owner"));
        Set<String> deniedDraft = new LinkedHashSet<>(); for (JsonElement denied : array(member, "denied")) deniedDraft.add(text(denied));
        // Role assignment is offered only for non-owners; saving sends the member, native role,
        // custom role (blank for none) and the restriction draft as a JSON array.
        if (can("clan.roles") && !owner) {
            UiSearchSelect<String> nativeRole = new UiSearchSelect<String>().items(List.of(new UiSearchSelect.Item<>("MEMBER", roleLabel("MEMBER"), "member"), new UiSearchSelect.Item<>("OFFICER", roleLabel("OFFICER"), "officer"))).selected(text(member, "role")); body.add(new UiField(Component.m_237115_("screen.championscore.member.basic_role"), nativeRole));
            ArrayList<UiSearchSelect.Item<String>> choices = new ArrayList<>(); choices.add(new UiSearchSelect.Item<>("", roleUi("none"), "none nenhum")); choices.addAll(customRoleItems());
            UiSearchSelect<String> customRole = new UiSearchSelect<String>().items(choices).selected(text(member, "customRole")); customRole.emptyMessage(Component.m_237115_("screen.championscore.role.no_roles"));
            body.add(new UiField(Component.m_237115_("screen.championscore.member.custom_role"), customRole).description(Component.m_237115_("screen.championscore.member.custom_role_help")));
            body.add(new UiText(roleUi("assignment_help"), theme().muted()).wrap(true));
            // Refreshes as the custom role choice changes, showing the grants of the selected role
            // or the none hint.
            body.add(liveText(() -> customRole.selected().isBlank() ? roleUi("none_help") : roleGrants(customRole.selected())));
            popup.action(new UiButton(roleUi("save_member")).action(() -> { send(CoreMenuProtocol.CLAN_ROLE, memberId, nativeRole.selected(), customRole.selected(), new Gson().toJson(deniedDraft)); popup.close(UiModal.CloseReason.APPLY); }));
        }
        // For a non-owner, each restriction toggle edits deniedDraft, which the save button sends;
        // for the owner viewing their own entry, each restriction is a button that sends the
        // flipped value at once.
        if (can("clan.roles") && (!owner || memberId.equals(playerId()))) {
            body.add(new UiText(Component.m_237115_("screen.championscore.member.restrictions"), theme().text()));
            UiColumn restrictions = new UiColumn(); restrictions.gap(4);
            // Fixed set of seven core permissions that can be restricted per member.
            for (String key : List.of("core.build", "core.break", "core.interact", "core.power", "core.refuel", "core.storage.deposit", "core.storage.withdraw")) {
                if (!owner) restrictions.add(new UiToggle(permissionLabel(key).m_6881_().m_130946_(": ").m_7220_(roleUi("restricted"))).checked(deniedDraft.contains(key)).onChanged(checked -> { if (checked) deniedDraft.add(key); else deniedDraft.remove(key); }));
                else { boolean denied = StreamSupport.stream(array(member, "denied").spliterator(), false).anyMatch(entry -> key.equals(text(entry))); Component restrictionLabel = permissionLabel(key).m_6881_().m_130946_(": ").m_7220_(roleUi(denied ? "restricted" : "inherited")); var toggle = new UiButton(restrictionLabel); toggle.danger(denied); toggle.action(() -> { send(CoreMenuProtocol.CLAN_MEMBER_DENIED, memberId, key, Boolean.toString(!denied)); popup.close(UiModal.CloseReason.APPLY); }); restrictions.add(toggle); }
            }
            body.add(restrictions);
        }
        // Shown to the clan owner or role managers for non-owners; the button sends the opposite
        // of the current recruit flag.
        if (!owner && (text(clan, "owner").equals(playerId()) || can("clan.roles"))) { boolean recruits = member.has("recruit") && member.get("recruit").getAsBoolean(); body.add(new UiText(Component.m_237115_("screen.championscore.member.recruit_title"), theme().text())); var recruitToggle = new UiButton(Component.m_237115_(recruits ? "screen.championscore.member.recruit_on" : "screen.championscore.member.recruit_off")); recruitToggle.action(() -> { send(CoreMenuProtocol.CLAN_MEMBER_RECRUIT, memberId, Boolean.toString(!recruits)); popup.close(UiModal.CloseReason.APPLY); }); body.add(recruitToggle); body.add(new UiText(Component.m_237115_("screen.championscore.member.recruit_help"), theme().muted()).wrap(true)); }
        // Ownership transfer is offered only to the current owner, with physical access, for
        // another member, and goes through confirm.
        if (!owner && physicalAccess() && text(clan, "owner").equals(playerId())) body.add(new UiButton(Component.m_237115_("screen.championscore.clan.transfer")).action(() -> { popup.close(UiModal.CloseReason.CANCEL); confirm(Component.m_237115_("screen.championscore.confirm_transfer"), CoreMenuProtocol.CLAN_TRANSFER, memberId); }));
        if (!owner && can("clan.kick")) body.add(new UiButton(Component.m_237115_("screen.championscore.clan.kick")).danger(true).action(() -> { popup.close(UiModal.CloseReason.CANCEL); confirm(Component.m_237115_("screen.championscore.confirm_kick"), CoreMenuProtocol.CLAN_KICK, memberId); }));
        popup.body(body);
        presentManagementDialog(popup);
    }
    private static Component roleUi(String key, Object... args) { return Component.m_237110_("screen.championscore.roles_ui." + key, args); }
    /**
     * Lists one card per custom role with its member count and granted permissions, plus buttons
     * to create roles and edit tags.
     */
    private void openRoleDialog() {
        UiManagementDialog popup = prepareManagementDialog(roleUi("title")); if (popup == null) return; UiColumn body = new UiColumn(); body.gap(8);
        body.add(new UiText(roleUi("overview"), theme().muted()).wrap(true)); body.add(new UiButton(roleUi("new")).action(this::openCreateRoleDialog)); body.add(new UiButton(Component.m_237115_("screen.championscore.role.tags")).action(this::openRoleTagDialog)); body.add(new UiText(roleUi("native_help"), theme().muted()).wrap(true));
        if (array(projection, "customRoles").isEmpty()) body.add(new UiText(roleUi("empty"), theme().muted()).wrap(true));
        for (JsonElement entry : array(projection, "customRoles")) { JsonObject role = object(entry); String name = text(role, "name"); UiColumn card = new UiColumn(); card.gap(4); card.add(new UiText(Component.m_237113_(name).m_130946_("  ").m_7220_(roleUi("count", number(role, "members"))), theme().text()).wrap(true)); card.add(new UiText(roleGrants(name), theme().muted()).wrap(true)); card.add(new UiButton(roleUi("edit", name)).action(() -> openRoleEditor(name))); card.add(new UiButton(roleUi("members")).action(() -> openRoleMembers(name))); body.add(card); }
        popup.body(body); presentManagementDialog(popup);
    }
    /**
     * Names must trim to 2 to 20 letters, digits, underscores or hyphens; anything else shows a
     * toast and keeps the popup open.
     */
    private void openCreateRoleDialog() {
        UiManagementDialog popup = prepareManagementDialog(roleUi("new")); if (popup == null) return; UiColumn body = new UiColumn(); body.gap(8);
        UiTextField name = field(Component.m_237115_("screen.championscore.role_hint"), "", 20, ignored -> {}); body.add(new UiField(Component.m_237115_("screen.championscore.role.new"), name)); body.add(new UiText(roleUi("create_help"), theme().muted()).wrap(true));
        popup.body(body); popup.action(new UiButton(Component.m_237115_("screen.championscore.role.create")).action(() -> { if (!name.value().trim().matches("[A-Za-z0-9_-]{2,20}")) { HudManager.toast(Component.m_237115_("screen.championscore.role.invalid")); return; } send(CoreMenuProtocol.CLAN_CUSTOM_ROLE, name.value().trim()); popup.close(UiModal.CloseReason.APPLY); }));
        presentManagementDialog(popup);
    }
    /**
     * Every clan member is a button marked with a check when they hold the role; clicking replaces
     * this popup with that member's dialog.
     */
    private void openRoleMembers(String role) {
        UiManagementDialog popup = prepareManagementDialog(roleUi("members_of", role)); if (popup == null) return; UiColumn body = new UiColumn(); body.gap(6); body.add(new UiText(roleUi("members_help"), theme().muted()).wrap(true));
        for (JsonElement entry : array(object(projection, "clan"), "members")) { JsonObject member = object(entry); String id = text(member, "id"); boolean assigned = role.equals(text(member, "customRole")); String name = text(member, "name").isBlank() ? shortId(id) : text(member, "name"); body.add(new UiButton(Component.m_237113_((assigned ? "✓ " : "") + name).m_130946_(" · ").m_7220_(text(member, "customRole").isBlank() ? roleUi("none") : Component.m_237113_(text(member, "customRole")))).action(() -> openMemberDialog(id))); }
        popup.body(body); presentManagementDialog(popup);
    }
    /**
     * The grant set starts from the role's stored permissions; toggles are grouped by the "clan.",
     * "core." and "siege." prefixes, with group keys such as "group.clan" built by dropping the
     * trailing dot.
     */
    private void openRoleEditor(String roleName) {
        UiManagementDialog popup = prepareManagementDialog(roleUi("edit", roleName)); if (popup == null) return; UiColumn body = new UiColumn(); body.gap(6); Set<String> grants = new LinkedHashSet<>();
        for (JsonElement entry : array(projection, "customRoles")) if (roleName.equals(text(object(entry), "name"))) for (JsonElement grant : array(object(entry), "permissions")) grants.add(text(grant));
        body.add(new UiText(roleUi("permissions_help"), theme().muted()).wrap(true));
        for (String prefix : List.of("clan.", "core.", "siege.")) { body.add(new UiText(roleUi("group." + prefix.substring(0, prefix.length() - 1)), theme().accent())); for (JsonElement entry : array(projection, "permissionCatalog")) { String key = text(entry); if (!key.startsWith(prefix)) continue; var toggle = new UiToggle(permissionLabel(key)); toggle.checked(grants.contains(key)).onChanged(checked -> { if (checked) grants.add(key); else grants.remove(key); }); body.add(toggle); } }
        body.add(new UiButton(Component.m_237115_("screen.championscore.role.delete")).danger(true).action(() -> openDeleteRoleDialog(roleName))); popup.body(body);
        // Saved grants are rebuilt in catalog order and only include catalog entries, then sent as
        // a JSON array string.
        popup.action(new UiButton(roleUi("save_permissions")).action(() -> { JsonArray visible = new JsonArray(); for (JsonElement permission : array(projection, "permissionCatalog")) if (grants.contains(text(permission))) visible.add(text(permission)); send(CoreMenuProtocol.CLAN_PERMISSION, roleName, visible.toString()); popup.close(UiModal.CloseReason.APPLY); })); presentManagementDialog(popup);
    }
    /**
     * Native roles get ids "native:" plus the lower-case role name, followed by custom roles; the
     * first item is the starting choice. The one-element array lets the lambdas change the
     * selection, and picking a role loads its native tag or, for a custom role, its own tag.
     */
    private void openRoleTagDialog() {
        UiManagementDialog popup = prepareManagementDialog(Component.m_237115_("screen.championscore.role.tags")); if (popup == null) return; UiColumn body = new UiColumn(); body.gap(6); ArrayList<UiSearchSelect.Item<String>> roles = new ArrayList<>(); for (var role : ClanRole.values()) roles.add(new UiSearchSelect.Item<>("native:" + role.name().toLowerCase(Locale.ROOT), roleLabel(role.name()), role.name())); roles.addAll(customRoleItems()); final String[] selected = {roles.get(0).id()};
        UiTextField tag = field(Component.m_237115_("screen.championscore.role.tag_hint"), text(object(projection, "nativeRoleTags"), selected[0]), 12, ignored -> {});
        UiSearchSelect<String> picker = new UiSearchSelect<String>().items(roles).selected(selected[0]).onSelected(value -> { selected[0] = value; String current = text(object(projection, "nativeRoleTags"), value); for (JsonElement e : array(projection, "customRoles")) if (value.equals(text(object(e), "name"))) current = text(object(e), "tag"); tag.value(current); });
        body.add(new UiField(Component.m_237115_("screen.championscore.role.selected"), picker)); body.add(new UiField(Component.m_237115_("screen.championscore.role.tag_hint"), tag)); body.add(new UiText(Component.m_237115_("screen.championscore.role.tag_help"), theme().muted()).wrap(true));
        popup.body(body); popup.action(new UiButton(Component.m_237115_("screen.championscore.role.tag_save")).action(() -> { send(CoreMenuProtocol.CLAN_ROLE_TAG, selected[0], tag.value()); popup.close(UiModal.CloseReason.APPLY); })); presentManagementDialog(popup);
    }
    /**
     * The summary shows the role's member count, or 0 when the role is not found; replacements
     * default to "native:member" and leave out the role being deleted.
     */
    private void openDeleteRoleDialog(String role) {
        UiManagementDialog popup = prepareManagementDialog(Component.m_237115_("screen.championscore.role.delete")); if (popup == null) return; int members = 0; for (JsonElement e : array(projection, "customRoles")) if (role.equals(text(object(e), "name"))) members = number(object(e), "members"); UiColumn body = new UiColumn(); body.gap(6); body.add(new UiText(Component.m_237110_("screen.championscore.role.delete_summary", role, members), theme().text()).wrap(true));
        ArrayList<UiSearchSelect.Item<String>> choices = new ArrayList<>(); choices.add(new UiSearchSelect.Item<>("native:member", roleUi("none"), "member none")); for (UiSearchSelect.Item<String> item : customRoleItems()) if (!role.equals(item.id())) choices.add(item); final String[] replacement = {"native:member"}; body.add(new UiField(Component.m_237115_("screen.championscore.role.replacement"), new UiSearchSelect<String>().items(choices).selected(replacement[0]).onSelected(v -> replacement[0] = v)));
        popup.body(body); popup.action(new UiButton(Component.m_237115_("screen.championscore.role.delete")).danger(true).action(() -> { popup.close(UiModal.CloseReason.CANCEL); confirm(Component.m_237110_("screen.championscore.role.delete_confirm", role, replacement[0].equals("native:member") ? roleUi("none") : Component.m_237113_(replacement[0])), CoreMenuProtocol.CLAN_DELETE_ROLE, role, replacement[0]); })); presentManagementDialog(popup);
    }

    /**
     * Fields start from the clan's current name, tag and description; customizing needs the
     * permission and no pending action, and leave goes through confirm.
     */
    private void openClanSettingsDialog() {
        JsonObject clan = object(projection, "clan");
        UiManagementDialog popup = prepareManagementDialog(Component.m_237115_("screen.championscore.clan.settings_dialog"));
        if (popup == null) return;
        UiColumn body = new UiColumn(); body.gap(8); body.add(new UiText(Component.m_237115_("screen.championscore.clan.settings_help"), theme().muted()).wrap(true)); body.add(new UiText(Component.m_237110_("screen.championscore.clan.settings_identity", text(clan, "name"), text(clan, "tag")), theme().text()).wrap(true)); UiTextField name = field(Component.m_237115_("screen.championscore.clan.name_hint"), text(clan, "name"), 24, ignored -> {}); UiTextField tag = field(Component.m_237115_("screen.championscore.clan.tag_hint"), text(clan, "tag"), 6, ignored -> {}); UiTextField description = field(Component.m_237115_("screen.championscore.clan.description"), text(clan, "description"), 80, ignored -> {}); body.add(new UiField(Component.m_237115_("screen.championscore.clan.name_hint"), name)); body.add(new UiField(Component.m_237115_("screen.championscore.clan.tag_hint"), tag)); body.add(new UiField(Component.m_237115_("screen.championscore.clan.description"), description));
        UiButton customize = new UiButton(Component.m_237115_("screen.championscore.clan.customize")).action(() -> { send(CoreMenuProtocol.CLAN_CUSTOMIZE, name.value(), tag.value(), description.value()); popup.close(UiModal.CloseReason.APPLY); }); customize.enabled(!actionPending && can("clan.customize")); if (!customize.enabled()) body.add(new UiText(Component.m_237115_("screen.championscore.hub.permission_required"), theme().muted()).wrap(true)); body.add(customize); popup.body(body); popup.action(new UiButton(Component.m_237115_("screen.championscore.leave")).danger(true).action(() -> { popup.close(UiModal.CloseReason.CANCEL); confirm(Component.m_237115_("screen.championscore.confirm_leave"), CoreMenuProtocol.CLAN_LEAVE); }));
        // Only the owner gets dissolve, whose confirmation adds the storage note when stored items
        // exist; others see an owner-required hint.
        if (text(clan, "owner").equals(playerId())) popup.action(new UiButton(Component.m_237115_("screen.championscore.dissolve")).danger(true).action(() -> { popup.close(UiModal.CloseReason.CANCEL); confirm(withStorageNote(Component.m_237115_("screen.championscore.confirm_dissolve"), "screen.championscore.clan.storage_dissolve_warning"), CoreMenuProtocol.CLAN_DISSOLVE); })); else body.add(new UiText(Component.m_237115_("screen.championscore.hub.owner_required"), theme().muted()).wrap(true));
        presentManagementDialog(popup);
    }

    /**
     * Builds one card per core, or only the detailCore one when set; the live text lines look the
     * core up again on every refresh, so state, energy and upgrade countdowns change without a
     * rebuild.
     */
    private UiNode coreView() {
        UiColumn column = new UiColumn(); column.gap(8); pageHeader(column, "core.page_title", "core.page_description"); JsonArray cores = array(projection, "cores");
        // With no cores the page stops after the empty state.
        if (cores.size() == 0) { column.add(emptyState("screen.championscore.no_core")); return column; }
        for (JsonElement element : cores) { JsonObject core = object(element); if (!detailCore.isBlank() && !detailCore.equals(text(core, "id"))) continue; UiPanel card = new UiClanSurface(theme(), false, this::tabAccent); card.padding(8); card.grow(0); UiColumn details = new UiColumn(); details.gap(5);
            // Maximum energy is forced to at least 1 so the ratio never divides by zero; energy
            // 250 of 1000 draws a bar at 0.25.
            details.add(new UiText(Component.m_237110_("screen.championscore.core_line", shortId(text(core, "id")), number(core, "level")), theme().text())); details.add(new UiText(Component.m_237110_("screen.championscore.core_identifier", shortId(text(core, "id"))), theme().muted())); details.add(liveText(() -> Component.m_237110_("screen.championscore.core_state", stateLabel(text(findProjection("cores", text(core, "id")), "state"))))); long maxEnergy = Math.max(1L, numberLong(core, "maxEnergy")); UiRow energy = new UiRow(); energy.gap(6); var energyProgress = new UiProgressBar((float) numberLong(core, "energy") / maxEnergy); energyProgress.grow(1F); energy.add(energyProgress); var energyLabel = new UiText(Component.m_237110_("screen.championscore.energy", numberLong(core, "energy"), maxEnergy), theme().muted()).wrap(true).maxLines(1); energyLabel.shrink(0F); energy.add(energyLabel); details.add(energy); details.add(liveText(() -> { JsonObject current = findProjection("cores", text(core, "id")); return Component.m_237110_("screen.championscore.core_operation", Component.m_237115_(current.has("protectionActive") && current.get("protectionActive").getAsBoolean() ? "screen.championscore.core_on" : "screen.championscore.core_off"), numberLong(current, "energy"), numberLong(current, "maxEnergy")); }));
            // Integrity uses the same at-least-1 guard. Power toggling is blocked in UNDER_SIEGE,
            // UPGRADING, BREACHED and RECOVERY, upgrade while a pendingLevel is above 0, and the
            // pending countdown is upgradeComplete minus the projection clock, clamped at 0. The
            // dismantle hint key comes from dismantleResult and is also shown as text when the
            // button is disabled.
            long max = Math.max(1L, numberLong(core, "maxIntegrity")); UiRow integrity = new UiRow(); integrity.gap(6); var progress = new UiProgressBar((float) numberLong(core, "integrity") / max); progress.grow(1F); integrity.add(progress); var integrityLabel = new UiText(Component.m_237110_("screen.championscore.integrity", numberLong(core, "integrity"), max), theme().muted()).wrap(true).maxLines(1); integrityLabel.shrink(0F); integrity.add(integrityLabel); details.add(integrity); details.add(new UiText(Component.m_237110_("screen.championscore.core_location", dimensionLabel(text(core, "dimension")), number(core, "x"), number(core, "y"), number(core, "z")), theme().muted())); details.add(new UiText(Component.m_237110_("screen.championscore.core_protection", number(core, "protectionRadius")), theme().muted())); if (core.has("nextLevel")) details.add(new UiText(Component.m_237110_("screen.championscore.core_next", number(core, "nextLevel"), text(core, "nextResource"), numberLong(core, "nextCost"), duration(numberLong(core, "upgradeTicks")), number(core, "nextRadius"), number(core, "nextLayers")), theme().muted()).wrap(true)); else details.add(new UiText(Component.m_237115_("screen.championscore.core_max"), theme().muted())); if (number(core, "pendingLevel") > 0) details.add(liveText(() -> { JsonObject current = findProjection("cores", text(core, "id")); return number(current, "pendingLevel") > 0 ? Component.m_237110_("screen.championscore.core_pending", number(current, "pendingLevel"), duration(Math.max(0L, numberLong(current, "upgradeComplete") - numberLong(projection, "clock")))) : Component.m_237110_("screen.championscore.core_state", text(current, "state")); })); JsonArray windows = array(core, "raidWindows"); if (windows.size() > 0) { details.add(new UiText(Component.m_237110_("screen.championscore.core_schedule", scheduleSummary(windows)), theme().muted()).wrap(true)); } UiRow actions = new UiRow(); actions.gap(6); boolean blocked = switch (text(core, "state")) {case "UNDER_SIEGE", "UPGRADING", "BREACHED", "RECOVERY" -> true; default -> false;}; boolean powerBlocked = blocked; boolean protectionActive = core.has("protectionActive") && core.get("protectionActive").getAsBoolean(); actions.add(button(Component.m_237115_(protectionActive ? "screen.championscore.core.deactivate" : "screen.championscore.core.activate"), () -> confirm(Component.m_237115_(protectionActive ? "screen.championscore.core.confirm_deactivate" : "screen.championscore.core.confirm_activate"), CoreMenuProtocol.CORE_POWER, Boolean.toString(!protectionActive))).enabled(can("core.power") && physicalAccess() && !powerBlocked)); actions.add(button(Component.m_237115_("screen.championscore.upgrade"), () -> openUpgradeDialog(core)).enabled(can("core.upgrade") && core.has("nextLevel") && number(core, "pendingLevel") == 0)); details.add(actions); JsonObject storage = projection.has("clanStorage") && projection.get("clanStorage").isJsonObject() ? projection.getAsJsonObject("clanStorage") : null; if (storage != null && storage.has("enabled") && storage.get("enabled").getAsBoolean()) { details.add(new UiText(Component.m_237110_("screen.championscore.core.storage_usage", numberLong(storage, "used"), numberLong(storage, "capacity")), theme().muted())); UiButton open = button(Component.m_237115_("screen.championscore.core.storage"), () -> send(CoreMenuProtocol.CORE_STORAGE)); open.enabled(!actionPending && physicalAccess()); open.tooltip(Component.m_237115_(physicalAccess() ? "screen.championscore.core.storage_hint" : "screen.championscore.core.storage_remote")); details.add(open); } if (can("core.raid_windows")) { details.add(button(Component.m_237115_("screen.championscore.raid.manage"), () -> openScheduleDialog(core))); } UiButton dismantle = button(Component.m_237115_("screen.championscore.core.dismantle"), () -> confirm(withStorageNote(Component.m_237115_("screen.championscore.core.dismantle_confirm"), "screen.championscore.core.storage_kept"), CoreMenuProtocol.CORE_DISMANTLE, text(core, "id"))); dismantle.danger(true); dismantle.enabled(!actionPending && core.has("canDismantle") && core.get("canDismantle").getAsBoolean()); String dismantleReason = switch (text(core, "dismantleResult")) { case "NO_PERMISSION" -> "screen.championscore.hub.owner_required"; case "INVALID_STATE" -> "screen.championscore.hub.travel_core_blocked"; default -> "screen.championscore.core.dismantle_hint"; }; dismantle.tooltip(Component.m_237110_(dismantleReason, ClientKeyBindings.OPEN_CORE.m_90863_())); details.add(dismantle); if (!dismantle.enabled()) details.add(new UiText(Component.m_237110_(dismantleReason, ClientKeyBindings.OPEN_CORE.m_90863_()), theme().muted()).wrap(true)); card.add(details); column.add(card); } column.add(new UiText(Component.m_237115_("screen.championscore.core.schedule_hint"), theme().muted()).wrap(true)); return column; }

    /**
     * Shows the current and next level with stats and cost, and sends the level, cost and resource
     * as strings from the same core object the dialog displayed.
     */
    private void openUpgradeDialog(JsonObject core) {
        UiManagementDialog popup = prepareManagementDialog(Component.m_237115_("screen.championscore.core.upgrade_dialog")); if (popup == null || core == null) return;
        UiColumn body = new UiColumn(); body.gap(8); body.add(new UiText(Component.m_237115_("screen.championscore.core.upgrade_help"), theme().muted()).wrap(true)); body.add(new UiText(Component.m_237110_("screen.championscore.core.current_level", number(core, "level")), theme().text())); body.add(new UiText(Component.m_237110_("screen.championscore.core.next_level", number(core, "nextLevel")), theme().text())); body.add(new UiText(Component.m_237110_("screen.championscore.core.upgrade_stats", number(core, "nextIntegrity"), number(core, "nextRadius"), number(core, "nextLayers")), theme().muted()).wrap(true)); body.add(new UiText(Component.m_237110_("screen.championscore.core.upgrade_cost", numberLong(core, "nextCost"), text(core, "nextResource"), duration(numberLong(core, "upgradeTicks"))), theme().muted()).wrap(true)); popup.body(body); popup.action(new UiButton(Component.m_237115_("screen.championscore.upgrade")).action(() -> { send(CoreMenuProtocol.CORE_UPGRADE, text(core, "level"), text(core, "nextCost"), text(core, "nextResource")); popup.close(UiModal.CloseReason.APPLY); })); presentManagementDialog(popup);
    }

    /** Opens the raid-schedule editor in a focused management dialog. */
    private void openScheduleDialog(JsonObject core) {
        if (core == null) return;
        UiManagementDialog popup = prepareManagementDialog(Component.m_237115_("screen.championscore.raid.dialog"));
        if (popup == null) return;
        // Stored windows use zero-based days and minutes of day; day 2 with start 90 and end 150
        // becomes the row "3", "01:30", "02:30".
        scheduleDrafts = new ArrayList<>();
        for (JsonElement raw : array(core, "raidWindows")) {
            JsonObject window = object(raw);
            scheduleDrafts.add(new RaidDraft(Integer.toString(number(window, "day") + 1), clock(number(window, "start")), clock(number(window, "end"))));
        }
        // An empty schedule still opens with one row so there is something to edit.
        if (scheduleDrafts.isEmpty()) scheduleDrafts.add(new RaidDraft("1", "00:00", "01:00"));
        populateScheduleDialog(popup);
        presentManagementDialog(popup);
    }

    /**
     * Rebuilds the whole dialog from scheduleDrafts; adding or removing a row calls this again,
     * and the drafts keep what was typed.
     */
    private void populateScheduleDialog(UiManagementDialog popup) {
        popup.clearBody().clearActions();
        UiColumn body = new UiColumn(); body.gap(8);
        body.add(new UiText(Component.m_237115_("screen.championscore.raid.help"), theme().muted()).wrap(true));
        body.add(new UiText(Component.m_237115_("screen.championscore.raid.world_time"), theme().muted()).wrap(true));
        // Hidden until a save fails the checks; the popup stays open so the player can fix the
        // rows.
        UiText error = new UiText(Component.m_237119_(), theme().warning()); error.wrap(true); error.visible(false); body.add(error);
        for (int index = 0; index < scheduleDrafts.size(); index++) {
            RaidDraft draft = scheduleDrafts.get(index); UiRow row = new UiRow(); row.gap(4);
            UiTextField day = field(Component.m_237115_("screen.championscore.raid.day"), draft.day, 2, value -> draft.day = value);
            UiTextField start = field(Component.m_237115_("screen.championscore.raid.start"), draft.start, 5, value -> draft.start = value);
            UiTextField end = field(Component.m_237115_("screen.championscore.raid.end"), draft.end, 5, value -> draft.end = value);
            row.add(new UiField(Component.m_237115_("screen.championscore.raid.day"), day).grow(1F)); row.add(new UiField(Component.m_237115_("screen.championscore.raid.start"), start).grow(1F)); row.add(new UiField(Component.m_237115_("screen.championscore.raid.end"), end).grow(1F));
            // Remove buttons appear only with two or more rows, so at least one row always
            // remains.
            if (scheduleDrafts.size() > 1) { final int remove = index; row.add(new UiButton(Component.m_237113_("−")).action(() -> { scheduleDrafts.remove(remove); populateScheduleDialog(popup); })); }
            body.add(row);
        }
        // At most 32 rows can be added.
        body.add(new UiButton(Component.m_237115_("screen.championscore.raid.add")).action(() -> { if (scheduleDrafts.size() < 32) { scheduleDrafts.add(new RaidDraft("1", "00:00", "01:00")); populateScheduleDialog(popup); } }));
        popup.body(body);
        popup.action(new UiButton(Component.m_237115_("screen.championscore.raid.save")).action(() -> {
            String[] values = new String[scheduleDrafts.size() * 3];
            // Each row must have a day from 1 to 7, two valid clock times and different start and
            // end, and any bad row stops the save; start after end passes. Rows are flattened into
            // triples, so "1", "22:00", "02:00" is sent as "0", "1320", "120".
            for (int i = 0; i < scheduleDrafts.size(); i++) { RaidDraft scheduleDraft = scheduleDrafts.get(i); int parsedDay = parseDay(scheduleDraft.day), startMinute = parseClock(scheduleDraft.start), endMinute = parseClock(scheduleDraft.end); if (parsedDay < 0 || startMinute < 0 || endMinute < 0 || startMinute == endMinute) { error.value(Component.m_237115_("screen.championscore.raid.invalid")); error.visible(true); return; } values[i * 3] = Integer.toString(parsedDay); values[i * 3 + 1] = Integer.toString(startMinute); values[i * 3 + 2] = Integer.toString(endMinute); }
            send(CoreMenuProtocol.CORE_RAID_WINDOWS, values); popup.close(UiModal.CloseReason.APPLY);
        }));
        // Clearing sends the raid-window action with no fields, which send encodes as an empty
        // payload.
        popup.action(new UiButton(Component.m_237115_("screen.championscore.raid.clear")).danger(true).action(() -> { popup.close(UiModal.CloseReason.CANCEL); confirm(Component.m_237115_("screen.championscore.raid.clear_confirm"), CoreMenuProtocol.CORE_RAID_WINDOWS); }));
    }

    /** Lets the player pick a siege target and the souls to bring in one dialog. */
    private void openSiegeDeclareDialog() {
        // Rebuilt on every soul toggle so the checkbox labels and the capacity line follow the
        // draft.
        UiManagementDialog popup = prepareManagementDialog(Component.m_237115_("screen.championscore.siege.declare_dialog")); if (popup == null) return;
        UiColumn body = new UiColumn(); body.gap(8); body.add(new UiText(Component.m_237115_("screen.championscore.siege.declare_help"), theme().muted()).wrap(true));
        ArrayList<UiSearchSelect.Item<String>> targets = new ArrayList<>();
        for (JsonElement entry : array(projection, "siegeTargets")) { JsonObject candidate = object(entry); String id = text(candidate, "id"); targets.add(new UiSearchSelect.Item<>(id, Component.m_237113_(text(candidate, "name")), text(candidate, "name"))); }
        var target = new UiSearchSelect<String>().items(targets).selected(siegeTargetDraft).emptyMessage(Component.m_237115_("screen.championscore.siege.no_targets")).onSelected(value -> siegeTargetDraft = value);
        body.add(new UiField(Component.m_237115_("screen.championscore.siege.target"), target));
        // Souls picked earlier that are no longer available are dropped from the draft before
        // drawing.
        JsonObject soulData = object(projection, "souls"); Set<String> available = new HashSet<>(); for (JsonElement element : array(soulData, "offensiveCandidates")) if (soulFlag(object(element), "available")) available.add(text(object(element), "id")); siegeSoulDraft.retainAll(available);
        body.add(liveText(() -> Component.m_237110_("screen.championscore.siege.team_capacity", siegeSoulDraft.size(), 16))); body.add(new UiText(Component.m_237115_("screen.championscore.siege.team_help"), theme().muted()).wrap(true));
        // A click removes a picked soul, or adds it while fewer than 16 are picked, and reopens
        // the dialog.
        for (JsonElement element : array(soulData, "offensiveCandidates")) { JsonObject candidate = object(element); String id = text(candidate, "id"); UiButton choice = new UiButton(Component.m_237113_((siegeSoulDraft.contains(id) ? "[✓] " : "[ ] ") + text(candidate, "name"))).action(() -> { if (!siegeSoulDraft.remove(id) && siegeSoulDraft.size() < 16) siegeSoulDraft.add(id); openSiegeDeclareDialog(); }); choice.enabled(available.contains(id) && can("core.souls")); body.add(choice); }
        // Needs a target; the fields are the target id followed by the picked soul ids in pick
        // order, and they are sent only after confirm.
        popup.body(body); popup.action(new UiButton(Component.m_237115_("screen.championscore.siege.declare")).action(() -> { if (!siegeTargetDraft.isBlank()) { popup.close(UiModal.CloseReason.CANCEL); List<String> fields = new ArrayList<>(); fields.add(siegeTargetDraft); fields.addAll(siegeSoulDraft); confirm(Component.m_237115_("screen.championscore.confirm_declare"), CoreMenuProtocol.SIEGE_DECLARE, fields.toArray(String[]::new)); } })); presentManagementDialog(popup);
    }

    /**
     * Shows a prepare button when siege declaring is allowed and a core exists, then one card per
     * siege that passes the detail and history filters.
     */
    private UiNode siegeView() {
        UiColumn column = new UiColumn(); column.gap(8); pageHeader(column, "siege.page_title", "siege.page_description"); column.add(new UiText(Component.m_237115_("screen.championscore.siege.flow_hint"), theme().muted()).wrap(true));
        JsonArray cores = array(projection, "cores"); if (can("siege.declare") && cores.size() > 0) column.add(button(Component.m_237115_("screen.championscore.siege.prepare"), this::openSiegeDeclareDialog));
        JsonArray sieges = array(projection, "sieges"); if (sieges.size() == 0) { column.add(emptyState("screen.championscore.no_siege")); return column; }
        // The side is chosen by comparing the player's clan id with the attacker id. The layer
        // line shows min(layers, layer + 1), so layer 2 of 3 reads "3 / 3", and a roster warning
        // appears when an ongoing siege lists the player on neither their own side's list.
        UiColumn list = new UiColumn(); list.gap(5); for (JsonElement element : sieges) { JsonObject siege = object(element); if (!detailSiege.isBlank() && !detailSiege.equals(text(siege, "id")) || siegeHistory == SiegePresentation.ongoing(text(siege, "state"))) continue; UiPanel row = new UiClanSurface(theme(), false, this::tabAccent); row.padding(8); row.grow(0); UiColumn info = new UiColumn(); info.gap(4); boolean attacker = text(object(projection, "clan"), "id").equals(text(siege, "attacker")); info.add(new UiText(Component.m_237110_(attacker ? "screen.championscore.siege.attacking" : "screen.championscore.siege.defending", text(siege, attacker ? "defenderName" : "attackerName")), SiegePresentation.color(text(siege, "state"))).wrap(true)); info.add(new UiSiegeTimeline(() -> text(findProjection("sieges", text(siege, "id")), "state"))); info.add(liveText(() -> Component.m_237110_("screen.championscore.siege_line", shortId(text(siege, "id")), siegeStateLabel(text(findProjection("sieges", text(siege, "id")), "state"))))); info.add(liveText(() -> { JsonObject current = findProjection("sieges", text(siege, "id")); return Component.m_237110_("screen.championscore.siege_detail", Math.min(number(current, "layers"), number(current, "layer") + 1), number(current, "layers"), duration(numberLong(current, "phaseRemaining"))); })); info.add(liveText(() -> { JsonObject current = findProjection("sieges", text(siege, "id")); return Component.m_237115_(SiegePresentation.objective(text(current, "state"), attacker)); })); if (siege.has("coreX")) info.add(new UiText(Component.m_237110_("screen.championscore.siege.target_location", text(siege, "dimension"), number(siege, "coreX"), number(siege, "coreY"), number(siege, "coreZ")), theme().muted()).wrap(true)); else if (siege.has("zoneX")) info.add(new UiText(Component.m_237110_("screen.championscore.siege.search_area", text(siege, "dimension"), number(siege, "zoneX"), number(siege, "zoneZ"), number(siege, "zoneRadius")), theme().warning()).wrap(true)); if (siege.has("deviceX")) info.add(new UiText(Component.m_237110_("screen.championscore.siege.device_location", number(siege, "deviceX"), number(siege, "deviceY"), number(siege, "deviceZ")), theme().muted()).wrap(true)); if (SiegePresentation.ongoing(text(siege, "state")) && !array(siege, attacker ? "attackers" : "defenders").asList().stream().anyMatch(id -> id.getAsString().equals(text(projection, "player")))) info.add(new UiText(Component.m_237115_("screen.championscore.siege.not_roster"), theme().warning()).wrap(true)); info.add(new UiText(Component.m_237110_("screen.championscore.siege_rosters", array(siege, "attackers").size(), array(siege, "defenders").size()), theme().muted())); row.add(info); list.add(row); }
        // The empty state is repeated here because the filters can leave no rows even when sieges
        // exist.
        if (list.children().isEmpty()) list.add(emptyState("screen.championscore.no_siege")); column.add(list);
        return column;
    }

    /**
     * Invites show the clan id shortened to eight characters, with accept and decline sending that
     * id.
     */
    private void addInvites(UiColumn column) { JsonArray invites = array(projection, "invites"); if (invites.size() == 0) return; column.add(sectionTitle("screen.championscore.clan.invites")); for (JsonElement element : invites) { JsonObject invite = object(element); String clan = text(invite, "clan"); UiRow row = new UiRow(); row.gap(6); UiText label = new UiText(Component.m_237110_("screen.championscore.invite_line", shortId(clan)), theme().muted()); label.grow(1F); row.add(label); row.add(button(Component.m_237115_("screen.championscore.accept"), () -> send(CoreMenuProtocol.CLAN_ACCEPT, clan))); row.add(button(Component.m_237115_("screen.championscore.decline"), () -> send(CoreMenuProtocol.CLAN_DECLINE, clan))); column.add(row); } }

    /**
     * Title and description keys get the screen.championscore. prefix; the description is capped
     * at three lines.
     */
    private void pageHeader(UiColumn column, String titleKey, String descriptionKey) { column.add(new UiText(Component.m_237115_("screen.championscore." + titleKey), theme().text())); column.add(new UiText(Component.m_237115_("screen.championscore." + descriptionKey), theme().muted()).wrap(true).maxLines(3)); }
    private UiText sectionTitle(String key) { return new UiText(Component.m_237115_(key), theme().text()); }
    /**
     * Joins the two texts with " · " when the subtitle is not blank.
     */
    private UiText sectionTitleText(Component title, Component subtitle) { String heading = title == null ? "" : title.getString(); String detail = subtitle == null ? "" : subtitle.getString(); return new UiText(Component.m_237113_(heading + (detail.isBlank() ? "" : " · " + detail)), theme().text()); }
    private UiText emptyState(String key) { return new UiText(Component.m_237115_(key), theme().muted()).wrap(true); }
    private UiTextField field(Component hint, String value, int maxLength, Consumer<String> listener) { return new UiTextField().hint(hint).value(value).maxLength(maxLength).onChanged(listener); }
    /**
     * Enabled state is fixed when the button is built, so the click handler checks actionPending
     * again before running the action.
     */
    private UiButton button(Component label, Runnable action) { UiButton value = new UiButton(label).action(() -> { if (!actionPending && action != null) action.run(); }); value.enabled(!actionPending); return value; }

    /**
     * Sends are dropped while another is pending, when this session is not the active one, or when
     * the action needs physical access the player lacks. Fields are joined by U+001F into UTF-8,
     * with no fields giving zero bytes, and the returned sequence is recorded before the hub is
     * rebuilt to show the waiting state.
     */
    private void send(ResourceLocation action, String... fields) {
        if (actionPending || action == null) return;
        if (!sessionId().equals(ClientUiSessions.activeId())) return;
        if (!physicalAccess() && CoreMenuProtocol.requiresPhysicalAccess(action)) { HudManager.toast(Component.m_237115_("screen.championscore.access.remote")); return; }
        actionPending = true;
        pendingSinceMs = System.currentTimeMillis();
        byte[] payload = fields == null || fields.length == 0 ? new byte[0] : String.join("\u001f", fields).getBytes(StandardCharsets.UTF_8);
        long sequence = ClientUiSessions.action(action, payload);
        pendingActionSequence = sequence;
        if (selectedTab == 5) pendingSoulAck = sequence;
        if (root() != null) { rebuildTab(); root().invalidate(); }
    }

    /**
     * The note is added only when clan storage reports more than zero used, and it carries that
     * count in gold text.
     */
    private Component withStorageNote(Component message, String noteKey) {
        JsonObject storage = projection.has("clanStorage") && projection.get("clanStorage").isJsonObject() ? projection.getAsJsonObject("clanStorage") : null;
        long used = storage == null ? 0L : numberLong(storage, "used");
        if (used <= 0L) return message;
        return message.m_6881_().m_130946_(" ").m_7220_(Component.m_237110_(noteKey, used).m_130940_(ChatFormatting.GOLD));
    }

    /**
     * Hides the management dialog fully before showing the confirm dialog. For dissolve and
     * dismantle, the projection's destructiveNonce is added as the last field; a blank nonce shows
     * a toast and requests a refresh instead, and the nonce is removed once actionPending is set
     * after the send.
     */
    private void confirm(Component message, ResourceLocation action, String... fields) {
        if (dialog == null || actionPending) return;
        if (managementDialog != null) { managementDialog.close(UiModal.CloseReason.APPLY); managementDialog.update(1F); managementDialog.visible(false); }
        soulInventoryOpen = false; soulDetailsOpen = "";
        message = ClanControlSkin.text(message);
        dialog.message(message);
        dialog.confirm(() -> {
            if (CoreMenuProtocol.CLAN_DISSOLVE.equals(action) || CoreMenuProtocol.CORE_DISMANTLE.equals(action)) {
                String nonce = text(projection, "destructiveNonce");
                if (nonce.isBlank()) { HudManager.toast(Component.m_237115_("screen.championscore.hub.confirm_refresh")); send(CoreMenuProtocol.REFRESH); return; }
                String[] confirmed = Arrays.copyOf(fields, fields.length + 1); confirmed[fields.length] = nonce; send(action, confirmed);
                if (actionPending) projection.remove("destructiveNonce");
            } else send(action, fields);
        });
        // Wrapped message lines at font line height (9) plus 2 px spacing
        int w = Math.min(420, Math.max(1, f_96543_ - 24)); int messageHeight = f_96547_.m_92923_(message, Math.max(1, w - 48)).size() * (9 + 2); int h = Math.min(Math.max(140, messageHeight + 76), Math.max(1, f_96544_ - 24));
        // The size from the line above, worked through: with f_96543_ 480 the width is 420, text
        // wraps at 372 px, three lines add 33 px, and the height is the larger of 140 and 109,
        // capped by f_96544_ minus 24; the dialog is then centred.
        menuRoot.place(dialog, new UiRect(Math.max(0, (f_96543_ - w) / 2), Math.max(0, (f_96544_ - h) / 2), w, h));
        ClanControlSkin.apply(dialog); showModal(dialog); if (root() != null) root().invalidate();
    }

    /**
     * Background updates follow their own path. Other updates wait for the ack of the pending
     * action, then clear the pending state, toast a failed status, refresh the open popup, and
     * rebuild.
     */
    @Override protected void onSessionUpdate() {
        String previousStatus = status;
        JsonObject previousSouls = object(projection, "souls");
        readProjection(sessionPayload());
        // Background payloads keep the old status and rebuild only when the stable projection
        // changed and nothing blocks it, otherwise leaving the flag for the tick; the soul popup
        // is rebuilt only when the souls object itself changed.
        if (projection.has("background") && projection.get("background").getAsBoolean()) { status = previousStatus; backgroundRebuildPending = !renderedProjection.equals(stableProjection(projection)); if (backgroundRebuildPending && !actionPending && !editingOrOverlayActive()) rebuildTab(); if (!Objects.equals(previousSouls, object(projection, "souls"))) refreshSoulPopup(); return; }
        // A missing ackSequence, or one below the pending sequence, means the answer has not
        // arrived, so the update is not applied to the view yet.
        if (pendingActionSequence >= 0L && (!projection.has("ackSequence") || numberLong(projection, "ackSequence") < pendingActionSequence)) return;
        boolean answeredOwnAction = actionPending;
        actionPending = false;
        pendingSoulAck = -1L;
        pendingActionSequence = -1L;
        String ackStatus = projection.has("ackStatus") ? text(projection, "ackStatus") : status;
        // Toasts only when this screen was waiting for an answer and the status is neither blank
        // nor SUCCESS in any case.
        if (answeredOwnAction && ackStatus != null && !ackStatus.isBlank() && !"SUCCESS".equalsIgnoreCase(ackStatus)) HudManager.toast(statusLabel(ackStatus));
        if (managementDialog != null && managementDialog.open()) {
            String kind = hubPopupKind;
            // Core and transfer popups are rebuilt in place; the clan popup closes once a clan
            // exists, for example after creating or joining one.
            if (kind.equals("screen.championscore.hub.core_controls")) hubPopup(kind, this::coreView);
            else if (kind.equals("screen.championscore.hub.transfer_title")) hubPopup(kind, this::soulsView);
            else if (kind.equals("screen.championscore.tab.clan") && object(projection, "clan") != null) managementDialog.close(UiModal.CloseReason.APPLY);
        }
        refreshSoulPopup();
        rebuildTab();
    }
    /**
     * The inventory takes priority over a details popup; nothing happens when the management
     * dialog is closed.
     */
    private void refreshSoulPopup() { if (managementDialog == null || !managementDialog.open()) return; if (soulInventoryOpen) openSoulInventory(); else if (!soulDetailsOpen.isBlank()) openSoulDialog(soulDetailsOpen); }
    /**
     * A "CORE:" or "SIEGE:" detail is read as a state after its prefix of 5 or 6 characters; any
     * other detail becomes a "blocked_" key in lower case with the raw detail as fallback, and a
     * blank detail uses the reason instead.
     */
    private Component positionBlockLabel(JsonObject soul) { String detail = text(soul, "positionBlockDetail"); if (detail.startsWith("CORE:")) return Component.m_237110_("screen.championscore.core_state", stateLabel(detail.substring(5))); if (detail.startsWith("SIEGE:")) return Component.m_237115_("screen.championscore.tab.siege").m_6881_().m_130946_(": ").m_7220_(stateLabel(detail.substring(6))); return detail.isBlank() ? statusLabel(text(soul, "positionBlockReason")) : soulCopy("blocked_" + detail.toLowerCase(Locale.ROOT), detail); }
    /**
     * Empty payloads are ignored; text that is not a JSON object, or fails to parse, becomes the
     * status while the previous projection is kept.
     */
    private void readProjection(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return;
        try { JsonElement parsed = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)); if (parsed.isJsonObject()) { projection = parsed.getAsJsonObject(); status = text(projection, "status"); } else status = new String(bytes, StandardCharsets.UTF_8); }
        catch (RuntimeException ignored) { status = new String(bytes, StandardCharsets.UTF_8); }
    }
    /**
     * Releases only when an action is pending and the rejected sequence is at or past the awaited
     * one, or none was recorded; the status, lower-cased, selects the message key.
     */
    @Override protected void onActionRejected(long sequence, String action, String ackStatus) { if (actionPending && (pendingActionSequence < 0L || sequence >= pendingActionSequence)) releasePending(Component.m_237115_("screen.championscore.ack." + ackStatus.toLowerCase(Locale.ROOT))); }
    /**
     * Clears all three pending fields together so no later check still sees an old sequence.
     */
    private void releasePending(Component message) { actionPending = false; pendingSoulAck = -1L; pendingActionSequence = -1L; if (message != null) HudManager.toast(message); rebuildTab(); if (root() != null) root().invalidate(); }

    /**
     * Releases a pending action once more than 8000 ms have passed since the send, then retries a
     * deferred background rebuild.
     */
    @Override public void m_86600_() {
        super.m_86600_();
        if (actionPending && System.currentTimeMillis() - pendingSinceMs > PENDING_TIMEOUT_MS) releasePending(Component.m_237115_("screen.championscore.ack.timeout"));
        if (backgroundRebuildPending && !actionPending && !editingOrOverlayActive()) rebuildTab();
    }

    /**
     * Returns without calling the superclass when SoulEditClient.preservesSession reports this
     * session id; otherwise defers to the superclass.
     */
    @Override public void m_7861_() { if (SoulEditClient.preservesSession(sessionId())) return; super.m_7861_(); }

    /**
     * Deep copy without the clock, status, background and ack keys and without each siege's
     * countdowns, so two payloads that differ only in those compare equal and cause no rebuild.
     */
    static JsonObject stableProjection(JsonObject source) {
        JsonObject result = source.deepCopy();
        for (String key : List.of("clock", "status", "background", "acknowledgedSequence", "ackAction", "ackStatus", "ackSequence")) result.remove(key);
        for (JsonElement value : array(result, "sieges")) { object(value).remove("remaining"); object(value).remove("phaseRemaining"); }
        return result;
    }

    /**
     * Without physical access only clan.invite, clan.customize and clan.dissolve can pass; any
     * permission must also appear in the projection's permission list.
     */
    private boolean can(String permission) {
        if (!physicalAccess() && !Set.of("clan.invite", "clan.customize", "clan.dissolve").contains(permission)) return false;
        for (JsonElement element : array(projection, "permissions")) if (permission.equals(text(element))) return true;
        return false;
    }
    /**
     * Known permissions map to their own key; anything else uses the unknown key with the raw
     * string as argument, and null becomes "".
     */
    private static Component permissionLabel(String permission) {
        String key = switch (permission == null ? "" : permission) {
            case "clan.view" -> "screen.championscore.permission.clan.view"; case "clan.invite" -> "screen.championscore.permission.clan.invite"; case "clan.recruit" -> "screen.championscore.permission.clan.recruit"; case "clan.kick" -> "screen.championscore.permission.clan.kick"; case "clan.roles" -> "screen.championscore.permission.clan.roles"; case "clan.customize" -> "screen.championscore.permission.clan.customize"; case "clan.dissolve" -> "screen.championscore.permission.clan.dissolve"; case "core.place" -> "screen.championscore.permission.core.place"; case "core.upgrade" -> "screen.championscore.permission.core.upgrade"; case "core.raid_windows" -> "screen.championscore.permission.core.raid_windows"; case "core.power" -> "screen.championscore.permission.core.power"; case "core.refuel" -> "screen.championscore.permission.core.refuel"; case "core.build" -> "screen.championscore.permission.core.build"; case "core.break" -> "screen.championscore.permission.core.break"; case "core.interact" -> "screen.championscore.permission.core.interact"; case "core.storage.deposit" -> "screen.championscore.permission.core.storage.deposit"; case "core.storage.withdraw" -> "screen.championscore.permission.core.storage.withdraw"; case "core.souls" -> "screen.championscore.permission.core.souls"; case "core.souls.transfer" -> "screen.championscore.permission.core.souls.transfer"; case "siege.declare" -> "screen.championscore.permission.siege.declare"; default -> "screen.championscore.permission.unknown"; }; return Component.m_237110_(key, permission == null ? "" : permission);
    }
    private static String permissionLabelText(String permission) { return permissionLabel(permission).getString(); }
    /**
     * A missing physicalAccess key counts as remote access.
     */
    private boolean physicalAccess() { return projection.has("physicalAccess") && projection.get("physicalAccess").getAsBoolean(); }
    private Component accessLabel() { return Component.m_237115_(physicalAccess() ? "screen.championscore.access.physical" : "screen.championscore.access.remote"); }
    /**
     * Each custom role item uses the role name as id, label and search text.
     */
    private List<UiSearchSelect.Item<String>> customRoleItems() { ArrayList<UiSearchSelect.Item<String>> items = new ArrayList<>(); for (JsonElement entry : array(projection, "customRoles")) { String name = text(object(entry), "name"); items.add(new UiSearchSelect.Item<>(name, Component.m_237113_(name), name)); } return items; }
    private JsonObject findMember(JsonObject clan, String id) { if (clan == null || id == null) return null; for (JsonElement entry : array(clan, "members")) if (id.equals(text(object(entry), "id"))) return object(entry); return null; }
    /**
     * A blank name asks the player to select a role, a known role lists its permission labels
     * joined by commas or "—" when empty, and an unknown one shows not_found.
     */
    private Component roleGrants(String roleName) { if (roleName == null || roleName.isBlank()) return Component.m_237115_("screen.championscore.role.select"); for (JsonElement entry : array(projection, "customRoles")) { JsonObject definition = object(entry); if (!roleName.equals(text(definition, "name"))) continue; String grants = StreamSupport.stream(array(definition, "permissions").spliterator(), false).map(CoreMenuScreen::text).map(CoreMenuScreen::permissionLabelText).collect(Collectors.joining(", ")); return Component.m_237110_("screen.championscore.role.grants", grants.isBlank() ? "—" : grants); } return Component.m_237115_("screen.championscore.role.not_found"); }
    /**
     * Compared without regard to case; any value other than OWNER or OFFICER, including null, is
     * labelled as a member.
     */
    private static Component roleLabel(String role) { return Component.m_237115_("screen.championscore.role." + ("OWNER".equalsIgnoreCase(role) ? "owner" : "OFFICER".equalsIgnoreCase(role) ? "officer" : "member")); }
    /**
     * Known core states get their own key; others keep the raw state text inside the unknown
     * message.
     */
    private static Component stateLabel(String state) { String normalized = state == null ? "" : state.toLowerCase(Locale.ROOT); return switch (normalized) { case "active", "low_energy", "grace", "vulnerable", "upgrading", "under_siege", "breached", "recovery", "provider_paused", "disabled", "no_energy" -> Component.m_237115_("screen.championscore.state." + normalized); default -> Component.m_237110_("screen.championscore.state.unknown", state == null ? "" : state); }; }
    /**
     * Same scheme for siege states under the siege.state. prefix.
     */
    private static Component siegeStateLabel(String state) { String normalized = state == null ? "" : state.toLowerCase(Locale.ROOT); return switch (normalized) { case "declared", "notice", "ready_check", "deployment", "arming", "active", "disarmed", "breached", "defended", "cancelled", "interrupted", "recovery" -> Component.m_237115_("screen.championscore.siege.state." + normalized); default -> Component.m_237110_("screen.championscore.siege.state.unknown", state == null ? "" : state); }; }
    /**
     * The three vanilla dimensions get translated names; any other id is shown as it is, and null
     * gives empty text.
     */
    private static Component dimensionLabel(String dimension) { if (dimension == null) return Component.m_237119_(); return switch (dimension) { case "minecraft:overworld" -> Component.m_237115_("screen.championscore.dimension.overworld"); case "minecraft:the_nether" -> Component.m_237115_("screen.championscore.dimension.nether"); case "minecraft:the_end" -> Component.m_237115_("screen.championscore.dimension.end"); default -> Component.m_237113_(dimension); }; }
    private String playerId() { return text(projection, "player"); }
    /**
     * Null maps to the "invalid" result key; other values are lower-cased.
     */
    private static Component statusLabel(String value) { return Component.m_237115_("screen.championscore.result." + (value == null ? "invalid" : value.toLowerCase(Locale.ROOT))); }
    /**
     * Twenty ticks per second and negatives clamp to zero, so 73200 ticks give "1:01:00"; hours
     * are not wrapped at 24.
     */
    private static String duration(long ticks) { long seconds = Math.max(0L, ticks) / 20L; return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60); }

    /**
     * Returns an empty object rather than null, so live text suppliers can read from it safely
     * after an entry disappears.
     */
    private JsonObject findProjection(String collection, String id) { for (JsonElement entry : array(projection, collection)) { JsonObject value = object(entry); if (id.equals(text(value, "id"))) return value; } return new JsonObject(); }

    /**
     * Shows the content at build time, then asks for it again each time 0.25 seconds of frame
     * delta have built up.
     */
    private UiText liveText(Supplier<Component> content) { return new UiText(content.get(), theme().muted()) { private float elapsed; @Override protected void updateSelf(float delta) { elapsed += delta; if (elapsed >= 0.25F) { elapsed = 0F; value(content.get()); } } }.wrap(true); }
    /**
     * Days are shown one-based with clock times, for example "1 00:00-01:00, 3 12:00-13:30".
     */
    private static String scheduleSummary(JsonArray windows) { StringBuilder value = new StringBuilder(); for (JsonElement element : windows) { JsonObject window = object(element); if (value.length() > 0) value.append(", "); value.append(number(window, "day") + 1).append(' ').append(clock(number(window, "start"))).append('-').append(clock(number(window, "end"))); } return value.toString(); }
    /**
     * The dialog takes at most 660 by 410, leaving a 24 px horizontal and 28 px vertical margin on
     * small screens, and is centred, with offsets clamped at 0.
     */
    private void placeManagementDialog() { if (menuRoot == null || managementDialog == null) return; int dialogWidth = Math.min(660, Math.max(1, f_96543_ - 24)); int dialogHeight = Math.min(410, Math.max(1, f_96544_ - 28)); menuRoot.place(managementDialog, new UiRect(Math.max(0, (f_96543_ - dialogWidth) / 2), Math.max(0, (f_96544_ - dialogHeight) / 2), dialogWidth, dialogHeight)); }
    /**
     * Keeps the raw typed text so invalid input is not lost between rebuilds; checking happens
     * only on save.
     */
    private static final class RaidDraft { private String day, start, end; private RaidDraft(String day, String start, String end) { this.day = day; this.start = start; this.end = end; } }
    /**
     * Minutes clamp to 0 through 1439, so 1500 shows as "23:59" and -5 as "00:00".
     */
    private static String clock(int minutes) { int value = Math.max(0, Math.min(1439, minutes)); return String.format(Locale.ROOT, "%02d:%02d", value / 60, value % 60); }
    /**
     * Days 1 to 7 become 0 to 6; "0", "8", null or text that is not a number give -1.
     */
    private static int parseDay(String value) { try { int day = Integer.parseInt(value.trim()); return day >= 1 && day <= 7 ? day - 1 : -1; } catch (RuntimeException ignored) { return -1; } }
    /**
     * Needs one or two hour digits, a colon and two minute digits: "9:05" gives 545, while "24:00"
     * and "12:5" give -1.
     */
    private static int parseClock(String value) { if (value == null || !value.matches("\\d{1,2}:\\d{2}")) return -1; try { String[] parts = value.split(":", -1); int hour = Integer.parseInt(parts[0]), minute = Integer.parseInt(parts[1]); return hour >= 0 && hour < 24 && minute >= 0 && minute < 60 ? hour * 60 + minute : -1; } catch (RuntimeException ignored) { return -1; } }
    /**
     * Blank or null ids show "—", and longer ids keep their first eight characters.
     */
    private static String shortId(String value) { return value == null || value.isBlank() ? "—" : value.length() <= 8 ? value : value.substring(0, 8); }
    /**
     * Missing keys and JSON nulls read as the empty string.
     */
    private static String text(JsonObject object, String key) { return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : ""; }
    private static String text(JsonElement element) { return element != null && !element.isJsonNull() ? element.getAsString() : ""; }
    /**
     * A missing key makes get return null, and the exception from reading it, like that of a value
     * that is not a number, is caught and gives 0.
     */
    private static int number(JsonObject object, String key) { try { return object == null ? 0 : object.get(key).getAsInt(); } catch (RuntimeException ignored) { return 0; } }
    /**
     * Same defaults as number, for long values.
     */
    private static long numberLong(JsonObject object, String key) { try { return object == null ? 0L : object.get(key).getAsLong(); } catch (RuntimeException ignored) { return 0L; } }
    /**
     * Returns null unless the key holds a JSON object, which is why callers check for null.
     */
    private static JsonObject object(JsonObject object, String key) { return object != null && object.has(key) && object.get(key).isJsonObject() ? object.getAsJsonObject(key) : null; }
    /**
     * Unlike the keyed form, this returns an empty object for non-objects, so chained reads give
     * defaults.
     */
    private static JsonObject object(JsonElement element) { return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject(); }
    /**
     * Missing or non-array values give a new empty array, so loops over them simply do nothing.
     */
    private static JsonArray array(JsonObject object, String key) { return object != null && object.has(key) && object.get(key).isJsonArray() ? object.getAsJsonArray(key) : new JsonArray(); }
}
