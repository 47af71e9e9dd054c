/*
 * Runs a client-side editor over a JSON snapshot of one base's souls, keeping edits in per-soul
 * drafts until the user applies them. The constructor deep-copies the snapshot, and readData
 * splits its entries into placed souls (summaries) and inventory items. Buttons, numeric fields
 * and mouse gestures change a copy of the selected draft's placement, record a before/after pair
 * in one shared history, and ask the server for an edit lock on that soul. Applying validates
 * every dirty draft, waits until the projection lists a lock for each one, then sends the
 * placements as one save message or as per-soul stages plus a commit. serverUpdate matches
 * acknowledgements for locks, saves and management actions against stored sequence numbers, then
 * replaces the snapshot and rebuilds the local maps. The render and renderWorld methods draw the
 * panels, dialog, ghost mobs and route boxes from this same state.
 */
package com.melvora.core.client.soul;

import com.melvora.core.api.ui.CoreMenuProtocol;
import com.melvora.core.client.TerritoryRenderer;
import com.melvora.core.server.soul.SoulPlacement;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

/** Client-side editor for placing and routing the souls of a base; edits stay in local drafts until applied. */
public final class BaseSoulEditScreen extends Screen {
    /**
     * Read once at construction from the same client field that validateLifecycle checks again, so
     * the screen stops ticking and renewing locks once the client's level changes.
     */
    private final ClientLevel world;
    private final SoulEditorCameraController camera;
    /**
     * Drafts are keyed by soul UUID and are only added in readData from the projection's
     * selectedDetail, so a soul can be edited only after the server has sent its detail.
     */
    private final SoulEditorDrafts drafts = new SoulEditorDrafts();
    /**
     * One undo/redo stack shared by every soul; each change carries its soul id, which undo uses
     * to switch the selection back to that soul.
     */
    private final SoulEditorBaseHistory history = new SoulEditorBaseHistory();
    /**
     * summaries holds placed souls by id string, merged with their full entries; inventory holds
     * entries whose state is ITEM. Insertion order is the server's order, which the left list
     * shows as-is.
     */
    private final Map<String, JsonObject> summaries = new LinkedHashMap<>(), inventory = new LinkedHashMap<>();
    /**
     * Client-only preview mobs by soul id, created lazily by ghost() and discarded on a management
     * acknowledgement or in cleanup.
     */
    private final Map<String, Mob> ghosts = new HashMap<>();
    /**
     * Maps the sequence number returned by SoulEditClient.send to the soul id, so serverUpdate can
     * tie a lock acknowledgement back to its soul; requestLock checks the values so one soul has
     * at most one request in flight.
     */
    private final Map<Long, String> lockRequests = new HashMap<>();
    /**
     * Working copies frozen when apply starts; they are what gets sent and what becomes confirmed
     * on success, and they are cleared on success or failure.
     */
    private final Map<String, JsonObject> submitted = new LinkedHashMap<>();
    /**
     * Save payloads still to be sent; sendNextStage removes one per successful acknowledgement.
     */
    private final Deque<JsonObject> stages = new ArrayDeque<>();
    /**
     * Property fields by placement key; fillFields writes into them and numeric reads from them by
     * the same key.
     */
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    private final List<Button> propertyButtons = new ArrayList<>();
    /**
     * Lets fillFields and render find a property button by its translation key to relabel or
     * enable it.
     */
    private final Map<Button, String> propertyKeys = new LinkedHashMap<>();
    /**
     * Shared buffer for renderWorld, backed by a 4096-byte builder and flushed after the base
     * area, after each ghost and after each route.
     */
    private final MultiBufferSource.BufferSource buffer = MultiBufferSource.m_109898_(new BufferBuilder(4096));
    private EditBox search;
    private JsonObject root, projection;
    /**
     * selected is a soul UUID string or empty; a non-empty dialog means the confirmation modal is
     * open and most input is routed to it.
     */
    private String selected = "", query = "", status = "", dialog = "";
    private Runnable confirmation;
    /**
     * filter is 0 (all), 1 (placed only) or 2 (inventory only); targetSlot is zero-based and shown
     * one-based; listOffset counts rows, and rightOffset counts pixels.
     */
    private int selectedPoint, listOffset, rightOffset, targetSlot, filter, leftWidth, rightWidth, rightX, inspectorTab;
    private int propertyBottom, propertyTop, footerTop;
    private Button applyButton, discardButton, equipSelectedButton, cameraButton;
    /**
     * filling and rebuilding stop field listeners from turning programmatic text writes into
     * edits; applying and waitingLocks track the save flow, and cleaned makes most entry points
     * return early once cleanup has run.
     */
    private boolean leftOpen = true, rightOpen = true, snap = true, cleaned, filling, applying, waitingLocks, rebuilding;
    /**
     * A value of -1 means no request is outstanding; busy() treats any manageSequence of 0 or more
     * as an open management request.
     */
    private long saveSequence = -1L, manageSequence = -1L, lastRenewTick;
    private ResourceLocation manageAction;
    private String manageSoul = "";
    private SoulEditorTools.Tool tool = SoulEditorTools.Tool.TERRAIN;
    /**
     * A non-null gestureBefore marks a drag in progress and holds the draft as it was when the
     * drag began, so each drag step and any cancel start from it.
     */
    private JsonObject gestureBefore;
    private Vec3 gesturePoint;
    private Double gestureParameter;
    private double gestureAngle;
    private boolean rightMouseFlight, showBaseArea;
    private Button baseAreaButton;

    /**
     * Deep-copies the snapshot so local edits to root do not reach the caller's object.
     */
    public BaseSoulEditScreen(JsonObject fullRoot) {
        super(t("base_title"));
        world = Minecraft.m_91087_().f_91073_;
        root = fullRoot.deepCopy();
        projection = object(root, "soulEditor");
        // The camera is bounded by the base origin, its radius and the projection's vertical
        // limits.
        camera = new SoulEditorCameraController(world, origin(), real(projection, "radius"),
                real(projection, "minY"), real(projection, "maxY"));
        showBaseArea = TerritoryRenderer.visible();
        selected = text(projection, "selectedSoul");
        // readData may clear the selection taken from the projection if that soul is in neither
        // map.
        readData();
    }

    void attachCamera() { camera.attach(); }

    /**
     * When the client check on the next line fails, mouselook is dropped and any drag is reverted
     * rather than committed.
     */
    public void frame() {
        if (cleaned) return;
        if (!Minecraft.m_91087_().m_91302_()) {
            rightMouseFlight = false;
            finishGesture(false);
        }
        // Camera input is suspended while a dialog is open or a text field has focus.
        camera.frame(!dialog.isBlank() || m_7222_() instanceof EditBox);
    }

    boolean relativeMouse(double deltaX, double deltaY) { return camera.relativeMouse(deltaX, deltaY); }

    /**
     * Returns true for the live entity of any soul whose draft is dirty or selected and already
     * has a ghost, so the ghost drawn by renderWorld takes its place. It does so only while this
     * screen is the current one.
     */
    boolean hidesLiveEntity(Entity entity) {
        if (cleaned || Minecraft.m_91087_().f_91080_ != this) return false;
        for (Map.Entry<UUID, SoulEditorDrafts.Draft> entry : drafts.all().entrySet()) {
            String id = entry.getKey().toString();
            if ((entry.getValue().dirty() || id.equals(selected)) && ghosts.containsKey(id)
                    && entity == entity(summaries.get(id))) return true;
        }
        return false;
    }

    /**
     * An update belongs to this editor only if both its session token and base id equal the
     * projection's.
     */
    boolean matches(JsonObject value) {
        return text(value, "token").equals(text(projection, "token"))
                && text(value, "baseId").equals(text(projection, "baseId"));
    }

    /**
     * Fails once cleanup has run, the level or screen has changed, the player check fails, or a
     * camera entity exists but the client is no longer using it.
     */
    boolean validateLifecycle() {
        Minecraft mc = Minecraft.m_91087_();
        return !cleaned && mc.f_91073_ == world && mc.f_91074_ != null && mc.f_91074_.m_6084_()
                && mc.f_91080_ == this
                && (camera.cameraEntity() == null || mc.m_91288_() == camera.cameraEntity());
    }

    /**
     * Rebuilds both maps from scratch. Summary fields are copied over a deep copy of the full
     * entry, so on shared keys the summary wins. Non-item entries without a matching summary are
     * dropped.
     */
    private void readData() {
        summaries.clear(); inventory.clear();
        for (JsonElement e : array(projection, "souls")) {
            JsonObject value = e.getAsJsonObject(); summaries.put(text(value, "id"), value);
        }
        for (JsonElement e : array(object(root, "souls"), "entries")) {
            JsonObject value = e.getAsJsonObject(); String id = text(value, "id");
            if ("ITEM".equals(text(value, "state"))) inventory.put(id, value);
            else if (summaries.containsKey(id)) {
                JsonObject merged = value.deepCopy();
                summaries.get(id).entrySet().forEach(v -> merged.add(v.getKey(), v.getValue()));
                summaries.put(id, merged);
            }
        }
        // A selectedDetail for a placed soul is given a default placement if it has none, then
        // handed to drafts.put, and its ghost is created.
        JsonObject detail = object(projection, "selectedDetail"); String id = text(detail, "id");
        if (!id.isBlank() && summaries.containsKey(id)) {
            detail = detail.deepCopy(); ensurePlacement(detail);
            drafts.put(UUID.fromString(id), detail); ghost(id);
        }
        // If the selected soul is gone, a dirty draft keeps the selection and is flagged
        // NOT_FOUND, which apply() then refuses to send; otherwise the selection is cleared.
        if (!selected.isBlank() && !summaries.containsKey(selected) && !inventory.containsKey(selected)) {
            SoulEditorDrafts.Draft draft = draft(selected);
            if (draft != null && draft.dirty()) draft.conflict("NOT_FOUND"); else selected = "";
        }
    }

