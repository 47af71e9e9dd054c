/*
 * Keeps a client-side table of waypoints fed by WaypointPacket updates and draws them twice per
 * frame: a ground circle and a vertical beam in the world during the after-particles stage, then
 * screen labels in the HUD pass. The world pass stores the view matrix, projection matrix and
 * camera position in static fields, and the HUD pass needs them to project points, so labels
 * appear only after a world pass has run for the current level. Both passes take the same top 16
 * entries from active(). ensure() drops all state whenever the client level object changes.
 */
package com.melvora.core.client.visual;

import com.melvora.core.api.waypoint.Waypoint;
import com.melvora.core.client.ChampionsPresentationTheme;
import com.melvora.core.client.death.DeathCards;
import com.melvora.core.client.hud.ChampionsTabList;
import com.melvora.core.client.hud.HudLayout;
import com.melvora.core.client.ui.UiMotionStyle;
import com.melvora.core.client.ui.UiRect;
import com.melvora.core.network.WaypointPacket;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "championscore", value = Dist.CLIENT)
public final class WaypointRenderer {
    /**
     * Keyed by waypoint id, with insertion order kept, so entries with equal focus and priority
     * stay in arrival order after the stable sort in active(). accept() limits it to 64 entries.
     */
    private static final Map<ResourceLocation, Entry> values = new LinkedHashMap<>();
    private static final MultiBufferSource.BufferSource buffers = MultiBufferSource.m_109898_(new BufferBuilder(16384));
    /**
     * The level the table belongs to, compared by identity in ensure().
     */
    private static Object world;
    /**
     * Captured by the world pass and set to null on a level change or logout; hud() draws nothing
     * while view is null.
     */
    private static Matrix4f view, projection;
    private static Vec3 camera;

    private static final class Entry {
        Waypoint value;
        /**
         * changed is the creation time, used for the label fade-in, and update() does not reset
         * it; expires is an absolute System.nanoTime deadline.
         */
        long changed, expires;
        Entry(Waypoint v) { update(v); changed = System.nanoTime(); }
        /**
         * Lifetime ticks are converted at 50 ms per tick, so a lifetime of 100 ticks expires
         * 5,000,000,000 ns after the packet arrives; a lifetime of 0 never expires.
         */
        void update(Waypoint v) { value = v; expires = v.presentation().lifetimeTicks() == 0 ? Long.MAX_VALUE : System.nanoTime() + v.presentation().lifetimeTicks() * 50_000_000L; }
    }

    /**
     * count is a one-element array so that merges can increment it inside an otherwise immutable
     * record; it starts at 1 for the cluster's own entry.
     */
    private record Cluster(Entry entry, MarkerProjection.Point projection, double distance, int[] count) {
        Cluster(Entry e, MarkerProjection.Point p, double d) { this(e, p, d, new int[]{1}); }
    }

    private WaypointRenderer() {}

