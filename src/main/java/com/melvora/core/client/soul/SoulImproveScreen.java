/*
 * Shows one soul's progression, read from the session payload as JSON, and lets the player buy
 * attribute points, pick a role, learn and equip techniques and change care settings. Each choice
 * is sent as a session action whose payload is the soul id followed by the values. Every frame
 * draws on a 640x360 canvas and rebuilds the list of clickable regions. A mouse click maps screen
 * coordinates onto that canvas and runs the first region that contains the point. Attribute
 * purchases open a confirmation dialog that checks its snapshot against the latest payload again
 * before anything is sent.
 */
package com.melvora.core.client.soul;

import com.melvora.core.api.model.SoulAttributeBatch;
import com.melvora.core.api.ui.CoreMenuProtocol;
import com.melvora.core.client.CoreMenuScreen;
import com.melvora.core.client.ui.ClientUiSessions;
import com.melvora.core.client.ui.UiNode;
import com.melvora.core.client.ui.UiSessionScreen;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class SoulImproveScreen extends UiSessionScreen {
    /**
     * ROLES and SKILLS are index-aligned: the technique at index i is labelled as requiring the
     * role at the same index. TABS order matches the tab switch cases 0 to 3.
     */
    private static final String[] ATTRIBUTES = { "STRENGTH", "STRIKE_POWER", "RESISTANCE", "VITALITY", "KI_POWER", "ENERGY" }, ROLES = { "COMBAT", "SUPPORT", "COLLECTION" }, SKILLS = { "kamehameha", "heal", "production" }, TABS = { "attributes", "role", "techniques", "care" };
    /**
     * A clickable rectangle in canvas coordinates; the left and top edges are inside it, while x +
     * w and y + h are outside.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {}
    /**
     * Rebuilt on every render and emptied before any action runs, so a click can only act on
     * regions drawn from the current payload.
     */
    private final List<Hit> hits = new ArrayList<>();
    private final CoreMenuScreen parent; private final String soulId;
    /**
     * p holds the whole payload, souls holds its "souls" object, and entry holds the matching soul
     * or an empty object. portraitKey records which profile the cached portrait mob was built for.
     * A non-null confirmAction means the dialog is open.
     */
    private JsonObject p = new JsonObject(), souls = new JsonObject(), entry = new JsonObject(); private Mob portrait; private String portraitKey = ""; private String confirmation = ""; private Runnable confirmAction;
    /**
     * amount is the batch size cycled by SoulAttributeBatch.nextAmount. The confirm fields
     * snapshot the attribute value, batch and cost at click time so that later payloads can be
     * compared with them.
     */
    private int amount = 1; private String confirmAttribute = "", confirmCost = ""; private int confirmBefore, confirmAmount;
    /**
     * slot is a zero-based technique slot and is clamped on each render. tab indexes TABS. hover
     * is reset every frame and shown in the status line.
     */
    private int slot, tab; private Component hover;

    /**
     * Reads the parent's current payload at once so that the first frame already has the soul
     * entry.
     */
    public SoulImproveScreen(CoreMenuScreen parent, String id) { super(parent.sessionId(), parent.sessionPayload(), t("title")); this.parent = parent; soulId = id; read(); }
    /**
     * Shows the screen first and then requests this soul's data. The reply arrives later as a
     * session update, which parses it again.
     */
    public static void open(CoreMenuScreen parent, String id) { ClientUiSessions.replaceScreen(new SoulImproveScreen(parent, id)); ClientUiSessions.action(CoreMenuProtocol.SOUL_IMPROVE, id.getBytes(StandardCharsets.UTF_8)); }

    @Override protected UiNode createRoot() { return new UiNode(); }
    /**
     * Clears the regions before parsing, so no click can run an action built from the previous
     * payload.
     */
    @Override protected void onSessionUpdate() { hits.clear(); read(); }
    /**
     * If parsing or the entry lookup throws, souls and entry become empty and the screen shows the
     * unavailable message; p keeps whatever was last assigned to it. With duplicate ids, the first
     * matching entry wins.
     */
    private void read() { try { p = JsonParser.parseString(new String(sessionPayload(), StandardCharsets.UTF_8)).getAsJsonObject(); souls = object(p, "souls"); entry = new JsonObject(); if (souls.has("entries")) for (JsonElement e : souls.getAsJsonArray("entries")) { JsonObject o = e.getAsJsonObject(); if (soulId.equals(s(o, "id"))) { entry = o; break; } } } catch (RuntimeException ignored) { souls = new JsonObject(); entry = new JsonObject(); } }
    // Payload is the soul id followed by the values, joined with the unit separator.
    private void send(ResourceLocation type, String... values) { String[] fields = new String[values.length + 1]; fields[0] = soulId; System.arraycopy(values, 0, fields, 1, values.length); ClientUiSessions.action(type, String.join("\u001f", fields).getBytes(StandardCharsets.UTF_8)); }
    /**
     * Rebuilds the parent from the current payload, so the parent sees the latest state.
     */
    private void back() { ClientUiSessions.replaceScreen(parent.restoredAfterEditor(sessionPayload())); }
    @Override public void m_7379_() { back(); }
    @Override public boolean m_7043_() { return false; }
    @Override public void m_86600_() { super.m_86600_(); if (portrait != null) portrait.f_19797_++; }

    private double scale() { return SoulImprovePresentation.scale(f_96543_, f_96544_); }
    // Everything is laid out on a virtual 640x360 canvas, scaled and centred on the screen.
    @Override public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        // Maps the mouse into canvas space by removing the centring offset and dividing by the
        // scale. For example, on a 1280x720 screen with scale 2 the offset is 0, so a mouse at
        // (640, 360) maps to (320, 180). While the dialog is open, cmx and cmy are -1, so nothing
        // behind the dialog shows a hover state.
        m_280273_(g); hits.clear(); hover = null; double s = scale(); mx = (int)((mx - (f_96543_-640.0*s)/2)/s); my = (int)((my - (f_96544_-360.0*s)/2)/s); int cmx = confirmAction == null ? mx : -1, cmy = confirmAction == null ? my : -1;
        // Applies the same offset and scale as the mouse mapping, so drawn regions line up with
        // the clicks. The pose is popped at the end of the render.
        g.m_280168_().m_85836_(); g.m_280168_().m_85837_((f_96543_-640.0*s)/2, (f_96544_-360.0*s)/2, 0); g.m_280168_().m_85841_((float)s, (float)s, 1);
        SoulImprovePresentation.draw(g, 640, 360); text(g, Component.m_237113_("CHAMPIONS"), 18, 11, 0xFF8C9DAC); text(g, t("title").m_6881_().m_130946_(" \u00b7 ").m_7220_(t("open")), 18, 29, 0xFFE4EDF3);
        fitted(g, t("tp", compact(s(souls, "payerTp"))), 348, 28, 184, 0xFFDFC58F); button(g, 546, 16, 76, t("back"), this::back, true, cmx, cmy);
        // Tabs start at x = 12 + i * 156 and are 148 wide, so tab 3 spans 480 to 627. A click
        // switches the tab and drops the old tab's regions.
        for (int i = 0; i < TABS.length; i++) { int index = i, x = 12 + i * 156; boolean h = cmx >= x && cmx < x + 148 && cmy >= 60 && cmy < 84; SoulImprovePresentation.button(g, x, 60, 148, 24, h, tab == i, true); centered(g, t(TABS[i]), x + 74, 68, 132, tab == i ? 0xFF94CFE2 : 0xFFE4EDF3); hits.add(new Hit(x, 60, 148, 24, () -> { tab = index; hits.clear(); })); }
        // Without a soul entry, only the unavailable notice is drawn: there is no identity column
        // and no tab content.
        if (entry.size() == 0) centered(g, t("unavailable"), 406, 205, 408, 0xFFE8AC8C);
        else { identity(g); switch (tab) { case 0 -> attributes(g, cmx, cmy); case 1 -> roles(g, cmx, cmy); case 2 -> techniques(g, cmx, cmy); case 3 -> care(g, cmx, cmy); default -> { } } }
        // The status line shows, in order of priority, a non-SUCCESS result, then pending queued
        // actions, then the hover text.
        String status = s(p, "status"); if (!status.isBlank() && !status.equals("SUCCESS")) centered(g, Component.m_237115_("screen.championscore.result." + status.toLowerCase(Locale.ROOT)), 320, 343, 604, 0xFFE8AC8C); else if (ClientUiSessions.queuedActions() > 0) centered(g, Component.m_237115_("screen.championscore.hub.pending"), 320, 343, 604, 0xFF8C9DAC); else if (hover != null) centered(g, hover, 320, 343, 604, 0xFFDFC58F);
        // Clearing hits here throws away every region from the background, so only Cancel and Buy
        // can be clicked. The dialog uses the raw mouse position. Buy checks validity again at
        // click time and clears confirmAction before running it, so the dialog closes as the
        // purchase is sent.
        if (confirmAction != null) { hits.clear(); g.m_280262_(); g.m_280168_().m_85836_(); g.m_280168_().m_252880_(0, 0, 2000); g.m_280509_(0,0,640,360,0xC9070D16); SoulImprovePresentation.dialog(g, 148, 96, 344, 176); centered(g, t("purchase.title"), 320, 111, 312, 0xFF94CFE2); centered(g, Component.m_237113_(s(entry, "name")), 320, 131, 312, 0xFF8C9DAC); centered(g, Component.m_237113_(confirmation), 320, 150, 312, 0xFFE4EDF3); centered(g, t("purchase.cost", confirmCost), 320, 171, 312, 0xFFDFC58F); centered(g, t("purchase.change", confirmBefore, confirmBefore + confirmAmount), 320, 191, 312, 0xFFE4EDF3); boolean valid = confirmationValid(); if (!valid) centered(g, t("purchase.changed"), 320, 215, 312, 0xFFE8AC8C); button(g, 164, 238, 146, t("cancel"), () -> confirmAction = null, true, mx, my); button(g, 322, 238, 154, t("buy"), () -> { if (confirmationValid()) { Runnable run = confirmAction; confirmAction = null; run.run(); } }, valid, mx, my); g.m_280262_(); g.m_280168_().m_85849_(); }
        g.m_280262_(); g.m_280168_().m_85849_();
    }

    /**
     * Respawn ticks are rounded up to whole seconds: 21 ticks gives (21 + 19) / 20 = 2, and 0
     * ticks hides the line. A blank role shows a dash, and the level falls back to 1.
     */
    private void identity(GuiGraphics g) { fitted(g, Component.m_237115_("screen.championscore.souls.selected"), 24, 106, 140, 0xFF8C9DAC); fitted(g, Component.m_237113_(s(entry, "name")), 24, 125, 140, 0xFFE4EDF3); fitted(g, Component.m_237110_("screen.championscore.souls.card_level", (int) n(entry, "level", 1)), 24, 144, 140, 0xFF94CFE2); String role = s(object(entry, "progression"), "role"); fitted(g, role.isBlank() ? Component.m_237113_("\u2014") : t("role." + role), 24, 160, 140, 0xFF8C9DAC); renderPortrait(g); g.m_280509_(26, 284, 162, 285, 0xFF233441); centered(g, t("lives", (int)n(object(entry, "life"), "extraLives", 0)), 94, 295, 140, 0xFFE4EDF3); long seconds = ((long)n(entry, "respawnRemainingTicks", 0) + 19) / 20; if (seconds > 0) centered(g, t("respawn", seconds), 94, 313, 140, 0xFFDFC58F); }
    /**
     * The buyable count is limited by the remaining cap. For example, with amount 10, value 95 and
     * cap 100, buyable is 5. A price of -1 from quote shows a dash and disables the buy button.
     * The button's lambda captures value, buyable and price, and creates one request UUID per
     * dialog opening. The request is sent as soulId, attribute, old value, request id and count.
     * The effective statistics column is empty unless the improvement data belongs to this soul.
     */
    private void attributes(GuiGraphics g, int mx, int my) { JsonObject pr = object(entry, "progression"), stats = object(pr, "attributes"), mult = object(pr, "multipliers"); text(g, t("attributes"), 196, 108, 0xFF94CFE2); button(g, 334, 101, 128, t("batch", amount), () -> amount = SoulAttributeBatch.nextAmount(amount), true, mx, my); int cap = (int)n(souls, "attributeCap", 0); for (int i = 0; i < ATTRIBUTES.length; i++) { String id = ATTRIBUTES[i]; int y = SoulImproveView.attributeY(i), value = (int)n(stats, id, 0); double multiplier = n(mult, id, 1); fitted(g, t("attribute." + id), 196, y, 135, 0xFFE4EDF3); fitted(g, Component.m_237113_(value + " / " + cap + "  \u00d7" + String.format(Locale.ROOT, "%.2f", multiplier)), 196, y + 12, 135, 0xFF8C9DAC); SoulImprovePresentation.meter(g, 196, y + 25, 132, value, cap); int buyable = Math.min(amount, Math.max(0, cap - value)); long price = quote(value, buyable); if (mx >= 196 && mx < 462 && my >= y && my < y + 28) { hover = buyable == 0 ? Component.m_237115_("screen.championscore.result.limit_reached") : t("purchase.cost", price > 0 ? Long.toString(price) : "\u2014"); if (price > 0 && !canAfford(price)) hover = hover.m_6881_().m_130946_(" \u00b7 ").m_7220_(Component.m_237115_("screen.championscore.result.insufficient")); } fitted(g, Component.m_237113_(price > 0 ? compact(Long.toString(price)) + " TP" : "\u2014"), 338, y + 9, 72, price > 0 && canAfford(price) ? 0xFFDFC58F : 0xFF8C9DAC); button(g, 413, y + 2, 49, Component.m_237113_(buyable > 0 ? "+" + buyable : "\u2014"), () -> { confirmAttribute = id; confirmBefore = value; confirmAmount = buyable; confirmCost = Long.toString(price); confirmation = t("confirm.batch", buyable, t("attribute." + id)).getString(); String request = UUID.randomUUID().toString(); confirmAction = () -> send(CoreMenuProtocol.SOUL_ATTRIBUTE, id, Integer.toString(value), request, Integer.toString(buyable)); }, buyable > 0 && price > 0 && canAfford(price) && ClientUiSessions.queuedActions() == 0, mx, my); } g.m_280509_(474, 107, 475, 321, 0xFF233441); fitted(g, t("effective"), 488, 108, 128, 0xFF94CFE2); JsonObject statistics = object(improvement(), "statistics"); String[] ids = { "health", "melee", "ki", "defense", "speed" }; for (int i = 0; i < ids.length; i++) { fitted(g, t("stat." + ids[i]), 488, 140 + i * 36, 128, 0xFF8C9DAC); fitted(g, Component.m_237113_(compact(s(statistics, ids[i]))), 488, 153 + i * 36, 128, 0xFFE4EDF3); } }
    /**
     * The active role gets no click region. Any other role is clickable only while no actions are
     * queued, and a click sends the change at once without a confirmation.
     */
    private void roles(GuiGraphics g, int mx, int my) { text(g, t("role.choose"), 200, 110, 0xFF94CFE2); paragraph(g, t("role.help"), 200, 132, 410, 0xFF8C9DAC); for (int i = 0; i < ROLES.length; i++) { String role = ROLES[i]; int y = 194 + i * 42; boolean active = role.equals(s(object(entry, "progression"), "role")); SoulImprovePresentation.button(g, 200, y, 410, 32, mx >= 200 && mx < 610 && my >= y && my < y + 32, active, active || ClientUiSessions.queuedActions() == 0); fitted(g, t("role." + role), 214, y + 11, 200, active ? 0xFF94CFE2 : 0xFFE4EDF3); if (active) fitted(g, Component.m_237113_("\u2713").m_130946_(" ").m_7220_(Component.m_237115_("screen.championscore.role.selected")), 428, y + 11, 168, 0xFF94CFE2); if (!active && ClientUiSessions.queuedActions() == 0) hits.add(new Hit(200, y, 410, 32, () -> send(CoreMenuProtocol.SOUL_ROLE, role))); } }
    /**
     * The slot count is at least 1, and slot is clamped in case the count has shrunk. Stepping
     * back uses floorMod, so slot 0 goes to slots - 1. Equipped entries are keyed by slot index as
     * a string. A skill that is not learned is sent to be learned. A skill equipped in this slot
     * is cleared by sending an empty skill. A learned skill equipped in another slot is disabled
     * here.
     */
    private void techniques(GuiGraphics g, int mx, int my) { JsonObject pr = object(entry, "progression"); fitted(g, t("techniques.loadout"), 200, 110, 190, 0xFF94CFE2); int slots = Math.max(1, (int)n(souls, "techniqueSlots", 1)); slot = Math.min(slot, slots - 1); button(g, 442, 101, 24, Component.m_237113_("\u2039"), () -> slot = Math.floorMod(slot - 1, slots), slots > 1, mx, my); centered(g, t("slot", slot + 1, slots), 527, 109, 112, 0xFFE4EDF3); button(g, 588, 101, 24, Component.m_237113_("\u203a"), () -> slot = (slot + 1) % slots, slots > 1, mx, my); paragraph(g, t("techniques.help", (int)n(souls, "techniqueTier", 1)), 200, 139, 154, 0xFF8C9DAC); paragraph(g, t("techniques.steps"), 200, 203, 154, 0xFFE4EDF3); JsonArray learned = pr.has("learned") ? pr.getAsJsonArray("learned") : new JsonArray(); JsonObject equipped = object(pr, "equipped"); for (int i = 0; i < SKILLS.length; i++) { String skill = "championscore:" + SKILLS[i], base = SKILLS[i]; int y = 139 + i * 62; boolean learnedSkill = learned.asList().stream().anyMatch(v -> skill.equals(v.getAsString())); boolean equippedSkill = skill.equals(s(equipped, Integer.toString(slot))); fitted(g, Component.m_237113_(equippedSkill ? "\u2713 " : "").m_7220_(t("skill." + base)), 376, y, 236, equippedSkill ? 0xFF94CFE2 : 0xFFE4EDF3); fitted(g, t("techniques.requires_role", t("role." + ROLES[i])), 376, y + 14, 236, 0xFF8C9DAC); boolean elsewhere = equipped.entrySet().stream().anyMatch(e -> skill.equals(e.getValue().getAsString())); Component label = t(!learnedSkill ? "learn_short" : equippedSkill ? "unequip" : "equip"); if (learnedSkill && !equippedSkill && elsewhere) label = t("techniques.already_equipped"); button(g, 376, y + 29, 236, label, () -> { if (!learnedSkill) send(CoreMenuProtocol.SOUL_LEARN, skill); else send(CoreMenuProtocol.SOUL_TECHNIQUE, Integer.toString(slot), equippedSkill ? "" : skill); }, ClientUiSessions.queuedActions() == 0 && (!learnedSkill || equippedSkill || !elsewhere), mx, my); } }
    /**
     * Returns early unless the improvement data belongs to this soul and the client field checked
     * is non-null. The mob is rebuilt only when the profile key changes, and its facing is reset
     * every frame. The size takes the tighter of 94 / height and 126 / width, with each dimension
     * floored at 0.5, then clamps it to 12..48. For example, height 1.8 and width 0.6 give 52,
     * which is clamped to 48.
     */
    private void renderPortrait(GuiGraphics g) { JsonObject imp = improvement(); if(!soulId.equals(s(imp, "id")) || f_96541_.f_91073_==null) return; String key=s(imp, "npcProfile"); if(portrait==null || !key.equals(portraitKey)){ portrait=SoulPresentation.create(f_96541_.f_91073_,key,s(entry, "name"),(int)n(entry, "level",1)); portraitKey=key; } if(portrait==null) return; portrait.m_6853_(true); portrait.m_20256_(Vec3.f_82478_); portrait.f_20884_=portrait.f_20883_=180f; portrait.m_146922_(180f); portrait.f_19859_=180f; portrait.f_20886_=portrait.f_20885_=180f; portrait.m_146926_(0f); portrait.f_19860_=0f; g.m_280262_(); int size = Math.max(12, Math.min(48, (int)Math.min(94f / Math.max(0.5f,portrait.m_20206_()), 126f / Math.max(0.5f,portrait.m_20205_())))); InventoryScreen.m_280432_(g, 94, 276, size, new Quaternionf().rotateZ((float)Math.PI), new Quaternionf(), portrait); g.m_280262_(); }

    /**
     * The controls work only when careAvailable is "true", no care action is pending and the queue
     * is empty. The threshold defaults to 30 and moves in steps of 10 within 10..90. Each deposit
     * or withdrawal carries a fresh UUID. The toggle sends the inverted flag with the current
     * threshold, and the threshold buttons keep the current flag. The cooldown is rounded up to
     * seconds like the respawn time.
     */
    private void care(GuiGraphics g, int mx, int my) { JsonObject imp = improvement(); JsonObject care = object(imp,"care"); int stock=(int)n(care,"stock",0), capacity=(int)n(imp,"senzuCapacity",0), threshold=(int)n(care,"threshold",30); boolean auto=s(care,"automatic").equals("true"); boolean enabled=s(imp,"careAvailable").equals("true") && !s(imp,"carePending").equals("true") && ClientUiSessions.queuedActions()==0; text(g,t("care"),200,110,0xFF94CFE2); fitted(g,t("care.stock",stock,capacity),200,137,190,0xFFE4EDF3); SoulImprovePresentation.meter(g,200,155,190,stock,capacity); button(g,200,166,91,t("care.deposit"),()->send(CoreMenuProtocol.SOUL_SENZU,"1",UUID.randomUUID().toString()),enabled&&stock<capacity,mx,my); button(g,299,166,91,t("care.withdraw"),()->send(CoreMenuProtocol.SOUL_SENZU,"-1",UUID.randomUUID().toString()),enabled&&stock>0,mx,my); button(g,200,205,190,t(auto?"care.on":"care.off"),()->send(CoreMenuProtocol.SOUL_CARE,Boolean.toString(!auto),Integer.toString(threshold)),enabled,mx,my); fitted(g,t("care.threshold",threshold),200,240,190,0xFFE4EDF3); button(g,200,259,91,Component.m_237113_("\u221210%"),()->send(CoreMenuProtocol.SOUL_CARE,Boolean.toString(auto),Integer.toString(Math.max(10,threshold-10))),enabled&&threshold>10,mx,my); button(g,299,259,91,Component.m_237113_("+10%"),()->send(CoreMenuProtocol.SOUL_CARE,Boolean.toString(auto),Integer.toString(Math.min(90,threshold+10))),enabled&&threshold<90,mx,my); paragraph(g,t("care.loss"),200,298,190,0xFFDFC58F); g.m_280509_(406,110,407,320,0xFF233441); fitted(g,t("care.regeneration"),424,110,184,0xFF94CFE2); paragraph(g,t("care.rate",n(care,"regenerationPercent",0.1),(int)n(care,"damageDelaySeconds",10)),424,137,184,0xFFE4EDF3); paragraph(g,t("care.health",compact(s(imp,"health")),compact(s(imp,"maximumHealth"))),424,193,184,0xFFE4EDF3); SoulImprovePresentation.meter(g,424,226,184,n(imp,"health",0),n(imp,"maximumHealth",0)); paragraph(g,t("care.cooldown",((long)n(imp,"senzuCooldownRemaining",0)+19)/20),424,241,184,0xFF8C9DAC); if(s(imp,"carePending").equals("true")) paragraph(g,t("care.pending"),424,286,184,0xFFDFC58F); }
    /**
     * Returns an empty object for another soul's data, so every lookup in it falls back to its
     * default.
     */
    private JsonObject improvement() { JsonObject imp = object(souls, "improvement"); return soulId.equals(s(imp, "id")) ? imp : new JsonObject(); }
    /**
     * Values below 1e9 in magnitude are rounded half-up to 2 decimals with trailing zeros dropped:
     * "1234.5678" becomes "1234.57" and "12.50" becomes "12.5". Larger values keep 5 significant
     * digits and may print in exponent form, for example 1.2346E+9. Unparseable or empty input
     * gives a dash.
     */
    private static String compact(String raw) { try { BigDecimal v = new BigDecimal(raw); if (v.abs().compareTo(new BigDecimal("1000000000")) < 0) return v.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString(); return v.round(new MathContext(5)).stripTrailingZeros().toString(); } catch (NumberFormatException e) { return "\u2014"; } }
    /**
     * Wraps the text to the given width and advances 11 units per line.
     */
    private void paragraph(GuiGraphics g, Component text, int x, int y, int width, int color) { for (var line : f_96547_.m_92923_(SoulImprovePresentation.style(text), width)) { g.m_280649_(f_96547_,line,x,y,color,false); y += 11; } }
    private void text(GuiGraphics g, Component text, int x, int y, int color) { g.m_280614_(f_96547_, SoulImprovePresentation.style(text), x, y, color, false); }
    /**
     * Centres the text on x using its width capped at maximumWidth, so oversized text is centred
     * at its shrunk size.
     */
    private void centered(GuiGraphics g, Component text, int x, int y, int maximumWidth, int color) { int width = Math.min(maximumWidth, f_96547_.m_92852_(SoulImprovePresentation.style(text))); fitted(g, text, x - width / 2, y, maximumWidth, color); }
    /**
     * Only shrinks, never enlarges, so the text fits maximumWidth. It offsets y to keep the 9-unit
     * line centred; at scale 0.5 the offset is 2.25. Math.max(1, ...) avoids dividing by zero for
     * empty text.
     */
    private void fitted(GuiGraphics g, Component text, int x, int y, int maximumWidth, int color) { Component styled = SoulImprovePresentation.style(text); float scale = Math.min(1f, (float)maximumWidth / Math.max(1, f_96547_.m_92852_(styled))); g.m_280168_().m_85836_(); g.m_280168_().m_252880_(x, y + (9 - 9 * scale) / 2, 0); g.m_280168_().m_85841_(scale, scale, 1); g.m_280614_(f_96547_, styled, 0, 0, color, false); g.m_280168_().m_85849_(); }
    /**
     * A missing or unparseable base cost or step, or any exception from the cost calculation,
     * returns -1, which callers treat as having no price.
     */
    private long quote(int current, int count) { try { return SoulAttributeBatch.cost(Long.parseLong(s(souls,"attributeBaseCost")),Long.parseLong(s(souls,"attributeCostStep")),current,count); } catch (RuntimeException ignored) { return -1; } }
    /**
     * Compares as BigInteger because the TP string may exceed a long. Unparseable TP counts as not
     * affordable.
     */
    private boolean canAfford(long amount) { try { return new BigInteger(s(souls,"payerTp")).compareTo(BigInteger.valueOf(amount)) >= 0; } catch (NumberFormatException ignored) { return false; } }

    /**
     * Every check must hold: no queued actions, an entry present, a positive batch, the attribute
     * still equal to the snapshot, the result still within the cap, the same recomputed cost, and
     * that cost still affordable. Any update that changes the value, cost or TP therefore blocks
     * Buy and shows the changed notice.
     */
    private boolean confirmationValid() { return ClientUiSessions.queuedActions() == 0 && entry.size() > 0 && confirmAmount > 0 && n(object(object(entry, "progression"), "attributes"), confirmAttribute, 0) == confirmBefore && confirmBefore + confirmAmount <= n(souls, "attributeCap", 0) && confirmCost.equals(Long.toString(quote(confirmBefore, confirmAmount))) && canAfford(quote(confirmBefore, confirmAmount)); }

    /**
     * Buttons are 24 units high, and labels are limited to the width minus 12. A disabled button
     * is drawn but gets no click region.
     */
    private void button(GuiGraphics g, int x, int y, int width, Component label, Runnable action, boolean enabled, int mx, int my) { boolean hovered=mx>=x&&mx<x+width&&my>=y&&my<y+24; SoulImprovePresentation.button(g,x,y,width,24,hovered,false,enabled); centered(g,label,x+width/2,y+(24-9)/2,width-12,enabled?(hovered?0xFF94CFE2:0xFFE4EDF3):0xFF8C9DAC); if(enabled) hits.add(new Hit(x,y,width,24,action)); }
    /**
     * Only button 0 is handled, mapped the same way as in render. The loop iterates over a copy
     * because the action may change hits, and hits is cleared before the action runs. The first
     * region in drawing order wins.
     */
    @Override public boolean m_6375_(double mx, double my, int button) { if(button!=0) return false; double s=scale(); mx=(mx-(f_96543_-640*s)/2)/s; my=(my-(f_96544_-360*s)/2)/s; for(Hit hit:List.copyOf(hits)) if(mx>=hit.x&&mx<hit.x+hit.w&&my>=hit.y&&my<hit.y+hit.h){hits.clear();hit.action.run();return true;} return false; }
    /**
     * 256 is the escape key code in GLFW. It closes an open dialog first and otherwise returns to
     * the parent.
     */
    @Override public boolean m_7933_(int key, int scan, int modifiers) { if(key==256){hits.clear(); if(confirmAction!=null)confirmAction=null; else back(); return true;} return super.m_7933_(key,scan,modifiers); }
    private static Component t(String key, Object... args) { return Component.m_237110_("screen.championscore.soul_improve." + key, args); }
    /**
     * Returns an empty object when the key is missing or not an object, so chained lookups never
     * meet null.
     */
    private static JsonObject object(JsonObject p, String k) { return p.has(k) && p.get(k).isJsonObject() ? p.getAsJsonObject(k) : new JsonObject(); }
    /**
     * Missing or non-primitive values give an empty string. Number and boolean primitives give
     * their text, which is how the care flags compare with "true".
     */
    private static String s(JsonObject p, String k) { return p.has(k) && p.get(k).isJsonPrimitive() ? p.get(k).getAsString() : ""; }
    /**
     * A missing key, a non-numeric value or a JSON null all give the fallback.
     */
    private static double n(JsonObject p,String k,double fallback){ try{ return p.has(k)?p.get(k).getAsDouble():fallback; }catch(RuntimeException ignored){ return fallback; } }
}