    /**
     * Builds a one-point GUARD placement at the live entity's position relative to the origin, or
     * at the origin, using the entity's yaw. Example: radius 20 gives detectionRange 8 and
     * pursuitRange 20; radius 5 gives 5 and 5. A negative radius is clamped to 0.
     */
    private void ensurePlacement(JsonObject detail) {
        if (detail.has("placement") && detail.get("placement").isJsonObject()) return;
        Entity live = entity(detail); Vec3 p = (live == null ? origin() : live.m_20182_()).m_82546_(origin());
        JsonObject point = new JsonObject(); point.addProperty("x", p.f_82479_); point.addProperty("y", p.f_82480_);
        point.addProperty("z", p.f_82481_); point.addProperty("yaw", live == null ? 0f : live.m_146908_());
        point.addProperty("waitTicks", 0); JsonArray points = new JsonArray(); points.add(point);
        JsonObject placement = new JsonObject(); placement.add("points", points);
        placement.addProperty("mode", "GUARD"); placement.addProperty("pingPong", false);
        placement.addProperty("behavior", "AGGRESSIVE"); placement.addProperty("movementSpeed", 1.0D);
        double radius = Math.max(0D, real(projection, "radius"));
        placement.addProperty("detectionRange", Math.min(8D, radius)); placement.addProperty("pursuitRange", radius);
        detail.add("placement", placement);
    }

    /**
     * Lays out every widget from scratch. Any drag is reverted first, and the field and property
     * maps are cleared so they match the new widgets. Width 800 gives a left panel 190 wide
     * (min(190, max(142, 200))) and a right panel 232 wide.
     */
    protected void m_7856_() {
        finishGesture(false); rebuilding = true; m_169413_(); fields.clear(); propertyButtons.clear(); propertyKeys.clear();
        // Under 640 pixels only one side panel may be open, so the right one closes; the toggles
        // below keep this rule.
        if (f_96543_ < 640 && leftOpen && rightOpen) rightOpen = false;
        // The footer takes the bottom 88 pixels, and the list, inspector and viewport all end at
        // footerTop.
        footerTop = f_96544_ - 88;
        leftWidth = leftOpen ? Math.min(190, Math.max(142, f_96543_ / 4)) : 4;
        rightWidth = rightOpen ? Math.min(232, Math.max(184, f_96543_ / 3)) : 4;
        rightX = f_96543_ - rightWidth;
        button(6,6,68,t("filter_0").getString(), () -> { leftOpen = !leftOpen; if (f_96543_ < 640 && leftOpen) rightOpen = false; m_7856_(); }, () -> leftOpen);
        button(f_96543_ - 84,6,78,t("mode_cycle").getString(), () -> { rightOpen = !rightOpen; if (f_96543_ < 640 && rightOpen) leftOpen = false; m_7856_(); }, () -> rightOpen);
        if (leftOpen) {
            search = new EditBox(f_96547_, 8, 36, leftWidth - 16, 18, t("search")); search.m_94199_(64); search.m_94144_(query);
            search.m_257771_(t("search")); search.m_94151_(v -> { query = v; listOffset = 0; }); m_142416_(search);
            // Cycles the filter 0, 1, 2, 0 and returns the list to its first row.
            button(8,58,leftWidth - 16,t("filter_" + filter).getString(), () -> { filter = (filter + 1) % 3; listOffset = 0; m_7856_(); });
            button(8,footerTop - 26,22,"\u2039", () -> page(-1)); button(leftWidth - 30,footerTop - 26,22,"\u203a", () -> page(1));
            // Picks the lowest slot that no placed soul occupies. With 3 slots and souls in slots
            // 0 and 2 it equips into slot 1; with none free it only sets the status.
            equipSelectedButton = button(34,footerTop - 26,leftWidth - 68,t("equip_selected").getString(), () -> {
                int slots = Math.max(0, integer(object(root, "souls"), "slots"));
                for (int slot = 0; slot < slots; slot++) { int candidate = slot; if (summaries.values().stream().noneMatch(v -> integer(v, "slot") == candidate)) { targetSlot = slot; manage(CoreMenuProtocol.SOUL_EQUIP); return; } }
                status = t("slot_occupied").getString();
            });
        }
        if (rightOpen) buildProperties();
        // Tool buttons share one width: width 800 gives min(94, 710 / 8) = 88.
        int y = footerTop + 16, x = 6, unit = Math.min(94, (f_96543_ - 90) / 8);
        for (SoulEditorTools.Tool value : SoulEditorTools.Tool.values()) {
            // Narrow screens get short labels; from 640 pixels the select, terrain and rotate
            // tools use translated names, and the rest keep their enum names.
            String label = value == SoulEditorTools.Tool.SELECT ? "Sel"
                    : value == SoulEditorTools.Tool.TERRAIN ? "T"
                    : value == SoulEditorTools.Tool.ROTATE ? "Rot"
                    : value.name();
            if (f_96543_ >= 640 && (value == SoulEditorTools.Tool.SELECT
                    || value == SoulEditorTools.Tool.TERRAIN || value == SoulEditorTools.Tool.ROTATE)) {
                label = t("tool_" + value.name().toLowerCase(Locale.ROOT)).getString();
            }
            // Switching tools reverts any drag and returns the camera to cursor mode.
            Button control = button(x, y, unit, label, () -> {
                finishGesture(false); tool = value; camera.cursor();
            }, () -> tool == value);
            control.m_257544_(Tooltip.m_257550_(t("tool_" + value.name().toLowerCase(Locale.ROOT)))); x += unit + 2;
        }
        button(x,y,unit,"Ctrl Z", () -> undo(false)); x += unit + 2;
        button(x,y,unit,"Ctrl Y", () -> undo(true)); x += unit + 2;
        button(x,y,Math.min(84,f_96543_ - x - 6),t("snap").getString(), () -> snap = !snap, () -> snap);
        // Clears focus before toggling so that no text field keeps focus while camera input runs.
        cameraButton = button(6,footerTop + 40,112,t("camera_toggle").getString(), () -> {
            finishGesture(false); m_7522_(null); camera.toggle();
        }, () -> camera.isFlight());
        baseAreaButton = button(122,footerTop + 40,Math.min(142,f_96543_ - 128),baseAreaLabel().getString(), this::toggleBaseArea, () -> showBaseArea);
        baseAreaButton.m_257544_(Tooltip.m_257550_(t("base_area_help")));
        // Three action buttons are right-aligned: width 800 gives actionWidth 100 and actionX 486.
        int actionWidth = Math.min(100, (f_96543_ - 20) / 3), actionX = f_96543_ - 3 * actionWidth - 14;
        applyButton = button(actionX,footerTop + 64,actionWidth,t("apply").getString(), this::apply, () -> drafts.dirty());
        discardButton = button(actionX + actionWidth + 4,footerTop + 64,actionWidth,t("discard").getString(), () -> confirm(t("discard_confirm").getString(), this::discard));
        button(actionX + 2 * actionWidth + 8,footerTop + 64,actionWidth,t("exit").getString(), this::requestExit);
        // fillFields runs after rebuilding is cleared, but it sets filling itself, so the new
        // fields' listeners still ignore the values it writes.
        rebuilding = false; fillFields();
    }

    /**
     * Builds the three inspector tabs. The property list is shifted up by rightOffset, and widgets
     * outside the area between propertyTop and the footer are hidden.
     */
    private void buildProperties() {
        int x = rightX + 8, w = rightWidth - 16, tabWidth = (w - 4) / 3;
        String[] tabs = {"mode_cycle", "mode_patrol", "soul"};
        for (int i = 0; i < tabs.length; i++) {
            int tab = i;
            button(x + i * (tabWidth + 2), 52, tabWidth, t(tabs[i]).getString(), () -> {
                inspectorTab = tab; rightOffset = 0; m_7522_(null); m_7856_();
            }, () -> inspectorTab == tab);
        }

        propertyTop = 78;
        // Clamps the scroll to a fixed content height of 138 for the first tab and 204 otherwise.
        // With footerTop 200 on the first tab, the maximum is 78 + 138 - 194 = 22.
        rightOffset = Math.max(0, Math.min(rightOffset, Math.max(0, propertyTop + (inspectorTab == 0 ? 138 : 204) - (footerTop - 6))));
        int y = propertyTop - rightOffset;
        if (inspectorTab == 0) {
            // Cycles GUARD, FIXED, PATROL, GUARD, and any other value goes to GUARD. Any mode
            // other than PATROL trims the route to its first point and reselects it.
            property(x,y,w,"mode_cycle", () -> mutate(d -> { JsonObject p = object(d, "placement"); String mode = text(p, "mode"); String next = mode.equals("GUARD") ? "FIXED" : mode.equals("FIXED") ? "PATROL" : "GUARD"; p.addProperty("mode", next); if (!next.equals("PATROL")) { JsonArray nodes = array(p, "points"); while (nodes.size() > 1) nodes.remove(nodes.size() - 1); selectedPoint = 0; } })); y += 22;
            String[] coords = {"x","z","y","yaw"};
            // Lays out a 2x2 grid: x and z on the first row, y and yaw on the second; y moves down
            // after each odd index.
            for (int i = 0; i < coords.length; i++) { field(x + (i % 2) * (w / 2 + 2), y, w / 2 - 2, coords[i]); if (i % 2 == 1) y += 36; }
            property(x,y,w,"ground",this::ground); y += 22;
            property(x,y,w,"focus",this::focus); y += 22;
        } else if (inspectorTab == 1) {
            property(x,y,w / 2 - 1,"previous", () -> selectPoint(-1)); property(x + w / 2,y,w / 2,"next", () -> selectPoint(1)); y += 22;
            // Up to 16 points: copies the selected point, appends the copy at the end of the
            // route, switches to PATROL and selects the new point.
            property(x,y,w,"route_add", () -> mutate(d -> { JsonArray a = array(object(d, "placement"), "points"); if (a.size() < 16) { object(d, "placement").addProperty("mode", "PATROL"); a.add(a.get(Math.min(selectedPoint, a.size() - 1)).deepCopy()); selectedPoint = a.size() - 1; } })); y += 22;
            // At least one point is kept; the selection is clamped so it still names a point after
            // the removal.
            property(x,y,w,"route_remove", () -> mutate(d -> { JsonArray a = array(object(d, "placement"), "points"); if (a.size() > 1) { a.remove(selectedPoint); selectedPoint = Math.min(selectedPoint, a.size() - 1); } })); y += 22;
            property(x,y,w / 2 - 1,"route_up", () -> reorder(-1)); property(x + w / 2,y,w / 2,"route_down", () -> reorder(1)); y += 22;
            // Toggles between back-and-forth (pingPong) and looping traversal of the route.
            property(x,y,w,"route_loop", () -> mutate(d -> { JsonObject p = object(d, "placement"); p.addProperty("pingPong", !bool(p, "pingPong")); })); y += 22;
            // Cycles YES, NO, AUTO, YES on the point that starts the edited segment; the current
            // value falls back to the placement-wide flight value, then AUTO.
            property(x,y,w,"flight_cycle", () -> mutate(d -> { JsonObject p = object(d, "placement"); int edge = flightEdge(p); JsonObject point = array(p, "points").get(edge).getAsJsonObject(); String current = flightValue(p, edge); point.addProperty("flight", current.equals("YES") ? "NO" : current.equals("NO") ? "AUTO" : "YES"); })); y += 22;
            field(x,y,w,"waitTicks"); y += 36; field(x,y,w,"movementSpeed"); y += 36;
        } else {
            // Cycles PASSIVE, AGGRESSIVE, DEFENDER, PASSIVE; any other value goes to PASSIVE.
            property(x,y,w,"behavior_cycle", () -> mutate(d -> { JsonObject p = object(d, "placement"); String behavior = text(p, "behavior"); String next = behavior.equals("PASSIVE") ? "AGGRESSIVE" : behavior.equals("AGGRESSIVE") ? "DEFENDER" : "PASSIVE"; p.addProperty("behavior", next); })); y += 22;
            field(x,y,w,"detectionRange"); y += 36; field(x,y,w,"pursuitRange"); y += 36;
            // Wraps modulo the slot count (at least 1) and reports the slot one-based.
            property(x,y,w,"slot", () -> { targetSlot = (targetSlot + 1) % Math.max(1, integer(object(root, "souls"), "slots")); status = t("slot_value", targetSlot + 1).getString(); }); y += 22;
            property(x,y,w,"equip", () -> manage(CoreMenuProtocol.SOUL_EQUIP)); y += 22;
            property(x,y,w,"release", () -> manage(CoreMenuProtocol.SOUL_RELEASE)); y += 22;
            property(x,y,w,"function", () -> manage(CoreMenuProtocol.SOUL_FUNCTION)); y += 22;
            property(x,y,w,"evolve", () -> manage(CoreMenuProtocol.SOUL_EVOLVE)); y += 22;
        }
        // Stores the unscrolled content bottom that the mouse wheel uses to clamp rightOffset.
        propertyBottom = y + rightOffset;
        // A field also needs room for the 12-pixel label drawn above it.
        fields.values().forEach(f -> f.f_93624_ = f.m_252907_() - 12 >= propertyTop && f.m_252907_() + 18 <= footerTop - 6);
        propertyButtons.forEach(b -> b.f_93624_ = b.m_252907_() >= propertyTop && b.m_252907_() + 20 <= footerTop - 6);
    }