    private static void ensure() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Runs at the start of every entry point, so a packet arriving for a new level first wipes
        // the entries left from the previous one.
        if (world == level) return;
        values.clear(); world = level; view = null;
    }

    public static void accept(WaypointPacket p) {
        ensure();
        // A namespace clear removes every id whose namespace matches the packet's; removing an
        // unknown id does nothing.
        if (p.operation() == WaypointPacket.Operation.CLEAR_NAMESPACE) { values.keySet().removeIf(id -> id.m_135827_().equals(p.namespace())); return; }
        if (p.operation() == WaypointPacket.Operation.REMOVE) { values.remove(p.id()); return; }
        // Known ids are always updated, which restarts their expiry; new ids are silently dropped
        // once 64 are stored.
        if (values.containsKey(p.id())) values.get(p.id()).update(p.waypoint());
        else if (values.size() < 64) values.put(p.id(), new Entry(p.waypoint()));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) { values.clear(); world = null; view = null; }

    /**
     * A fixed waypoint resolves to its stored position. An entity waypoint scans the level's
     * entities for a matching UUID and aims half a block above the entity's height at its
     * interpolated position. When the entity is not loaded it returns null, so callers skip the
     * waypoint for that frame.
     */
    private static Vec3 target(Waypoint w, float partial) {
        if (w.presentation().entity() == null) return Vec3.m_82539_(w.position());
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return null;
        for (Entity entity : mc.f_91073_.m_104735_())
            if (w.presentation().entity().equals(entity.m_20148_())) return entity.m_20318_(partial).m_82520_(0, entity.m_20206_() + 0.5, 0);
        return null;
    }

    /**
     * Expired entries are deleted here rather than on a timer. The rest are kept if they are in
     * the current dimension, ordered focused first and then by descending priority, and capped at
     * 16. Example: priority 5 unfocused, priority 1 focused and priority 9 unfocused come out as
     * 1, 9, 5.
     */
    private static List<Entry> active() {
        Minecraft mc = Minecraft.m_91087_();
        long now = System.nanoTime();
        values.values().removeIf(e -> e.expires < now);
        return values.values().stream().filter(e -> e.value.dimension().equals(mc.f_91073_.m_46472_()))
                .sorted(Comparator.comparingInt((Entry e) -> e.value.presentation().focused() ? 1 : 0).reversed()
                        .thenComparing(Comparator.comparingInt((Entry e) -> e.value.presentation().priority()).reversed()))
                .limit(16).toList();
    }

    @SubscribeEvent
    public static void world(RenderLevelStageEvent e) {
        // Only this stage draws, and the matrices captured here also feed the later HUD
        // projection.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        ensure();
        Minecraft mc = Minecraft.m_91087_();
        // When any guard returns early, the previously captured matrices and camera keep their old
        // values.
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91080_ != null || mc.f_91066_.f_92062_ || MarkerPreferences.mode() == MarkerPreferences.Mode.HIDDEN) return;
        view = new Matrix4f(e.getPoseStack().m_85850_().m_252922_());
        projection = new Matrix4f(e.getProjectionMatrix());
        camera = e.getCamera().m_90583_();

        final int segments = 64;
        PoseStack pose = e.getPoseStack();
        for (Entry entry : active()) {
            Waypoint w = entry.value;
            Vec3 t = target(w, e.getPartialTick());
            // World distance is measured from the camera, whereas the HUD pass measures from the
            // player.
            if (t == null || t.m_82554_(camera) > w.options().maxDistance()) continue;
            // In compact mode, world geometry is kept only for focused waypoints.
            if (MarkerPreferences.mode() == MarkerPreferences.Mode.COMPACT && !w.presentation().focused()) continue;
            // The area radius wins when it is positive; otherwise the options radius is floored at
            // 1 block.
            double radius = w.presentation().areaRadius() > 0 ? w.presentation().areaRadius() : Math.max(1, w.options().radius());
            int col = w.options().color();
            // The circle is drawn only within max(96, 3 × radius) blocks, so a 50-block area is
            // still drawn at 140 blocks.
            if (t.m_82554_(camera) <= Math.max(96, radius * 3)) {
            VertexConsumer out = buffers.m_6299_(RenderType.m_269399_(2));
            pose.m_85836_();
            // Translates to the target relative to the camera, lifted 0.06 blocks.
            pose.m_85837_(t.f_82479_ - camera.f_82479_, t.f_82480_ - camera.f_82480_ + 0.06, t.f_82481_ - camera.f_82481_);
            // Running i up to segments inclusive emits 65 points, so the last point repeats the
            // first and closes the loop; the angle is 2π·i/64.
            for (int i = 0; i <= segments; i++) {
                double a = Math.PI * i / (segments / 2.0);
                out.m_252986_(pose.m_85850_().m_252922_(), (float) (Math.cos(a) * radius), 0, (float) (Math.sin(a) * radius))
                        .m_6122_(col >> 16 & 255, col >> 8 & 255, col & 255, 160).m_5752_();
            }
            // Each waypoint's circle is flushed before its beam is started.
            pose.m_85849_(); buffers.m_109911_();
            }
            // A beam needs a positive height and is skipped from 256 blocks of camera distance
            // onward.
            if (w.options().beamHeight() <= 0 || t.m_82554_(camera) >= 256) continue;
            VertexConsumer beam = buffers.m_6299_(RenderType.m_269399_(1));
            Vec3 relative = t.m_82546_(camera);
            // Two vertices: the base at the target with alpha 115 and the top beamHeight above it
            // with alpha 10, so the line fades upward.
            for (int i = 0; i < 2; i++) beamVertex(beam, pose, relative.f_82479_, relative.f_82480_ + i * w.options().beamHeight(), relative.f_82481_, col, i == 0 ? 115 : 10);
            buffers.m_109911_();
        }
        buffers.m_109911_();
    }

    /**
     * Uses the pose's current matrix and the same channel unpacking as the circle.
     */
    private static void beamVertex(VertexConsumer out, PoseStack pose, double x, double y, double z, int color, int alpha) {
        out.m_252986_(pose.m_85850_().m_252922_(), (float) x, (float) y, (float) z)
                .m_6122_(color >> 16 & 255, color >> 8 & 255, color & 255, alpha).m_5752_();
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post e) {
        Minecraft mc = Minecraft.m_91087_();
        ensure();
        // Yields to the tab list and death cards, and needs the view captured by world().
        if (ChampionsTabList.ownsHud() || DeathCards.ownsHud() || mc.f_91080_ != null || mc.f_91074_ == null || mc.f_91073_ == null || view == null
                || mc.f_91066_.f_92062_ || mc.f_91066_.f_92063_ || MarkerPreferences.mode() == MarkerPreferences.Mode.HIDDEN) return;
        int sw = e.getWindow().m_85445_(), sh = e.getWindow().m_85446_();
        GuiGraphics g = e.getGuiGraphics();
        // Starts from the HUD's reserved rectangles; each placed label body is appended so that
        // later labels avoid it.
        List<UiRect> occupied = new ArrayList<>(HudLayout.reservations());
        List<Cluster> clusters = new ArrayList<>();
        for (Entry entry : active()) {
            Waypoint w = entry.value;
            Vec3 t = target(w, e.getPartialTick());
            if (t == null) continue;
            // Measured from the player; this value also drives the distance text shown later.
            double distance = t.m_82554_(mc.f_91074_.m_20182_());
            if (distance > w.options().maxDistance()) continue;
            // Labels anchor 2 blocks above the target, expressed relative to the camera stored by
            // the world pass.
            Vec3 labelPoint = t.m_82520_(0, 2, 0).m_82546_(camera);
            // Unless throughWalls is set, a blocked line of sight hides the marker entirely.
            if (!w.options().throughWalls() && !presentsVisible(mc, camera, t)) continue;
            MarkerProjection.Point p = MarkerProjection.project(labelPoint.f_82479_, labelPoint.f_82480_, labelPoint.f_82481_, view, projection, sw, sh, 44);
            // Markers projected onto the screen edge survive only when they are focused.
            if (p == null || (p.edge() && !w.presentation().focused())) continue;
            // Unfocused on-screen markers close to an existing cluster are merged into it
            Cluster nearby = p.edge() || w.presentation().focused() ? null : clusters.stream()
                    .filter(c -> !c.projection.edge() && Math.hypot(p.x() - c.projection.x(), p.y() - c.projection.y()) < 28)
                    .findFirst().orElse(null);
            // Matching is first-found against clusters in active() order, so the higher-ranked
            // marker keeps its label and each merged marker only raises the count. Markers 28 px
            // or more apart stay separate.
            if (nearby != null) { nearby.count[0]++; continue; }
            clusters.add(new Cluster(entry, p, distance));
        }
        for (Cluster cluster : clusters) {
            Entry entry = cluster.entry;
            Waypoint w = entry.value;
            MarkerProjection.Point p = cluster.projection;
            double distance = cluster.distance;
            int x = Math.round(p.x()), y = Math.round(p.y()), color = w.options().color();
            if (p.edge()) {
                // An edge marker snaps to the nearest free slot on the screen border; with no slot
                // free it is skipped.
                UiRect safe = safeEdge(x, y, sw, sh, occupied);
                if (safe == null) continue;
                x = safe.x(); y = safe.y();
            }
            UiRect pin = new UiRect(x - 6, y - 6, 12, 12);
            // Edge markers always show; an on-screen pin hides behind reserved areas, but its
            // label may still be placed.
            boolean visiblePin = p.edge() || !collides(pin, occupied);
            if (MarkerPreferences.mode() == MarkerPreferences.Mode.COMPACT) {
                // In compact mode the label appears only when labels are enabled and the marker is
                // focused or within 48 px of the screen centre.
                boolean focus = w.options().showLabel() && (w.presentation().focused() || Math.hypot(x - sw * 0.5, y - sh * 0.5) < 48);
                // The width is 28 plus the wider of the label (capped at 134 px, counted only when
                // shown) and the distance/count text; a 100 px label with 40 px of distance text
                // gives 128.
                int width = 28 + Math.max(focus ? Math.min(134, mc.f_91062_.m_92852_(ChampionsPresentationTheme.text(w.label()))) : 0, mc.f_91062_.m_92852_(
                        ChampionsPresentationTheme.text(Component.m_237113_(((w.options().showDistance() ? MarkerProjection.distance(Math.max(0, distance - w.presentation().areaRadius())) : "") + (cluster.count[0] > 1 ? " +" + (cluster.count[0] - 1) : ""))))));
                int height = focus ? 30 : 20;
                UiRect body = near(x, y, width, height, sw, sh, occupied);
                if (visiblePin && !p.edge()) diamond(g, x, y, 3, color);
                // When no free place exists, the panel is skipped, but the pin has already been
                // drawn.
                if (body == null) continue; occupied.add(body);
                ChampionsPresentationTheme.panel(g, body.x(), body.y(), width, height, color, 0.74F);
                // Vertically centres a 12 px icon in the panel.
                drawIcon(g, w.presentation().icon(), body.x() + 5, body.y() + (height - 12) / 2);
                if (focus) g.m_280649_(mc.f_91062_, Language.m_128107_().m_5536_(mc.f_91062_.m_92854_(ChampionsPresentationTheme.text(w.label()), 134)), body.x() + 22, body.y() + 6, 0xFFE4EDF3, false);
                // The distance subtracts the area radius, floored at 0, and "+n" counts the merged
                // markers.
                g.m_280614_(mc.f_91062_, ChampionsPresentationTheme.text(Component.m_237113_(((w.options().showDistance() ? MarkerProjection.distance(Math.max(0, distance - w.presentation().areaRadius())) : "") + (cluster.count[0] > 1 ? " +" + (cluster.count[0] - 1) : "")))), body.x() + 22, body.y() + (focus ? 17 : 6), 0xFFEBC568, false);
                continue;
            }
            if (p.edge()) {
                g.m_280168_().m_85836_(); g.m_280168_().m_252880_(x, y, 0); g.m_280168_().m_252781_(Axis.f_252403_.m_252961_(p.angle()));
                // The arrow's columns run from x −4 to 8 with half-height (8−i)/2, shrinking from
                // 6 at the base to 0 at the tip. It is built along +x, then rotated by the
                // projection angle.
                for (int i = -4; i <= 8; i++) { int h = (8 - i) / 2; g.m_280509_(i, -h, i + 1, h + 1, color); }
                g.m_280168_().m_85849_();
            } else if (visiblePin) diamond(g, x, y, 5, color);
            if (!w.options().showLabel() && !w.options().showDistance()) continue;
            // Text wraps at sw−50 clamped to 20..200 px; on a 180 px wide screen that gives 130.
            int max = Math.max(20, Math.min(200, sw - 50));
            Component titleText = ChampionsPresentationTheme.text(w.options().showLabel() ? w.label() : Component.m_237119_());
            if (cluster.count[0] > 1) titleText = titleText.m_6881_().m_130946_(" (+" + (cluster.count[0] - 1) + ")");
            List<FormattedCharSequence> title = mc.f_91062_.m_92923_(titleText, max).stream()
                    .limit(w.presentation().focused() ? 2 : 1).toList();
            // Area waypoints replace the subtitle with the search-area text and, when a subtitle
            // exists, append it after " · ".
            Component supplement = w.presentation().areaRadius() > 0 ? Component.m_237115_("championscore.marker.search_area") : w.presentation().subtitle();
            if (w.presentation().areaRadius() > 0 && !w.presentation().subtitle().getString().isBlank()) supplement = supplement.m_6881_().m_130946_(" · ").m_7220_(w.presentation().subtitle());
            // Inside the options radius the line reads as arrived; otherwise it shows the distance
            // minus the area radius, so 40 blocks to a 25-block area shows 15.
            String distanceText = distance <= w.options().radius()
                    ? Component.m_237115_("championscore.marker.arrived").getString()
                    : MarkerProjection.distance(Math.max(0, distance - w.presentation().areaRadius()));
            List<FormattedCharSequence> supplementLines = supplement.getString().isBlank() ? List.of() : mc.f_91062_.m_92923_(ChampionsPresentationTheme.text(supplement), max).stream().limit(2).toList();
            List<FormattedCharSequence> distanceLines = w.options().showDistance() ? mc.f_91062_.m_92923_(
                    ChampionsPresentationTheme.text(Component.m_237113_(distanceText)), max).stream().limit(1).toList() : List.of();
            int textWidth = title.stream().mapToInt(mc.f_91062_::m_92724_).max().orElse(0);
            textWidth = Math.max(textWidth, supplementLines.stream().mapToInt(mc.f_91062_::m_92724_).max().orElse(0));
            textWidth = Math.max(textWidth, distanceLines.stream().mapToInt(mc.f_91062_::m_92724_).max().orElse(0));
            int width = textWidth + 30;
            // The height is 12 px of padding plus one font line height per wrapped line.
            int height = 12 + (title.size() + supplementLines.size() + distanceLines.size()) * mc.f_91062_.f_92714_;
            UiRect body = near(x, y, width, height, sw, sh, occupied);
            if (body == null) continue;
            occupied.add(body);
            // Fades in over 180 ms from the entry's creation, so at 90 ms alpha is 0.5; with
            // reduced motion the label shows at once.
            float alpha = UiMotionStyle.reducedMotion() ? 1 : Math.min(1, (System.nanoTime() - entry.changed) / 180_000_000F);
            ChampionsPresentationTheme.panel(g, body.x(), body.y(), width, height, color, alpha);
            int yy = body.y() + 6;
            // Text alpha follows the same fade but never falls below 8.
            for (FormattedCharSequence line : title) { g.m_280649_(mc.f_91062_, line, body.x() + 22, yy, (Math.max(8, Math.round(255 * alpha)) << 24) | 0xE4EDF3, false); yy += mc.f_91062_.f_92714_; }
            int shade = Math.max(8, Math.round(255 * alpha)) << 24;
            for (FormattedCharSequence line : supplementLines) { g.m_280649_(mc.f_91062_, line, body.x() + 22, yy, shade | 0x8C9DAC, false); yy += mc.f_91062_.f_92714_; }
            for (FormattedCharSequence line : distanceLines) { g.m_280649_(mc.f_91062_, line, body.x() + 22, yy, shade | 0xE4EDF3, false); yy += mc.f_91062_.f_92714_; }
            // Unlike drawIcon, an unparseable or unregistered icon draws nothing here.
            ResourceLocation icon = ResourceLocation.m_135820_(w.presentation().icon());
            if (icon != null && BuiltInRegistries.f_257033_.m_7804_(icon)) {
                g.m_280168_().m_85836_(); g.m_280168_().m_252880_(body.x() + 5, body.y() + 7, 0);
                g.m_280168_().m_85841_(0.75F, 0.75F, 1); g.m_280480_(new ItemStack(BuiltInRegistries.f_257033_.m_7745_(icon)), 0, 0);
                g.m_280168_().m_85849_();
            }
        }
    }

    /**
     * Rectangles collide only when their intersection has positive width and height, so touching
     * edges do not count.
     */
    private static boolean collides(UiRect rect, List<UiRect> used) { return used.stream().anyMatch(r -> { UiRect c = rect.intersect(r); return c.width() > 0 && c.height() > 0; }); }
    private static UiRect near(int x, int y, int width, int height, int sw, int sh, List<UiRect> used) {
        // Tries below, above, right and left of the anchor, then circles of radius 16 to 176 px in
        // 16 px steps at 16 angles each; returns null when all 180 candidates collide.
        int[][] ring = {{x - width / 2, y + 10}, {x - width / 2, y - height - 10}, {x + 12, y - height / 2}, {x - 12 - width, y - height / 2}};
        for (int[] c : ring) { UiRect r = fit(c[0], c[1], width, height, sw, sh); if (!collides(r, used)) return r; }
        for (int radius = 16; radius <= 176; radius += 16) for (int i = 0; i < 16; i++) {
            double a = Math.PI * i / 8;
            UiRect r = fit((int) Math.round(x - width / 2 + Math.cos(a) * radius), (int) Math.round(y + 10 + Math.sin(a) * radius), width, height, sw, sh);
            if (!collides(r, used)) return r;
        }
        return null;
    }
    /**
     * Clamps into the screen with a 6 px margin. For a body wider than sw−12 the lower bound wins
     * and it starts at 6. Example: sw 320, width 60, x 300 gives 254.
     */
    private static UiRect fit(int x, int y, int width, int height, int sw, int sh) { return new UiRect(Math.max(6, Math.min(sw - width - 6, x)), Math.max(6, Math.min(sh - height - 6, y)), width, height); }
    /**
     * Row i has half-width size−|i|, so size 3 gives seven rows, the widest 7 px.
     */
    private static void diamond(GuiGraphics g, int x, int y, int size, int color) { for (int i = -size; i <= size; i++) { int w = size - Math.abs(i); g.m_280509_(x - w, y + i, x + w + 1, y + i + 1, color); } }
    private static void drawIcon(GuiGraphics g, String id, int x, int y) {
        ResourceLocation icon = ResourceLocation.m_135820_(id);
        // An unknown or unparseable id falls back to a small filled square.
        if (icon == null || !BuiltInRegistries.f_257033_.m_7804_(icon)) { g.m_280509_(x + 3, y + 3, x + 8, y + 8, 0xFFEBC568); return; }
        g.m_280168_().m_85836_();
        // The finally keeps the pose stack balanced even if item rendering throws.
        try { g.m_280168_().m_252880_(x, y, 0); g.m_280168_().m_85841_(.75F, .75F, 1); g.m_280480_(new ItemStack(BuiltInRegistries.f_257033_.m_7745_(icon)), 0, 0); }
        finally { g.m_280168_().m_85849_(); }
    }
    private static UiRect safeEdge(int x, int y, int sw, int sh, List<UiRect> used) {
        UiRect best = null; long score = Long.MAX_VALUE;
        for (int i = 16; i < Math.max(sw, sh) - 16; i += 8) for (int[] p : new int[][]{{16, i}, {sw - 16, i}, {i, 16}, {i, sh - 16}}) {
            if (p[0] > sw - 16 || p[1] > sh - 16) continue;
            UiRect c = new UiRect(p[0] - 8, p[1] - 8, 16, 16), safe = new UiRect(p[0], p[1], 1, 1);
            // Squared distance is computed in long. The nearest sample whose 16×16 box is free
            // wins and is returned as a 1×1 rect that only carries the point.
            long s = (long) (p[0] - x) * (p[0] - x) + (long) (p[1] - y) * (p[1] - y);
            if (s < score && !collides(c, used)) { score = s; best = safe; }
        }
        return best;
    }

    /**
     * Casts a ray from the camera to the target against block collision shapes, ignoring fluids;
     * the target is visible only when nothing is hit.
     */
    private static boolean presentsVisible(Minecraft mc, Vec3 origin, Vec3 target) { return mc.f_91073_.m_45547_(new ClipContext(origin, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_)).m_6662_() == HitResult.Type.MISS; }
}