    /**
     * Each field allows up to 24 characters and writes through numeric(); the listener is muted
     * while fillFields or the layout writes text.
     */
    private void field(int x,int y,int w,String name) {
        EditBox box = new EditBox(f_96547_,x + 4,y + 12,w - 8,18,t("field_" + name)); box.m_94199_(24); box.m_94182_(false); box.m_257544_(Tooltip.m_257550_(t("field_" + name)));
        box.m_94151_(v -> { if (!filling && !rebuilding) numeric(name, v); }); fields.put(name, box); m_142416_(box);
    }
    private Button button(int x,int y,int w,String label,Runnable run) { return button(x,y,w,label,run,() -> false); }
    /**
     * Every button action is ignored while the confirmation dialog is open.
     */
    private Button button(int x,int y,int w,String label,Runnable run,BooleanSupplier active) {
        return m_142416_(BaseEditorUi.button(x,y,w,Component.m_237113_(label),() -> { if (dialog.isBlank()) run.run(); },active));
    }
    /**
     * Property actions are also ignored while a save or management request is pending.
     */
    private void property(int x,int y,int w,String key,Runnable action) { Button b = BaseEditorUi.button(x,y,w,t(key),() -> { if (dialog.isBlank() && !busy()) action.run(); },() -> false); propertyButtons.add(b); propertyKeys.put(b, key); m_142416_(b); }

    /**
     * Rejects non-finite values. Range, pursuit and speed go on the placement; the other keys go
     * on the selected point. Yaw is normalised without snapping, and waitTicks is truncated, so
     * 20.9 is stored as 20. Any runtime failure here, including one inside mutate, becomes the
     * invalid_number status.
     */
    private void numeric(String name,String value) {
        try {
            double number = Double.parseDouble(value); if (!Double.isFinite(number)) throw new NumberFormatException();
            mutate(d -> { JsonObject p = object(d, "placement"); JsonObject node = node(d); if (name.equals("detectionRange") || name.equals("pursuitRange") || name.equals("movementSpeed")) p.addProperty(name, number); else if (name.equals("yaw")) node.addProperty(name, SoulEditorTools.yaw(number, false)); else if (name.equals("waitTicks")) node.addProperty(name, (int) number); else node.addProperty(name, number); });
        } catch (RuntimeException invalid) { status = t("invalid_number").getString(); }
    }

    /**
     * Without a draft every field is blanked. Otherwise the focused field is skipped so text being
     * typed is not overwritten, and the cycling buttons are relabelled from the placement.
     */
    private void fillFields() {
        JsonObject d = detail(); if (d == null) { filling = true; try { fields.values().forEach(f -> f.m_94144_("")); } finally { filling = false; } return; }
        filling = true; try {
            for (Map.Entry<String, EditBox> e : fields.entrySet()) { if (e.getValue().m_93696_()) continue; String k = e.getKey(); JsonObject source = k.equals("detectionRange") || k.equals("pursuitRange") || k.equals("movementSpeed") ? object(d, "placement") : node(d); e.getValue().m_94144_(formatNumber(real(source, k))); }
            JsonObject placement = object(d, "placement");
            propertyKeys.forEach((button, key) -> {
                if (key.equals("mode_cycle")) button.m_93666_(t("mode_value", t("mode_" + text(placement, "mode").toLowerCase(Locale.ROOT))));
                if (key.equals("behavior_cycle")) button.m_93666_(t("behavior_value", t("behavior_" + text(placement, "behavior").toLowerCase(Locale.ROOT))));
                if (key.equals("flight_cycle")) {
                    int edge = flightEdge(placement); int count = array(placement, "points").size();
                    Component mode = t("flight_" + flightValue(placement, edge).toLowerCase(Locale.ROOT));
                    // A segment label names its start and end points one-based: with 3 points and
                    // edge 2 it shows 3 and 1, the segment that closes the loop.
                    button.m_93666_(count > 1 ? t("flight_segment", edge + 1, ((edge + 1) % count) + 1, mode) : t("flight_value", mode));
                }
                if (key.equals("route_loop")) button.m_93666_(t(bool(placement, "pingPong") ? "pingpong" : "loop"));
            });
        } finally { filling = false; }
    }

    /** Formats a number with at most three decimals and no trailing zeros. */
    static String formatNumber(double value) { return BigDecimal.valueOf(value).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString(); }

    /**
     * Picks the segment whose flight setting is edited. In pingPong the last point starts no
     * segment, so with 4 points and point 3 selected pingPong gives 2 and looping gives 3, the
     * segment from point 4 back to point 1.
     */
    private int flightEdge(JsonObject placement) {
        int count = array(placement, "points").size();
        return bool(placement, "pingPong") && count > 1 ? Math.min(selectedPoint, count - 2) : Math.min(selectedPoint, count - 1);
    }

    /**
     * A per-point flight value overrides the placement-wide one, and AUTO is used when both are
     * blank.
     */
    private static String flightValue(JsonObject placement, int index) {
        String mode = text(array(placement, "points").get(index).getAsJsonObject(), "flight");
        if (mode.isBlank()) mode = text(placement, "flight");
        return mode.isBlank() ? "AUTO" : mode;
    }
    /**
     * A save in progress or an unacknowledged management action blocks edits.
     */
    private boolean busy() { return applying || manageSequence >= 0L; }
    /**
     * An empty or malformed id makes UUID parsing throw, which yields null instead.
     */
    private SoulEditorDrafts.Draft draft(String id) { try { return drafts.get(UUID.fromString(id)); } catch (RuntimeException invalid) { return null; } }
    private JsonObject detail() { SoulEditorDrafts.Draft draft = draft(selected); return draft == null ? null : draft.working(); }
    /**
     * Clamps selectedPoint into the route as a side effect, so later reads of selectedPoint stay
     * in range.
     */
    private JsonObject node(JsonObject detail) { JsonArray a = array(object(detail, "placement"), "points"); selectedPoint = Math.max(0, Math.min(selectedPoint, a.size() - 1)); return a.get(selectedPoint).getAsJsonObject(); }
    /**
     * Works copy-on-write: the operation gets a deep copy, and an unchanged result adds no history
     * entry or lock request. A positionBlockReason other than blank or SUCCESS refuses the edit.
     * Unlike startGesture, a blank reason is allowed here.
     */
    private void mutate(Consumer<JsonObject> operation) {
        if (busy() || selected.isBlank()) return; SoulEditorDrafts.Draft draft = draft(selected); if (draft == null) return;
        String reason = text(summaries.get(selected), "positionBlockReason");
        if (!reason.isBlank() && !reason.equals("SUCCESS")) { status = result(reason); return; }
        JsonObject before = draft.working(), after = before.deepCopy(); operation.accept(after); if (before.equals(after)) return;
        draft.replace(after, false); history.record(UUID.fromString(selected), before, after); requestLock(selected); status = validation(after); fillFields();
    }
    /**
     * Skips the request when the projection already lists a lock for the soul or a request for it
     * is still outstanding.
     */
    private void requestLock(String id) {
        if (held(id) || lockRequests.containsValue(id)) return;
        lockRequests.put(SoulEditClient.send(CoreMenuProtocol.SOUL_EDIT_LOCK, id), id);
    }
    /**
     * Lock ownership comes only from the projection, so held() changes only after serverUpdate
     * replaces it.
     */
    private boolean held(String id) { for (JsonElement e : array(projection, "locks")) if (id.equals(text(e.getAsJsonObject(), "soulId"))) return true; return false; }
    /**
     * Any drag is reverted, and the point and tool are reset. Only placed souls are reported to
     * the server, since inventory souls have no placement to show.
     */
    private void select(String id) { if (gestureBefore != null) finishGesture(false); selected = id; selectedPoint = 0; tool = SoulEditorTools.Tool.TERRAIN; status = inventory.containsKey(id) ? t("equip_first").getString() : t("place_hint").getString(); m_7522_(null); fillFields(); if (summaries.containsKey(id)) SoulEditClient.send(CoreMenuProtocol.SOUL_EDIT_SELECT, id); }
    /**
     * Wraps with floorMod: with 3 points, stepping back from point 0 lands on point 2.
     */
    private void selectPoint(int delta) { JsonObject d = detail(); if (d != null) { selectedPoint = Math.floorMod(selectedPoint + delta, array(object(d, "placement"), "points").size()); fillFields(); } }
    /**
     * A move past either end changes nothing, so mutate records no history entry.
     */
    private void reorder(int delta) { mutate(d -> { JsonArray a = array(object(d, "placement"), "points"); int to = selectedPoint + delta; if (to >= 0 && to < a.size()) { JsonElement old = a.get(selectedPoint); a.set(selectedPoint, a.get(to)); a.set(to, old); selectedPoint = to; } }); }
    /**
     * Frames the selected point, using the ghost's height or 2 when there is no ghost.
     */
    private void focus() { JsonObject d = detail(); if (d == null) return; Mob ghost = ghost(selected); camera.focus(position(node(d)), ghost == null ? 2D : ghost.m_20206_()); }
    /**
     * Reverts any drag, then writes the change's before or after copy into its soul's draft,
     * re-requests the lock and moves the selection to that soul.
     */
    private void undo(boolean redo) {
        if (busy()) return; finishGesture(false); SoulEditorBaseHistory.Change change = redo ? history.redo() : history.undo(); if (change == null) return;
        SoulEditorDrafts.Draft d = drafts.get(change.soulId()); if (d != null) { d.replace(redo ? change.after() : change.before(), false); requestLock(change.soulId().toString()); selected = change.soulId().toString(); fillFields(); }
    }
    /**
     * Resets each draft to its confirmed copy, clears history, sends an unlock with an empty body
     * and forgets any outstanding lock requests.
     */
    private void discard() { if (busy()) return; finishGesture(false); for (Map.Entry<UUID,SoulEditorDrafts.Draft> e : drafts.all().entrySet()) e.getValue().applied(e.getValue().confirmed()); history.clear(); SoulEditClient.send(CoreMenuProtocol.SOUL_EDIT_UNLOCK, ""); lockRequests.clear(); fillFields(); }
    /**
     * A drag in progress is committed first. The first dirty draft that fails validation or has a
     * conflict stops the apply, and the status names that soul; nothing is sent in that case.
     */
    private void apply() {
        if (busy() || !drafts.dirty()) return; finishGesture(true); submitted.clear();
        for (Map.Entry<UUID,SoulEditorDrafts.Draft> e : drafts.all().entrySet()) if (e.getValue().dirty()) {
            String error = validation(e.getValue().working()); if (!error.isBlank()) { status = name(e.getKey().toString()) + ": " + error; return; }
            if (!e.getValue().conflict().isBlank()) { status = name(e.getKey().toString()) + ": " + result(e.getValue().conflict()); return; }
            submitted.put(e.getKey().toString(), e.getValue().working());
        }
        // Locks are requested for every submitted soul; if all are already held the batch goes out
        // now, otherwise serverUpdate retries trySendBatch after each projection update.
        applying = true; waitingLocks = true; submitted.keySet().forEach(this::requestLock); trySendBatch();
    }
    /**
     * Sends only while applying, before the batch has gone out, and once every submitted soul is
     * listed as locked. Each item carries the draft's current revision, and its draft is marked
     * pending.
     */
    private void trySendBatch() {
        if (!applying || !waitingLocks || !submitted.keySet().stream().allMatch(this::held)) return;
        waitingLocks = false; JsonArray items = new JsonArray();
        for (Map.Entry<String,JsonObject> e : submitted.entrySet()) { JsonObject item = new JsonObject(); item.addProperty("soulId", e.getKey()); item.addProperty("revision", longValue(e.getValue(), "revision")); item.add("placement", e.getValue().get("placement")); items.add(item); draft(e.getKey()).markPending(true); }
        JsonObject batch = payload(); batch.add("placements", items); stages.clear();
        // The size limit counts the UTF-8 bytes of the JSON text. Up to 8192 bytes goes as one
        // message; larger batches send one stage per soul and then a commit listing the ids. A
        // single soul over the limit aborts with PAYLOAD_TOO_LARGE.
        if (bytes(batch) <= 8192) stages.add(batch);
        else {
            for (JsonElement item : items) { JsonObject stage = payload(); stage.add("draft", item); if (bytes(stage) > 8192) { applyFailed("PAYLOAD_TOO_LARGE"); return; } stages.add(stage); }
            JsonObject commit = payload(); JsonArray ids = new JsonArray(); submitted.keySet().forEach(ids::add); commit.add("commit", ids); stages.add(commit);
        }
        sendNextStage();
    }
    private JsonObject payload() { JsonObject p = new JsonObject(); p.addProperty("token", text(projection, "token")); return p; }
    private static int bytes(JsonObject p) { return p.toString().getBytes(StandardCharsets.UTF_8).length; }
    /**
     * Only an acknowledgement carrying this recorded sequence advances the save.
     */
    private void sendNextStage() { saveSequence = SoulEditClient.send(CoreMenuProtocol.SOUL_EDIT_SAVE, stages.removeFirst().toString()); }
    /**
     * Clears the pending mark on every draft, not just the submitted ones.
     */
    private void applyFailed(String reason) { applying = false; waitingLocks = false; saveSequence = -1L; stages.clear(); submitted.clear(); for (SoulEditorDrafts.Draft d : drafts.all().values()) d.markPending(false); status = result(reason); }
    /**
     * Processes, in order: a lock acknowledgement, a save acknowledgement and a management
     * acknowledgement, then the snapshot replacement, failure reasons and a retry of the batch.
     */
    void serverUpdate(JsonObject value) {
        // Removes a lock request only for lock acknowledgements, so other acknowledgements leave
        // pending lock entries alone.
        long ack = longValue(value, "ackSequence"); String action = text(value,"ackAction"), outcome = text(value,"ackStatus"); String lockId = action.equals(CoreMenuProtocol.SOUL_EDIT_LOCK.toString()) ? lockRequests.remove(ack) : null;
        // A refused lock flags the draft with the outcome; during an apply it aborts the whole
        // save.
        if (lockId != null && action.equals(CoreMenuProtocol.SOUL_EDIT_LOCK.toString()) && !outcome.equals("SUCCESS")) { SoulEditorDrafts.Draft d = draft(lockId); if (d != null) d.conflict(outcome); if (applying) applyFailed(outcome); else status = name(lockId) + ": " + result(outcome); }
        // After the last stage succeeds, each submitted copy becomes the confirmed draft with its
        // revision raised by one (saved at 7, stored as 8), and history is cleared.
        if (ack == saveSequence && action.equals(CoreMenuProtocol.SOUL_EDIT_SAVE.toString()) && applying) {
            if (!outcome.equals("SUCCESS")) applyFailed(outcome); else if (!stages.isEmpty()) sendNextStage();
            else { for (Map.Entry<String,JsonObject> e : submitted.entrySet()) { JsonObject saved = e.getValue().deepCopy(); saved.addProperty("revision", longValue(saved, "revision") + 1L); draft(e.getKey()).applied(saved); } applying = false; saveSequence = -1L; submitted.clear(); history.clear(); status = t("saved").getString(); }
        }
        // Discards that soul's ghost so ghost() builds it again from fresh data; a successful
        // equip selects the soul and reports the selection.
        if (ack == manageSequence && manageAction != null && action.equals(manageAction.toString())) {
            boolean equipped = manageAction.equals(CoreMenuProtocol.SOUL_EQUIP) && outcome.equals("SUCCESS");
            manageSequence = -1L; manageAction = null; Mob old = ghosts.remove(manageSoul); if (old != null) old.m_146870_(); status = outcome.equals("SUCCESS") ? t("saved").getString() : result(outcome);
            if (equipped) { selected = manageSoul; selectedPoint = 0; tool = SoulEditorTools.Tool.TERRAIN; SoulEditClient.send(CoreMenuProtocol.SOUL_EDIT_SELECT, selected); status = t("place_hint").getString(); }
        }
        // Keeps the previous projection when the update has none, then rebuilds the maps and
        // drafts from the new snapshot.
        root = value.deepCopy(); if (value.has("soulEditor")) projection = object(value,"soulEditor"); readData(); if (!array(projection,"applyPending").isEmpty()) status = t("saved_pending").getString();
        // Shows the first failure reason in the map's iteration order.
        JsonObject failures = object(projection,"failureReasons"); if (!failures.entrySet().isEmpty()) status = failures.entrySet().stream().map(reasonEntry -> name(reasonEntry.getKey()) + ": " + result(reasonEntry.getValue().getAsString())).findFirst().orElse(status);
        // The first failure of the form POINT:index:reason moves the selection there:
        // "POINT:2:COLLISION" for a soul selects it with point 2.
        for (Map.Entry<String,JsonElement> failure : failures.entrySet()) {
            if (!failure.getValue().getAsString().startsWith("POINT:")) continue;
            String[] parts = failure.getValue().getAsString().split(":", 3);
            try { int point = Integer.parseInt(parts[1]); if (point >= 0) { selected = failure.getKey(); selectedPoint = point; } } catch (RuntimeException ignored) {}
            break;
        }
        // The batch is retried here because lock state reaches the client only through this
        // projection.
        fillFields(); trySendBatch();
    }
    private void manage(ResourceLocation action) {
        if (busy() || selected.isBlank()) return; SoulEditorDrafts.Draft d = draft(selected); if (d != null && d.dirty()) { status = t("resolve_draft").getString(); return; }
        JsonObject entry = inventory.containsKey(selected) ? inventory.get(selected) : summaries.get(selected); if (entry == null) return;
        String id = selected, body = id; boolean confirm = false;
        if (action.equals(CoreMenuProtocol.SOUL_EQUIP)) {
            if (!inventory.containsKey(id)) { status = t("choose_inventory").getString(); return; } boolean occupied = summaries.values().stream().anyMatch(v -> integer(v,"slot") == targetSlot); if (occupied) { status = t("slot_occupied").getString(); return; } body += "\u001F" + targetSlot;
        } else if (action.equals(CoreMenuProtocol.SOUL_EVOLVE)) {
            if (text(entry, "evolutionQuote").isBlank()) { status = t("quote_missing").getString(); return; }
            body += "\u001F" + text(entry,"level") + "\u001F" + text(entry,"evolutionQuote"); confirm = true;
        } else if (action.equals(CoreMenuProtocol.SOUL_FUNCTION)) {
            List<String> functions = new ArrayList<>();
            for (JsonElement raw : array(object(root,"souls"),"catalog")) { JsonObject def = raw.getAsJsonObject(); if (text(def,"id").equals(text(entry,"definition"))) for (JsonElement f : array(def,"functions")) functions.add(f.getAsString()); }
            if (functions.isEmpty()) return; Collections.sort(functions);
            // Steps to the next function: with [a, b, c] and current c it sends a; an unknown
            // current value gives index -1 and so sends a.
            int i = functions.indexOf(text(entry,"function")); body += "\u001F" + functions.get(Math.floorMod(i + 1, functions.size()));
        } else confirm = true;
        // Stores soul, action and sequence so serverUpdate can recognise the matching
        // acknowledgement.
        String send = body; Runnable run = () -> { manageSoul = id; manageAction = action; manageSequence = SoulEditClient.send(action, send); };
        if (confirm) confirm(action.equals(CoreMenuProtocol.SOUL_EVOLVE) ? t("evolve_confirm", name(id), text(entry,"evolutionCost"), text(entry,"evolutionResource")).getString() : t("release_confirm", name(id)).getString(), run); else run.run();
    }
    /**
     * Paging is done by the server; requests outside 0 to pages - 1 are not sent.
     */
    private void page(int delta) { int current = integer(object(root,"souls"),"page"), pages = integer(object(root,"souls"),"pages"); if (current + delta >= 0 && current + delta < pages) { SoulEditClient.send(CoreMenuProtocol.SOUL_PAGE, Integer.toString(current + delta)); listOffset = 0; } }
    /**
     * Returns the camera to cursor mode and clears focus so the dialog receives the input.
     */
    private void confirm(String message, Runnable action) { camera.cursor(); m_7522_(null); dialog = message; confirmation = action; }
    /**
     * While a request is pending, exit only sets the status; with dirty drafts, cancelling needs
     * confirmation.
     */
    private void requestExit() { if (busy()) { status = t("pending").getString(); return; } if (drafts.dirty()) confirm(t("exit_confirm").getString(), SoulEditClient::cancel); else SoulEditClient.cancel(); }
    /**
     * Sends a renew message at most once every 180 ticks of the player's tick counter.
     */
    @Override public void m_86600_() {
        if (!validateLifecycle()) return;
        long now = f_96541_.f_91074_.f_19797_; if (now - lastRenewTick >= 180L) { lastRenewTick = now; SoulEditClient.send(CoreMenuProtocol.SOUL_EDIT_RENEW, ""); }
    }

    /**
     * Point coordinates are stored relative to this origin, and position() adds it back.
     */
    private Vec3 origin() { JsonObject o = object(projection,"origin"); return new Vec3(real(o,"x"),real(o,"y"),real(o,"z")); }
    private Vec3 position(JsonObject point) { return origin().m_82520_(real(point,"x"), real(point,"y"), real(point,"z")); }
    /**
     * Resolves by numeric entity id, then requires a matching UUID and the final check to pass, so
     * a reused id does not match another entity.
     */
    private Entity entity(JsonObject summary) { if (summary == null || !bool(summary,"entityValid")) return null; Entity entity = world.m_6815_(integer(summary,"entityId")); return entity != null && entity.m_20148_().toString().equals(text(summary,"entityUuid")) && !entity.m_213877_() ? entity : null; }
    /**
     * Builds a ghost from the draft's npcProfile ("{}" if blank), name and level (at least 1); a
     * null result is not cached, so it is retried on the next call.
     */
    private Mob ghost(String id) {
        Mob old = ghosts.get(id); if (old != null) return old; SoulEditorDrafts.Draft d = draft(id); if (d == null) return null;
        JsonObject value = d.working(); String profile = text(value,"npcProfile"); if (profile.isBlank()) profile = "{}";
        Mob created = SoulPresentation.create(world, profile, text(value,"name"), Math.max(1, integer(value,"level")));
        if (created != null) ghosts.put(id, created); return created;
    }
    /** Returns a localized validation failure, or an empty string when the draft is valid. */
    private String validation(JsonObject detail) {
        String value = validationReason(detail); return value.startsWith("POINT:") ? result(value) : value;
    }
    /**
     * Returns the first failure found: route size 1 to 16 (PATROL needs 2), then ranges, then each
     * point in order, then its wait. Any runtime exception, including a failed parse into
     * SoulPlacement, reports invalid_position.
     */
    private String validationReason(JsonObject detail) {
        try {
            JsonObject placement = object(detail,"placement"); JsonArray nodes = array(placement,"points");
            if (nodes.isEmpty() || nodes.size() > 16 || (text(placement,"mode").equals("PATROL") && nodes.size() < 2)) return t("route_minimum").getString();
            SoulPlacement route = new Gson().fromJson(placement, SoulPlacement.class);
            double radius = real(projection,"radius"), detection = real(placement,"detectionRange"), pursuit = real(placement,"pursuitRange"), speed = real(placement,"movementSpeed");
            // Requires 0 <= detection <= pursuit <= radius and speed between 0.1 and 2: radius 20,
            // detection 8 and pursuit 25 fail.
            if (detection < 0D || pursuit < detection || pursuit > radius || speed < .1D || speed > 2D) return t("invalid_ranges").getString();
            for (int i = 0; i < nodes.size(); i++) {
                // Compares squared distances: with radius 10, offset (6, 0, 8) gives 100 and
                // passes, while (6, 1, 8) gives 101 and fails.
                JsonObject node = nodes.get(i).getAsJsonObject(); Vec3 p = position(node); if (!Double.isFinite(p.f_82479_ + p.f_82480_ + p.f_82481_) || p.m_82557_(origin()) > radius * radius) return "POINT:" + i + ":OUTSIDE_BASE";
                // The lower vertical limit is inclusive and the upper one is exclusive.
                if (p.f_82480_ < real(projection,"minY") || p.f_82480_ >= real(projection,"maxY")) return "POINT:" + i + ":WORLD_BOUNDS";
                if (!world.m_46805_(BlockPos.m_274446_(p))) return "POINT:" + i + ":UNLOADED";
                Entity live = entity(detail);
                if (live != null) {
                    // Moves the live entity's bounding box by the offset from its current position
                    // to the point, so the remaining checks test that box.
                    AABB box = live.m_20191_().m_82383_(p.m_82546_(live.m_20182_()));
                    if (box.f_82289_ < world.m_141937_() || box.f_82292_ > world.m_151558_() || !world.m_6857_().m_61935_(box)) return "POINT:" + i + ":WORLD_BOUNDS";
                    if (!world.m_46832_(BlockPos.m_274561_(box.f_82288_, box.f_82289_ - .1D, box.f_82290_), BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_))) return "POINT:" + i + ":UNLOADED";
                    if (world.m_186434_(live, box).iterator().hasNext()) return "POINT:" + i + ":COLLISION";
                    if (world.m_46855_(box)) return "POINT:" + i + ":LIQUID";
                    // A 0.1-block slab under the box's feet; colliding with it counts as standing
                    // on something.
                    AABB support = new AABB(box.f_82288_, box.f_82289_ - .1D, box.f_82290_, box.f_82291_, box.f_82289_, box.f_82293_);
                    if (route.flightAt(i) == SoulPlacement.Flight.YES && !bool(detail,"canHover")) return "POINT:" + i + ":FLIGHT_UNSUPPORTED";
                    // Support is needed when the soul cannot hover or when the route requires
                    // ground at this point.
                    if ((!bool(detail,"canHover") || route.groundRequired(i)) && !world.m_186434_(live, support).iterator().hasNext()) return "POINT:" + i + ":NO_SUPPORT";
                }
                // Allows a wait from 0 to 1200 ticks per point.
                if (integer(node,"waitTicks") < 0 || integer(node,"waitTicks") > 1200) return t("invalid_wait").getString();
            }
            return "";
        } catch (RuntimeException invalid) { return t("invalid_position").getString(); }
    }

    /**
     * Direction through the cursor, built from camera yaw and pitch, screen size and an option
     * value read from the client settings.
     */
    private Vec3 ray(double x, double y) {
        return SoulEditorTools.ray(camera.yaw(), camera.pitch(), x, y, f_96543_, f_96544_,
                f_96541_.f_91066_.m_231837_().m_231551_());
    }

    /**
     * Steps in 0.5-block increments up to min(512, 2 * radius + 32) and stops before the first
     * unloaded position. Radius 100 gives 232, and radius 300 is capped at 512.
     */
    private Vec3 rayEnd(Vec3 eye, Vec3 direction) {
        double range = Math.min(512D, real(projection, "radius") * 2D + 32D);
        Vec3 end = eye;
        for (double d = 0.5D; d <= range; d += 0.5D) {
            Vec3 p = eye.m_82549_(direction.m_82490_(d));
            if (!world.m_46805_(BlockPos.m_274446_(p))) break;
            end = p;
        }
        return end;
    }

    /** Returns the point just above the upward block face under the cursor, or null. */
    private Vec3 terrain(double x, double y) {
        Vec3 eye = camera.eyePosition();
        BlockHitResult hit = world.m_45547_(new ClipContext(eye, rayEnd(eye, ray(x, y)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, camera.cameraEntity()));
        return hit.m_6662_() == HitResult.Type.BLOCK && hit.m_82434_() == Direction.UP
                ? hit.m_82450_().m_82520_(0D, .01D, 0D) : null;
    }

    /**
     * Casts from 3 blocks above the point straight down to minY and puts the point on the first
     * upward face it hits. An unloaded point or a miss changes nothing.
     */
    private void ground() {
        JsonObject d = detail();
        if (d == null) return;
        Vec3 p = position(node(d));
        if (!world.m_46805_(BlockPos.m_274446_(p))) return;
        BlockHitResult hit = world.m_45547_(new ClipContext(p.m_82520_(0, 3, 0),
                new Vec3(p.f_82479_, real(projection, "minY"), p.f_82481_), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, camera.cameraEntity()));
        if (hit.m_6662_() == HitResult.Type.BLOCK && hit.m_82434_() == Direction.UP) {
            mutate(v -> {
                setPoint(v, hit.m_82450_().m_82520_(0, .01D, 0));
                // Overwrites the snapped height with the exact surface height, so snapping affects
                // only x and z.
                node(v).addProperty("y", hit.m_82450_().f_82480_ + .01D - origin().f_82480_);
            });
        } else { status = t("no_ground").getString(); }
    }

    /**
     * Stores the offset from the origin, snapped by SoulEditorTools.snap when snapping is on.
     */
    private void setPoint(JsonObject detail, Vec3 p) {
        Vec3 offset = p.m_82546_(origin());
        JsonObject node = node(detail);
        node.addProperty("x", SoulEditorTools.snap(offset.f_82479_, snap));
        node.addProperty("y", SoulEditorTools.snap(offset.f_82480_, snap));
        node.addProperty("z", SoulEditorTools.snap(offset.f_82481_, snap));
    }

    /** Selects the live soul whose bounds the cursor ray hits nearest. */
    private void pick(double x, double y) {
        Vec3 eye = camera.eyePosition(), end = rayEnd(eye, ray(x, y));
        BlockHitResult block = world.m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, camera.cameraEntity()));
        double nearest = block.m_82450_().m_82557_(eye);
        String found = null;
        for (Map.Entry<String, JsonObject> e : summaries.entrySet()) {
            Entity live = entity(e.getValue());
            if (live == null) continue;
            AABB bounds = live.m_20191_();
            SoulEditorDrafts.Draft draft = draft(e.getKey());
            if (draft != null) {
                JsonArray points = array(object(draft.working(), "placement"), "points");
                if (!points.isEmpty()) {
                    bounds = bounds.m_82383_(position(points.get(0).getAsJsonObject()).m_82546_(live.m_20182_()));
                }
            }
            Optional<Vec3> hit = bounds.m_82400_(0.1D).m_82371_(eye, end);
            if (hit.isPresent() && hit.get().m_82557_(eye) < nearest) {
                nearest = hit.get().m_82557_(eye);
                found = e.getKey();
            }
        }
        if (found != null) select(found);
    }

    /**
     * Needs a positionBlockReason of exactly SUCCESS. Records the starting draft, point, axis
     * parameter and horizontal angle, and requests the lock as soon as the drag starts.
     */
    private void startGesture(double x, double y) {
        if (busy() || detail() == null) return;
        if (!"SUCCESS".equals(text(summaries.get(selected), "positionBlockReason"))) {
            status = result(text(summaries.get(selected), "positionBlockReason"));
            return;
        }
        gestureBefore = detail();
        gesturePoint = position(node(gestureBefore));
        Vec3 ray = ray(x, y);
        gestureParameter = SoulEditorTools.axisParameter(gesturePoint, SoulEditorTools.axis(tool),
                camera.eyePosition(), ray);
        Vec3 plane = SoulEditorTools.plane(camera.eyePosition(), ray, gesturePoint, new Vec3(0, 1, 0));
        gestureAngle = plane == null ? 0D : Math.atan2(plane.f_82481_ - gesturePoint.f_82481_,
                plane.f_82479_ - gesturePoint.f_82479_);
        requestLock(selected);
    }

    private void dragGesture(double x, double y) {
        if (gestureBefore == null) return;
        // Each step starts again from the starting copy, so drag steps replace each other instead
        // of adding up.
        JsonObject after = gestureBefore.deepCopy();
        Vec3 direction = ray(x, y);
        if (tool == SoulEditorTools.Tool.TERRAIN) {
            Vec3 point = terrain(x, y);
            if (point == null) {
                status = t("no_ground").getString();
                return;
            }
            setPoint(after, point);
            node(after).addProperty("y", point.f_82480_ - origin().f_82480_);
        } else if (tool == SoulEditorTools.Tool.ROTATE) {
            Vec3 p = SoulEditorTools.plane(camera.eyePosition(), direction, gesturePoint, new Vec3(0, 1, 0));
            if (p == null) return;
            // Adds the change in angle around the point: from 0 to pi/2 radians adds 90 degrees to
            // the starting yaw, snapped when snapping is on.
            double angle = Math.atan2(p.f_82481_ - gesturePoint.f_82481_, p.f_82479_ - gesturePoint.f_82479_);
            node(after).addProperty("yaw", SoulEditorTools.yaw(real(node(gestureBefore), "yaw")
                    + Math.toDegrees(angle - gestureAngle), snap));
        } else {
            // Move along the tool's world axis.
            Vec3 axis = SoulEditorTools.axis(tool);
            Double parameter = SoulEditorTools.axisParameter(gesturePoint, axis, camera.eyePosition(), direction);
            if (parameter == null || gestureParameter == null) return;
            // Moves by the difference between the current and starting axis parameters, so the
            // point keeps its offset from where the ray first met the axis.
            setPoint(after, gesturePoint.m_82549_(axis.m_82490_(parameter - gestureParameter)));
        }
        // The stroke enters history only when the gesture finishes.
        draft(selected).replace(after, false);
        status = validation(after);
        fillFields();
    }

    /**
     * Accepting records one history entry from start to current; rejecting restores the starting
     * copy. Either way the gesture ends.
     */
    private void finishGesture(boolean accept) {
        if (gestureBefore == null) return;
        SoulEditorDrafts.Draft d = draft(selected);
        if (d != null) {
            if (accept) history.record(UUID.fromString(selected), gestureBefore, d.working());
            else d.replace(gestureBefore, false);
        }
        gestureBefore = null;
        fillFields();
    }
    /**
     * Filter 0 lists both maps, 1 only placed souls and 2 only inventory; the search is a
     * case-insensitive substring match on the display name.
     */
    private List<String> visibleSouls() {
        List<String> all = new ArrayList<>(); if (filter != 2) all.addAll(summaries.keySet()); if (filter != 1) all.addAll(inventory.keySet());
        all.removeIf(id -> !name(id).toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))); return all;
    }
    private String name(String id) { JsonObject value = summaries.containsKey(id) ? summaries.get(id) : inventory.get(id); return text(value,"name").isBlank() ? t("soul").getString() : text(value,"name"); }
    /**
     * Rows are 32 pixels tall, from y 82 to 30 above the footer: footerTop 400 gives (400 - 112) /
     * 32 = 9 rows.
     */
    private int listRows() { return Math.max(0, (footerTop - 30 - 82) / 32); }
    /**
     * Keeps at least one row's worth of room, so the offset never passes the last full page.
     */
    private void clampList() { listOffset = Math.max(0, Math.min(listOffset, Math.max(0, visibleSouls().size() - Math.max(1, listRows())))); }
    private int dialogWidth() { return Math.min(360, f_96543_ - 24); }
    /**
     * Uses 9 pixels per wrapped line plus 48, between 96 and the screen height minus 24: 3 lines
     * give 96, and 8 lines give 120.
     */
    private int dialogHeight() { int i = f_96544_ - 24; int size = f_96547_.m_92923_(Component.m_237113_(dialog), dialogWidth() - 24).size(); Objects.requireNonNull(f_96547_); return Math.max(96, Math.min(i, 48 + size * 9)); }
    private int dialogButtonY() { return (f_96544_ + dialogHeight()) / 2 - 30; }
    /**
     * Clears the dialog before running the action, so the action may open another dialog.
     */
    private void acceptDialog() { Runnable action = confirmation; dialog = ""; confirmation = null; if (action != null) action.run(); }
    /**
     * While the dialog is open, every click is consumed; confirm sits left of centre and cancel
     * right. Flight mode swallows clicks, widgets come next, then the list, then the viewport
     * between the panels.
     */
    @Override public boolean m_6375_(double x,double y,int button) {
        if (!dialog.isBlank()) { if (button == 0 && y >= dialogButtonY() && y < dialogButtonY() + 20) { if (x >= f_96543_ / 2 - 104 && x < f_96543_ / 2 - 4) acceptDialog(); else if (x >= f_96543_ / 2 + 4 && x < f_96543_ / 2 + 104) { dialog = ""; confirmation = null; } } return true; }
        if (camera.isFlight()) return true;
        if (super.m_6375_(x,y,button)) return true;
        // The row comes from the click height: offset 3 with a click 70 pixels below the list top
        // gives row 2, index 5.
        if (leftOpen && x >= 6 && x < leftWidth - 6 && y >= 82 && y < 82 + listRows() * 32) { clampList(); List<String> values = visibleSouls(); int index = listOffset + (int)(y - 82) / 32; if (button == 0 && index >= 0 && index < values.size()) select(values.get(index)); return true; }
        if (x > leftWidth && x < rightX && y >= 32 && y < footerTop) {
            m_7522_(null);
            if (button == 1) {
                // Right button holds mouselook until it is released.
                finishGesture(false); rightMouseFlight = true; camera.toggle(); return true;
            }
            if (button == 0) {
                // Select picks a soul; other tools edit the selected point, terrain placing it at once.
                if (tool == SoulEditorTools.Tool.SELECT || selected.isBlank()) pick(x, y);
                else { startGesture(x, y); if (tool == SoulEditorTools.Tool.TERRAIN) dragGesture(x, y); }
                return true;
            }
            return false;
        }
        // Other clicks inside panels or the header are consumed so they do not fall through.
        return true;
    }
    @Override public boolean m_7979_(double x,double y,int button,double dx,double dy) {
        // A drag in progress takes all movement, whichever button is held.
        if (gestureBefore != null) { dragGesture(x, y); return true; }
        return super.m_7979_(x,y,button,dx,dy);
    }
    /**
     * Releasing the right button ends mouselook; any other release commits a drag in progress.
     */
    @Override public boolean m_6348_(double x,double y,int button) {
        if (button == 1 && rightMouseFlight) { rightMouseFlight = false; camera.cursor(); return true; }
        if (gestureBefore != null) { finishGesture(true); return true; }
        return super.m_6348_(x,y,button);
    }
    /**
     * The list scrolls one row per wheel step and the inspector 22 pixels per step; the inspector
     * relayouts because widget positions depend on rightOffset.
     */
    @Override public boolean m_6050_(double x,double y,double amount) {
        if (!dialog.isBlank()) return true; if (camera.isFlight()) { camera.wheel(amount); return true; }
        if (leftOpen && x < leftWidth && y >= 32 && y < footerTop) { listOffset -= (int)amount; clampList(); return true; }
        if (rightOpen && x > rightX && y >= propertyTop && y < footerTop) {
            rightOffset = Math.max(0, Math.min(Math.max(0, propertyBottom - (footerTop - 6)), rightOffset - (int) (amount * 22D)));
            m_7522_(null); m_7856_(); return true;
        }
        return false;
    }
    @Override public boolean m_7933_(int key,int scan,int mods) {
        // The first key handled here unwinds one layer per press: drag, then dialog, then field
        // focus, then a request to exit.
        if (key == 256) { if (gestureBefore != null) finishGesture(false); else if (!dialog.isBlank()) { dialog = ""; confirmation = null; } else if (m_7222_() instanceof EditBox) m_7522_(null); else requestExit(); return true; }
        if (!dialog.isBlank()) { if (key == 257 || key == 335) acceptDialog(); return true; }
        // A focused text field gets every key, so typing never triggers the shortcuts below.
        if (m_7222_() instanceof EditBox) return super.m_7933_(key, scan, mods);
        if (key == 258) { finishGesture(false); camera.toggle(); return true; }
        if (key == 70) { finishGesture(false); focus(); return true; }
        // Modifier bit 2 with these keys runs undo, or redo for the second key, like the footer
        // buttons.
        if ((mods & 2) != 0 && (key == 90 || key == 89)) { undo(key == 89); return true; }
        // Unhandled keys are still reported as consumed.
        return true;
    }
    /**
     * Draws header and footer, the soul list, the inspector, the viewport notes, the status line,
     * the widgets and finally the dialog overlay on top of everything.
     */
    @Override public void m_88315_(GuiGraphics g,int mx,int my,float partial) {
        BaseEditorUi.panel(g,2,2,f_96543_ - 4,28); BaseEditorUi.text(g,f_96547_,"CHAMPIONS / " + f_96539_.getString(),82,12,f_96543_ - 172,0xFFE4EDF3);
        BaseEditorUi.panel(g,2,footerTop,f_96543_ - 4,86);
        cameraButton.m_93666_(Component.m_237113_(t(camera.isFlight() ? "flight" : "cursor").getString() + " [Tab]"));
        // Apply and discard are active only with dirty drafts and no pending request.
        JsonObject d = detail(); applyButton.f_93623_ = !busy() && drafts.dirty(); discardButton.f_93623_ = !busy() && drafts.dirty();
        if (leftOpen) {
            BaseEditorUi.panel(g,2,32,leftWidth - 4,footerTop - 34); clampList();
            List<String> all = visibleSouls();
            for (int row = 0; row < listRows() && listOffset + row < all.size(); row++) {
                String id = all.get(listOffset + row); int y = 82 + row * 32; JsonObject v = summaries.containsKey(id) ? summaries.get(id) : inventory.get(id); boolean active = id.equals(selected), hover = mx >= 6 && mx < leftWidth - 6 && my >= y && my < y + 30;
                BaseEditorUi.plate(g,6,y,leftWidth - 12,30,active ? 0xF0274051 : hover ? 0xDC21313F : 0x90202B37); if (active) g.m_280509_(6, y + 5, 8, y + 25, 0xFF94CFE2);
                SoulEditorDrafts.Draft local = draft(id); String marker = local != null && local.dirty() ? " *" : ""; BaseEditorUi.text(g,f_96547_,name(id) + marker,12,y + 4,leftWidth - 24,0xFFE4EDF3);
                // Placed souls show their one-based slot and function; inventory souls show the
                // inventory label.
                String line = "Lv " + text(v,"level") + " \u00B7 " + (inventory.containsKey(id) ? t("inventory").getString() : "#" + (integer(v,"slot") + 1) + " " + text(v,"function")); BaseEditorUi.text(g,f_96547_,line,12,y + 17,leftWidth - 24,0xFF8C9DAC);
            }
            // Equip-selected is active only when the selection is an inventory soul.
            if (all.isEmpty()) BaseEditorUi.text(g, f_96547_, "0 \u00B7 " + t("filter_" + filter).getString(), 10, 86, leftWidth - 20,0xFF8C9DAC); equipSelectedButton.f_93623_ = !busy() && inventory.containsKey(selected);
            if (all.size() > listRows()) scrollbar(g,leftWidth - 4,82,Math.max(1,listRows() * 32),listOffset,all.size(),Math.max(1,listRows()));
        }
        if (rightOpen) {
            BaseEditorUi.panel(g,rightX + 2,32,rightWidth - 4,footerTop - 34); String caption = selected.isBlank() ? t("select_hint").getString() : name(selected);
            if (d != null) caption += " \u00B7 " + t("point_value", selectedPoint + 1, array(object(d,"placement"),"points").size()).getString(); BaseEditorUi.text(g,f_96547_,caption,rightX + 8,38,rightWidth - 16,0xFFE4EDF3);
            // Fields are editable only with a draft and no pending request; labels and backgrounds
            // are drawn only for visible fields.
            for (Map.Entry<String,EditBox> e : fields.entrySet()) { EditBox box = e.getValue(); box.m_94186_(d != null && !busy()); box.f_93623_ = d != null && !busy(); if (box.f_93624_) { BaseEditorUi.text(g,f_96547_,t("field_" + e.getKey()).getString(),box.m_252754_() - 4,box.m_252907_() - 11,box.m_5711_() + 8,0xFF8C9DAC); BaseEditorUi.plate(g,box.m_252754_() - 4,box.m_252907_() - 2,box.m_5711_() + 8,20,box.m_93696_() ? 0xFF2A4050 : 0xFF09121D); } }
            // Management buttons need only a selection, while placement buttons need a draft; each
            // tooltip repeats its label.
            propertyKeys.forEach((control,key) -> { boolean management = Set.of("slot","equip","release","function","evolve").contains(key); control.f_93623_ = !busy() && (management ? !selected.isBlank() : d != null); if (key.equals("slot")) control.m_93666_(t("slot_value", targetSlot + 1)); control.m_257544_(Tooltip.m_257550_(control.m_6035_())); });
            int visible = footerTop - 6 - propertyTop; if (propertyBottom - propertyTop > visible) scrollbar(g,f_96543_ - 4,propertyTop,visible,rightOffset,propertyBottom - propertyTop,visible);
        }
        // The viewport notes are drawn only when the gap between panels is wider than 60 pixels.
        int cx = leftWidth + 8, cw = rightX - cx - 8; String mode = t(camera.isFlight() ? "flight" : "cursor").getString() + String.format(Locale.ROOT," \u00B7 %.0f b/s", camera.speed()); String info = d == null ? t("select_hint").getString() : t("mode_" + text(object(d,"placement"),"mode").toLowerCase(Locale.ROOT)).getString() + " \u00B7 " + t("point_value", selectedPoint + 1, array(object(d,"placement"),"points").size()).getString(); if (cw > 60) {
            BaseEditorUi.panel(g,cx,34,cw,42); BaseEditorUi.text(g,f_96547_,info,cx + 6,41,cw - 12,0xFFE4EDF3);
            BaseEditorUi.text(g,f_96547_,t("tool_" + tool.name().toLowerCase(Locale.ROOT)).getString(),cx + 6,55,cw - 12,0xFF94CFE2);
            // Wrapped help text for the current camera and selection state.
            if (footerTop > 190) {
                String hint = camera.isFlight() ? t("camera_help").getString()
                        : selected.isBlank() ? t("select_hint").getString()
                        : inventory.containsKey(selected) ? t("equip_first").getString() : t("place_hint").getString();
                int size = f_96547_.m_92923_(Component.m_237113_(hint), cw - 12).size(); Objects.requireNonNull(f_96547_);
                BaseEditorUi.plate(g, cx, 80, cw, Math.min(42, size * 9 + 12), 0xB0101B27);
                g.m_280588_(cx, 80, cx + cw, 122); g.m_280554_(f_96547_, Component.m_237113_(hint), cx + 6, 86, cw - 12, 0xFF8C9DAC); g.m_280618_();
            }
            // Movement failure reported by the server, or a note that detection is off.
            String warning = text(object(projection,"selectedDetail"), "movementFailure");
            if (!warning.isBlank()) warning = t("movement_" + warning.toLowerCase(Locale.ROOT)).getString();
            else if (d != null && real(object(d,"placement"), "detectionRange") <= 0D) warning = t("detection_off").getString();
            if (!warning.isBlank()) BaseEditorUi.text(g, f_96547_, warning, cx, footerTop - 30, cw, 0xFFF3C477);
            for (JsonElement e : array(root,"cores")) { JsonObject core = e.getAsJsonObject(); if (text(core,"id").equals(text(projection,"baseId"))) { BaseEditorUi.text(g,f_96547_,t(bool(core,"protectionActive") ? "operational" : "inactive").getString(),cx,footerTop - 16,cw,0xFF8C9DAC); break; } }
        }
        // Footer priority: pending request, then the last status, then the unsaved-changes note,
        // then the default hint.
        String feedback = busy() ? t("pending").getString() : !status.isBlank() ? status : drafts.dirty() ? t("pending_changes").getString() : t("server_validation").getString();
        BaseEditorUi.text(g,f_96547_,(drafts.dirty() ? "* " : "") + feedback,8,footerTop + 4,f_96543_ - 16,!busy() && !drafts.dirty() ? 0xFF8C9DAC : 0xFFF3C477);
        if (f_96543_ >= 440) BaseEditorUi.text(g,f_96547_,mode,272,footerTop + 46,f_96543_ - 280,0xFF94CFE2);
        if (f_96543_ >= 640) BaseEditorUi.text(g,f_96547_,"WASD \u00B7 Space / Ctrl \u00B7 RMB \u00B7 Tab",8,footerTop + 70,f_96543_ - 330,0xFF8C9DAC);
        // Hovering the status line shows the full status and camera mode wrapped to at most 360
        // pixels.
        super.m_88315_(g,mx,my,partial); if (dialog.isBlank() && my >= footerTop && my < footerTop + 14) g.m_280245_(f_96547_, f_96547_.m_92923_(Component.m_237113_(feedback + " \u00B7 " + mode), Math.min(360,f_96543_ - 24)),mx,my);
        if (!dialog.isBlank()) {
            g.m_280509_(0,0,f_96543_,f_96544_,0xAC050A10); int dw = dialogWidth(), dh = dialogHeight(), dx = (f_96543_ - dw) / 2, dy = (f_96544_ - dh) / 2, by = dialogButtonY(); BaseEditorUi.panel(g,dx,dy,dw,dh); g.m_280588_(dx + 12, dy + 12, dx + dw - 12, by - 6); g.m_280554_(f_96547_, Component.m_237113_(dialog), dx + 12, dy + 12, dw - 24, 0xFFE4EDF3); g.m_280618_(); BaseEditorUi.plate(g,f_96543_ / 2 - 104,by,100,20,0xFF2B4858); BaseEditorUi.plate(g,f_96543_ / 2 + 4,by,100,20,0xFF21313F); g.m_280653_(f_96547_,t("confirm"),f_96543_ / 2 - 54,by + 6,0xFFE4EDF3); g.m_280653_(f_96547_,t("cancel"),f_96543_ / 2 + 54,by + 6,0xFFE4EDF3);
        }
    }
    /**
     * Thumb size follows the visible share, with a minimum of 8. With h 288, 9 visible and 20 in
     * total, the thumb is 129 tall, and at offset 11 it starts 159 below y.
     */
    private void scrollbar(GuiGraphics g,int x,int y,int h,int offset,int total,int visible) {
        if (h <= 0 || total <= visible) return;
        g.m_280509_(x,y,x + 1,y + h,0xFF293A49);
        int thumb = Math.max(8, h * visible / total), top = y + (h - thumb) * offset / Math.max(1, total - visible);
        g.m_280509_(x,top,x + 1,top + thumb,0xFF94CFE2);
    }

    /**
     * Translates by minus the camera position so world coordinates can be drawn directly. For each
     * dirty or selected draft it draws the ghost at the first point, a box per point, the segments
     * and, for the selection, an axis marker. The finally block flushes and pops even if drawing
     * throws.
     */
    public void renderWorld(RenderLevelStageEvent event) {
        if (cleaned || camera.cameraEntity() == null) return; PoseStack pose = event.getPoseStack(); Vec3 eye = event.getCamera().m_90583_(); pose.m_85836_();
        try {
            pose.m_85837_(-eye.f_82479_,-eye.f_82480_,-eye.f_82481_);
            if (showBaseArea) { VertexConsumer area = buffer.m_6299_(RenderType.m_110504_()); TerritoryRenderer.drawPreview(pose,area,origin(),(int)Math.round(real(projection,"radius")),0xFF65D9EE); buffer.m_109911_(); }
        for (Map.Entry<UUID,SoulEditorDrafts.Draft> entry : drafts.all().entrySet()) { String id = entry.getKey().toString(); if (!entry.getValue().dirty() && !id.equals(selected)) continue; Mob ghost = ghost(id); JsonObject d = entry.getValue().working(); JsonArray nodes = array(object(d,"placement"),"points"); if (nodes.isEmpty()) continue; JsonObject first = nodes.get(0).getAsJsonObject(); Vec3 p = position(first); if (ghost != null) {
            ghost.m_7678_(p.f_82479_,p.f_82480_,p.f_82481_,(float)real(first,"yaw"),0f); ghost.m_5616_(ghost.m_146908_()); ghost.m_5618_(ghost.m_146908_()); ghost.f_20886_ = ghost.m_6080_(); ghost.f_20884_ = ghost.f_20883_; ghost.f_19859_ = ghost.m_146908_(); ghost.f_19860_ = ghost.m_146909_(); Minecraft.m_91087_().m_91290_().m_114384_(ghost,p.f_82479_,p.f_82480_,p.f_82481_,ghost.m_146908_(),event.getPartialTick(),pose,buffer,15728880); buffer.m_109911_(); }
        // The invalid point comes from local validation first, then from the server's failure
        // reason for that soul.
        VertexConsumer lines = buffer.m_6299_(RenderType.m_110504_()); String error = validationReason(d); if (error.isBlank()) error = text(object(projection,"failureReasons"), id); int invalidPoint = -1;
        if (error.startsWith("POINT:")) try { invalidPoint = Integer.parseInt(error.split(":", 3)[1]); } catch (NumberFormatException ignored) {}
        for (int i = 0; i < nodes.size(); i++) {
            Vec3 point = position(nodes.get(i).getAsJsonObject()); boolean active = id.equals(selected) && i == selectedPoint, invalid = i == invalidPoint;
            // The selected point's box is taller (0.30 against 0.16), and an invalid point is
            // coloured (1, 0.15, 0.15).
            LevelRenderer.m_109646_(pose,lines,new AABB(point.m_82520_(-.25D,.02D,-.25D),point.m_82520_(.25D,active ? .30D : .16D,.25D)),!invalid && !active ? .3F : 1F,invalid ? .15F : .85F,invalid ? .15F : active ? .15F : .8F,1F);
            if (i > 0) line(pose,lines,position(nodes.get(i - 1).getAsJsonObject()).m_82520_(0,.1D,0),point.m_82520_(0,.1D,0),.3F,.7F,1F);
        }
        // Only looping routes with more than two points get the closing segment back to the first
        // point.
        if (nodes.size() > 2 && !bool(object(d,"placement"),"pingPong")) line(pose,lines,position(nodes.get(nodes.size() - 1).getAsJsonObject()).m_82520_(0,.1D,0),p.m_82520_(0,.1D,0),.3F,.7F,1F);
        // Axis marker: 1.5-block lines along x, y and z from just above the selected point.
        if (id.equals(selected)) { Vec3 point = position(nodes.get(Math.min(selectedPoint, nodes.size() - 1)).getAsJsonObject()).m_82520_(0,.15D,0); line(pose,lines,point,point.m_82520_(1.5D,0,0),1F,.3F,.3F); line(pose,lines,point,point.m_82520_(0,1.5D,0),.3F,1F,.3F); line(pose,lines,point,point.m_82520_(0,0,1.5D),.3F,.5F,1F); }
        buffer.m_109911_(); }
        } finally { buffer.m_109911_(); pose.m_85849_(); }
    }
    /**
     * Skips segments shorter than the threshold because their direction cannot be normalised; both
     * vertices carry the same normal.
     */
    private static void line(PoseStack pose,VertexConsumer buffer,Vec3 a,Vec3 b,float r,float g,float blue) { Vec3 n = b.m_82546_(a); if (n.m_82556_() < 1.0E-8D) return; n = n.m_82541_(); PoseStack.Pose p = pose.m_85850_(); buffer.m_252986_(p.m_252922_(),(float)a.f_82479_,(float)a.f_82480_,(float)a.f_82481_).m_85950_(r,g,blue,1F).m_252939_(p.m_252943_(),(float)n.f_82479_,(float)n.f_82480_,(float)n.f_82481_).m_5752_(); buffer.m_252986_(p.m_252922_(),(float)b.f_82479_,(float)b.f_82480_,(float)b.f_82481_).m_85950_(r,g,blue,1F).m_252939_(p.m_252943_(),(float)n.f_82479_,(float)n.f_82480_,(float)n.f_82481_).m_5752_(); }
    private Component baseAreaLabel() { return t(showBaseArea ? "base_area_on" : "base_area_off"); }
    /**
     * Writes the choice to TerritoryRenderer as well, which is where the constructor reads the
     * starting value.
     */
    private void toggleBaseArea() {
        showBaseArea = !showBaseArea;
        TerritoryRenderer.visible(showBaseArea);
        if (baseAreaButton != null) baseAreaButton.m_93666_(baseAreaLabel());
    }
    @Override public boolean m_7043_() { return false; }
    /**
     * Cancels the session through SoulEditClient unless cleanup has already run.
     */
    @Override public void m_7861_() { if (!cleaned) SoulEditClient.cancel(); }

    /**
     * Guarded by cleaned, so repeated calls do nothing; it closes the camera and discards all
     * ghosts.
     */
    void cleanup() { if (cleaned) return; cleaned = true; camera.close(); ghosts.values().forEach(Entity::m_146870_); ghosts.clear(); }
    /**
     * Every screen text key shares one prefix.
     */
    private static Component t(String key,Object... args) { return Component.m_237110_("screen.championscore.soul_editor." + key,args); }

    /** Turns a server or validation reason id into translated text. */
    private static String result(String reason) {
        if (reason.startsWith("POINT:")) {
            String[] parts = reason.split(":", 3);
            if (parts.length == 3) {
                try {
                    return t("point_error", Integer.parseInt(parts[1]) + 1,
                            t("validation_" + parts[2].toLowerCase(Locale.ROOT))).getString();
                } catch (NumberFormatException ignored) {}
            }
        }
        return Component.m_237115_("screen.championscore.result." + reason.toLowerCase(Locale.ROOT)).getString();
    }

    /**
     * A missing or non-object value yields a fresh empty object, so writes through it are not kept
     * in o.
     */
    private static JsonObject object(JsonObject o,String key) { return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject(); }
    private static JsonArray array(JsonObject o,String key) { return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray(); }
    private static String text(JsonObject o,String key) { return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : ""; }
    /**
     * Missing or non-numeric values read as 0, so an absent radius makes the base zero-sized in
     * these checks.
     */
    private static double real(JsonObject o,String key) { try { return o.get(key).getAsDouble(); } catch (RuntimeException invalid) { return 0D; } }
    private static int integer(JsonObject o,String key) { return (int)longValue(o,key); }
    /**
     * Missing or unreadable values read as -1, which callers treat as no sequence or no slot.
     */
    private static long longValue(JsonObject o,String key) { try { return o.get(key).getAsLong(); } catch (RuntimeException invalid) { return -1L; } }
    private static boolean bool(JsonObject o,String key) { try { return o.get(key).getAsBoolean(); } catch (RuntimeException invalid) { return false; } }
}
