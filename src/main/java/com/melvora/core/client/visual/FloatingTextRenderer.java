/*
 * Keeps client-side floating world text that arrives in packets and draws it as camera-facing
 * cards with spark strips. accept merges each packet into a keyed map, and a changed generation
 * UUID starts a new entry. When that happens the old entry may go to a small retiring queue so it
 * can finish a short linger. After particles, renderCards prunes expired entries and resolves
 * entity-attached positions from a UUID cache. It then smooths positions, sorts newest first and
 * draws up to 96 cards through one shared buffer. A fresh nearby packet also arms a screen impact
 * whose 300 ms envelope drives the GUI wash, vignette, camera shake and FOV handlers. All state is
 * static and is dropped when the client's f_91073_ reference changes or on logout.
 */
package com.melvora.core.client.visual;

import com.melvora.core.api.model.FloatingText;
import com.melvora.core.api.model.FloatingTextImpactOptions;
import com.melvora.core.api.model.FloatingTextPresentation;
import com.melvora.core.client.ChampionsPresentationTheme;
import com.melvora.core.client.chat.ChampionsLanguageBridge;
import com.melvora.core.client.ui.CoreFlash;
import com.melvora.core.client.ui.UiMotionStyle;
import com.melvora.core.network.FloatingTextPacket;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "championscore", value = Dist.CLIENT)
public final class FloatingTextRenderer {
    /**
     * One card's mutable state: created and expires are System.nanoTime instants, and expires 0
     * means no deadline; frame is the last render instant; right and up are axes captured once;
     * lane gives side and spread; retiring stops position following.
     */
    private static final class Entry {
        FloatingText value;
        UUID generation;
        long created, expires, frame;
        Vec3 smoothed, right, up;
        float lane;
        boolean retiring;
    }

    /**
     * Cards by packet key; a packet for an existing key reuses or replaces its entry, and only
     * brand-new keys count against the 768 cap in accept.
     */
    private static final Map<String, Entry> VALUES = new LinkedHashMap<>();
    /**
     * Replaced cards still playing their linger; accept keeps at most 32 in total and at most two
     * per owner UUID, with null owners grouped together.
     */
    private static final Deque<Entry> RETIRING = new ArrayDeque<>();
    /**
     * UUID-to-entity lookup shared by all attached cards; entitiesLevel and entitiesTick record
     * what it was built from, and the MIN_VALUE sentinel forces the first rebuild.
     */
    private static final Map<UUID, Entity> ENTITIES = new HashMap<>();
    private static long entitiesTick = Long.MIN_VALUE;
    private static Object entitiesLevel;
    /**
     * Reused every frame for the merged, sorted draw list so no new list is allocated per render.
     */
    private static final ArrayList<Entry> ORDERED = new ArrayList<>();
    /**
     * Split with limit 8 in draw, so text gives at most eight lines and the eighth keeps any
     * remaining newlines.
     */
    private static final Pattern NEWLINE = Pattern.compile("\\n");
    /**
     * Shared by draw and sparks; each calls m_109911_ on it right after queueing its geometry.
     */
    private static final MultiBufferSource.BufferSource BUFFER = MultiBufferSource.m_109898_(new BufferBuilder(4096));
    /**
     * Identity of the client's f_91073_ seen last, compared by reference in ensureWorld.
     */
    private static Object world;
    private static FloatingTextImpactOptions screenImpact = FloatingTextImpactOptions.NONE;
    private static long screenStart, flashStart;
    /**
     * Minimum spacing for restarting the flash wash: hits closer than 500 ms keep the earlier
     * flashStart while the rest of the impact restarts.
     */
    private static final long FLASH_GAP = 500_000_000L;

    private FloatingTextRenderer() {}

    private static long now() { return System.nanoTime(); }

    /**
     * Runs at the start of accept and renderCards so cards never carry across a change of the
     * f_91073_ object; ENTITIES is left alone because renderCards rebuilds it when entitiesLevel
     * differs.
     */
    private static void ensureWorld() {
        Object current = Minecraft.m_91087_().f_91073_;
        if (world != current) {
            VALUES.clear();
            RETIRING.clear();
            world = current;
            screenImpact = FloatingTextImpactOptions.NONE;
        }
    }

    /**
     * Applies one server update: a null value schedules removal, while a non-null value creates or
     * refreshes the entry for the key and may set the screen impact.
     */
    public static void accept(FloatingTextPacket packet) {
        ensureWorld();
        // Removal is a deadline, not a delete, so the card can fade out: an entry with no deadline
        // gets now plus 200 ms, and one due in 100 ms keeps its earlier deadline.
        if (packet.value() == null) {
            Entry value = VALUES.get(packet.key());
            if (value != null)
                value.expires = value.expires == 0
                        ? now() + 200_000_000L
                        : Math.min(value.expires,
                        now() + 200_000_000L);
            return;
        }

        Entry value = VALUES.get(packet.key());
        // Same key and same generation means an in-place payload update that keeps created,
        // smoothed position and lane, so animation continues without restarting.
        boolean fresh = value == null || !value.generation.equals(packet.generation());
        if (value == null && VALUES.size() >= 768)
            return;
        long instant = now();
        if (fresh) {
            // Retiring requires a card that has been rendered, has linger ticks, has a pending
            // deadline later than now, and is not in reduced motion; otherwise the old card just
            // disappears on replacement.
            if (value != null
                    && value.smoothed != null
                    && value.value.presentation().lingerTicks() > 0
                    && value.expires > instant
                    && !UiMotionStyle.reducedMotion()) {
                value.retiring = true;
                // Linger is converted from ticks at 50 ms each, so 6 linger ticks cap the
                // remaining life at 300 ms.
                value.expires = Math.min(value.expires,
                        instant + value.value
                                .presentation()
                                .lingerTicks()
                        * 50_000_000L);
                UUID owner = value.value.entity();
                // Counting before removing keeps each owner at two: with two queued, the oldest is
                // dropped and the new one added.
                long selfRetiring = RETIRING.stream()
                        .filter(x -> Objects.equals(x.value.entity(), owner))
                        .count();
                if (selfRetiring >= 2) RETIRING.stream().filter(x -> Objects.equals(x.value.entity(), owner)).findFirst().ifPresent(RETIRING::remove);
                while (RETIRING.size() >= 32) RETIRING.removeFirst();
                RETIRING.addLast(value);
            }
            // The retired object stays only in RETIRING once VALUES.put below replaces it under
            // the same key.
            value = new Entry();
            value.generation = packet.generation();
            // Backdates creation by the packet's age, so a packet 4 ticks old starts its
            // animations 200 ms in.
            value.created = instant - packet.ageTicks() * 50_000_000L;
            // The low hash bit picks the side and the next eight bits set the spread: bits giving
            // 0 yield 0.65, bits giving 255 yield about 0.999.
            value.lane = ((packet.generation().hashCode() & 1) == 0 ? -1 : 1)
                    * (0.65F + ((packet.generation().hashCode() >>> 1) & 255) / 730F);
        }
        value.value = packet.value();
        // Zero remaining ticks means no deadline; otherwise 40 ticks place expiry 2 s ahead.
        value.expires = packet.remainingTicks() == 0
                ? 0
                : instant
                + packet.remainingTicks()
                * 50_000_000L;
        VALUES.put(packet.key(), value);
        Minecraft client = Minecraft.m_91087_();
        Vec3 worldPosition = new Vec3(value.value.x(),
                value.value.y(),
                value.value.z());
        // Attached text ignores the packet coordinates and scans entities for the matching UUID;
        // if none is found the position stays null and no impact is armed.
        if (value.value.entity() != null) {
            worldPosition = null;
            if (client.f_91073_ != null)
                for (Entity entity : client.f_91073_.m_104735_())
                    if (entity.m_20148_().equals(value.value.entity())) {
                        worldPosition = entity.m_20182_();
                        break;
                    }
        }
        // Only new generations at most 2 ticks old trigger the screen impact, and only when
        // f_91074_ exists and its m_20238_ result for the position is at most 1,024.
        if (fresh
                && packet.ageTicks() <= 2
                && client.f_91074_ != null
                && worldPosition != null
                && client.f_91074_.m_20238_(worldPosition)
                <= 1_024D) {
            screenImpact = value.value.impact();
            screenStart = instant;
            if (instant - flashStart >= FLASH_GAP) flashStart = instant;
        }
    }

    /**
     * Clears every static, including the entity cache and the scratch list, so the next connection
     * starts from the initial sentinels.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        VALUES.clear();
        RETIRING.clear();
        world = null;
        screenImpact = FloatingTextImpactOptions.NONE;
        ENTITIES.clear();
        entitiesLevel = null;
        entitiesTick = Long.MIN_VALUE;
        ORDERED.clear();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Hands renderCards to WorldCardStage.run together with the AFTER_PARTICLES stage.
        WorldCardStage.run(event, RenderLevelStageEvent.Stage.AFTER_PARTICLES, () -> renderCards(event));
    }

    /**
     * Newest first, so when the 96-card limit is reached the oldest cards are the ones left out.
     */
    private static final Comparator<Entry> NEWEST_FIRST =
            Comparator.comparingLong((Entry x) -> x.created).reversed();

    /**
     * Per-frame pass: prune, refresh the entity cache, merge live and retiring cards, then for
     * each card compute position, scale, opacity and tilt, draw it, and emit sparks early in its
     * life.
     */
    private static void renderCards(RenderLevelStageEvent event) {
        ensureWorld();
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null || client.f_91074_ == null) return;
        long instant = now();
        // Entries without a deadline stay until removed by a packet, world change or logout.
        VALUES.values()
                .removeIf(x -> x.expires != 0
                        && instant
                        >= x.expires);
        RETIRING.removeIf(x -> instant >= x.expires);
        Vec3 camera = event.getCamera().m_90583_();
        boolean attached = false;
        for (Entry value : VALUES.values())
            if (value.value.entity()
                    != null) {
                attached = true;
                break;
            }
        // The cache is rebuilt only when some card is attached and the f_91073_ object or its
        // m_46467_ value has changed, so all cards share one scan.
        if (attached
                && (entitiesLevel != client.f_91073_
                || entitiesTick
                != client.f_91073_
                .m_46467_())) {
            ENTITIES.clear();
            for (Entity entity : client.f_91073_.m_104735_())
                ENTITIES.put(entity.m_20148_(), entity);
            entitiesLevel = client.f_91073_;
            entitiesTick = client.f_91073_.m_46467_();
        }
        Map<UUID, Entity> entities = ENTITIES;
        ArrayList<Entry> ordered = ORDERED;
        ordered.clear();
        ordered.addAll(VALUES.values());
        ordered.addAll(RETIRING);
        ordered.sort(NEWEST_FIRST);
        int rendered = 0;
        for (Entry value : ordered) {
            // The limit counts only cards that pass the dimension and distance checks, because
            // rendered is incremented after them.
            if (rendered >= 96) break;
            FloatingText text = value.value;
            FloatingTextPresentation presentation = text.presentation();
            boolean reducedMotion = UiMotionStyle.reducedMotion();
            // Age in fractional ticks since the backdated creation time.
            float age = (instant - value.created) / 50_000_000F;
            // An empty dimension matches any level; otherwise the text must equal the string built
            // from f_91073_.
            if (!text.dimension().isEmpty()
                    && !text.dimension()
                    .equals(client.f_91073_
                            .m_46472_()
                            .m_135782_()
                            .toString()))
                continue;
            Vec3 live = new Vec3(text.x(),
                    text.y(),
                    text.z());
            // A vanished entity leaves the card at its last smoothed spot; a never-rendered card
            // with no dimension is skipped, and one with a dimension falls back to the packet
            // coordinates.
            if (text.entity() != null) {
                Entity entity = entities.get(text.entity());
                if (entity != null)
                    live = entity.m_20318_(event.getPartialTick())
                            .m_82520_(0,
                                    entity.m_20206_()
                                            + 0.3,
                                    0);
                else if (value.smoothed != null) live = value.smoothed;
                else if (text.dimension().isEmpty()) continue;
            }
            // Step in seconds since this card's last render, capped at 0.1; the first render uses
            // 1, and smoothed is simply set on that render.
            float frame = value.frame == 0
                    ? 1
                    : Math.min(0.1F,
                    (instant - value.frame)
                            / 1_000_000_000F);
            value.frame = instant;
            if (value.smoothed == null) value.smoothed = live;
            else if (!value.retiring
                    && (presentation.followTicks() < 0
                    || age
                    <= presentation.followTicks())) {
                // Exponential approach at rate 18: a 1/60 s frame closes about 26% of the gap and
                // the 0.1 s cap about 83%; an m_82557_ result above 256 snaps straight to the
                // target.
                value.smoothed = value.smoothed.m_82557_(live) > 256
                        ? live
                        : value.smoothed.m_165921_(live,
                        1 - Math.exp(-18 * frame));
            }
            // Axes come from the m_253208_ quaternion at the card's first render and are then
            // kept, so later combat offsets do not turn with later rotations.
            if (value.right == null) {
                Quaternionf orientation = client.m_91290_()
                        .m_253208_();
                Vector3f leftToRight =
                        new Vector3f(1, 0, 0)
                                .rotate(orientation);
                Vector3f topToBottom =
                        new Vector3f(0, 1, 0)
                                .rotate(orientation);
                value.right =
                        new Vec3(leftToRight.x(),
                                leftToRight.y(),
                                leftToRight.z());
                value.up =
                        new Vec3(topToBottom.x(),
                                topToBottom.y(),
                                topToBottom.z());
            }
            // Culled after smoothing, so cards out of range still update smoothed and frame.
            if (camera.m_82557_(value.smoothed)
                    > 16_384D) continue;
            rendered++;
            // Motion waits for the impact hold: with a 4-tick hold, age 3 gives held 0.
            float held =
                    Math.max(0,
                            age
                                    - text.impact()
                                    .visualHoldTicks());
            // Progress along the path: duration 20, hold 4 and age 12 give held 8 and 8/16 = 0.5;
            // duration 0 keeps progress at 0.
            float progress =
                    text.durationTicks()
                            == 0
                            ? 0
                            : Math.min(1f,
                            held
                                    / Math.max(1,
                                            text.durationTicks()
                                                    - text.impact()
                                                    .visualHoldTicks()));
            // Remaining ticks; no deadline counts as unbounded for the fade.
            float remaining =
                    value.expires
                            == 0
                            ? Float.MAX_VALUE
                            : (value.expires
                            - instant)
                            / 50_000_000F;
            float alpha =
                    FloatingTextMotion.smooth(remaining / presentation.fadeTicks());
            // Ramps from 0 to 1 over the first 2 ticks, scaling opacity and lifting the card from
            // 0.08 below.
            float intro =
                    Math.min(1, age / 2F);
            // Pop decays with a 3-tick time constant: popScale 1.5 at held 3 gives about 1.18
            // times the base scale.
            float scale =
                    text.scale()
                            * (1
                            + (text.impact()
                            .popScale()
                            - 1)
                            * (float)
                            Math.exp(-held / 3));
            if (presentation.combatMotion())
                scale = text.scale() * FloatingTextMotion.pop(age, text.impact().popScale(), reducedMotion);
            // Quadratic shrink reaching 30%, or 10% for combat motion, at progress 1.
            if (text.shrink()
                    && !reducedMotion)
                scale *=
                        1
                                - (presentation.combatMotion() ? 0.10F : 0.3F)
                                * progress
                                * progress;
            // The rise uses 2p - p², which eases into the full rise at p = 1; p = 0.5 gives 75% of
            // it, while the arc offsets grow linearly.
            Vec3 position =
                    value.smoothed.m_82520_(text.impact()
                                    .arcX()
                                    * progress,
                            text.impact()
                                    .rise()
                                    * (2
                                    * progress
                                    - progress
                                    * progress)
                                    - 0.08 * (1 - intro),
                            text.impact()
                                    .arcZ()
                                    * progress);
            // Combat cards move along the captured right and up axes, so lane sets which side they
            // spread to. They use their own fade, and intro is fixed at 1.
            if (presentation.combatMotion()) {
                float follow = FloatingTextMotion.drift(progress);
                position = value.smoothed
                        .m_82549_(value.right
                                .m_82490_(value.lane * (presentation.spread() + Math.abs(text.impact().arcX()) * follow)))
                        .m_82549_(value.up.m_82490_(text.impact().rise() * (0.88 * follow - 0.13 * progress * progress)));
                if (reducedMotion)
                    position = value.smoothed;
                alpha =
                        FloatingTextMotion.fade(age, remaining, presentation.fadeTicks());
                intro = 1;
            }
            String textValue = text.localized(ChampionsLanguageBridge.selectedLanguage(client));
            // No flash when flashTicks is 0; otherwise the value comes from
            // FloatingTextMotion.smooth of one minus age over flashTicks.
            float flash =
                    text.impact()
                            .flashTicks()
                            == 0
                            ? 0
                            : FloatingTextMotion.smooth(1 - age / text.impact().flashTicks());
            // Lane-signed tilt that decays over 5 ticks, down to about 37% of tiltDegrees at age
            // 5.
            float tilt = reducedMotion ? 0 : presentation.tiltDegrees() * value.lane * (float) Math.exp(-age / 5);
            draw(event.getPoseStack(), camera, position, textValue, text.color(), scale, alpha * intro, text, tilt, flash);
            // Sparks only in the first 10 ticks: combat uses sparkCount, else burst3d gives 6,
            // echo gives 3, and any other case gives 0.
            if (!reducedMotion && age < 10) {
                int sparks = presentation.combatMotion() ? presentation.sparkCount() : text.impact().burst3d() ? 6 : text.impact().echo() ? 3 : 0;
                sparks(event.getPoseStack(), camera, position, text, age, alpha, scale, sparks);
            }
        }
    }

    /**
     * Draws up to eight centered lines facing the m_253208_ rotation, then flushes and restores
     * render state.
     */
    private static void draw(PoseStack pose,
                             Vec3 camera,
                             Vec3 position,
                             String text,
                             int color,
                             float scale,
                             float opacity,
                             FloatingText source,
                             float tilt,
                             float flash) {
        // Nearly invisible cards issue no draw calls.
        if (opacity <= 0.01f) return;
        Minecraft client = Minecraft.m_91087_();
        pose.m_85836_();
        try {
            pose.m_85837_(position.f_82479_ - camera.f_82479_, position.f_82480_ - camera.f_82480_, position.f_82481_ - camera.f_82481_);
            pose.m_252781_(client.m_91290_().m_253208_());
            // Negative X and Y scales flip font coordinates, whose Y grows downward, so the text
            // is not mirrored or upside down in the world.
            pose.m_85841_(-0.025F * scale, -0.025F * scale, 0.025F * scale);
            pose.m_252781_(Axis.f_252403_.m_252977_(tilt));
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1, 1, 1, 1);
            // Depth writes stay off so overlapping cards do not hide one another; through-walls
            // text also skips the depth test.
            if (source.throughWalls())
                RenderSystem.disableDepthTest();
            else RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            FloatingTextPresentation presentation = source.presentation();
            int top = presentation.gradient() ? presentation.topColor() : color;
            int bottom = presentation.gradient() ? presentation.bottomColor() : color;
            String[] lines =
                    NEWLINE.split(text, 8);
            for (int index = 0;
                 index < lines.length;
                 index++) {
                Component line = ChampionsPresentationTheme.text(Component.m_237113_(lines[index]));
                // Each line is centered on its own width and placed 9 units below the one before.
                float offset = -client.f_91062_.m_92852_(line) / 2F;
                Font.DisplayMode mode = source.throughWalls() ? Font.DisplayMode.SEE_THROUGH : Font.DisplayMode.NORMAL;
                // Opacity is multiplied by the color's alpha byte: color 0x80xxxxxx at full
                // opacity gives about 0.5.
                FloatingTextGlyphBuffer buffer =
                        new FloatingTextGlyphBuffer(BUFFER, pose.m_85850_().m_252922_(), index * 9, opacity * (color >>> 24) / 255F, top, bottom, presentation.outlineColor(), flash, source.throughWalls());
                if (source.style() == FloatingText.TextStyle.OUTLINE)
                    client.f_91062_.m_168645_(line.m_7532_(), offset, index * 9, 0xffffffff, 0xff010203, pose.m_85850_().m_252922_(), buffer, 15728880);
                else
                    client.f_91062_.m_272191_(line.m_7532_(), offset, index * 9, 0xffffffff, source.style() == FloatingText.TextStyle.NATIVE_SHADOW, pose.m_85850_().m_252922_(), buffer, mode, 0, 15728880);
            }
        } finally {
            // Nested finally blocks restore depth, blend, shader color and the pose even if
            // flushing throws.
            try {
                BUFFER.m_109911_();
            } finally {
                RenderSystem.depthMask(true);
                RenderSystem.enableDepthTest();
                RenderSystem.disableBlend();
                RenderSystem.setShaderColor(1, 1, 1, 1);
                pose.m_85849_();
            }
        }
    }

    /**
     * Falls linearly from 1 to 0 over 300 ms after screenStart, so 150 ms in gives 0.5; it is 0
     * with no level or under reduced motion.
     */
    private static float screenEnvelope() {
        return Minecraft.m_91087_().f_91073_ == null || UiMotionStyle.reducedMotion() ? 0 : Math.max(0, 1 - (now() - screenStart) / 300_000_000F);
    }

    /**
     * Draws count diamond-shaped streaks evenly around an ellipse that widens as progress goes
     * from 0 to 1 over 10 ticks, while each streak shrinks and fades.
     */
    private static void sparks(PoseStack pose, Vec3 camera, Vec3 position, FloatingText value, float age, float alpha, float scale, int count) {
        // A half-tick delay keeps sparks from covering the card's first frame.
        if (count == 0 || age < 0.5F) return;
        pose.m_85836_();
        try {
            pose.m_85837_(position.f_82479_ - camera.f_82479_, position.f_82480_ - camera.f_82480_, position.f_82481_ - camera.f_82481_);
            pose.m_252781_(Minecraft.m_91087_().m_91290_().m_253208_());
            float progress = age / 10F;
            float radius = 0.15F + FloatingTextMotion.drift(progress) * 0.55F;
            float size = 0.014F * value.presentation().sparkScale() * (1 - progress) * scale;
            int color = value.presentation().gradient() ? value.presentation().topColor() : value.color();
            // Side alpha 180 × alpha × (1 - p)²: full alpha at p = 0.5 gives 45.
            int streak = Math.round(180 * alpha * (1 - progress) * (1 - progress));
            VertexConsumer strip = BUFFER.m_6299_(RenderType.m_110502_());
            for (int i = 0; i < count; i++) {
                // Even angular spacing offset by 0.4 rad; count 6 gives 60° steps.
                double angle = i * Math.PI * 2 / count + 0.4;
                float x = (float) Math.cos(angle) * radius;
                float y = (float) Math.sin(angle) * radius * 0.55F;
                float dx = (float) Math.cos(angle) * size * 3;
                float dy = (float) Math.sin(angle) * size * 3;
                // Four vertices per streak: the two tips along the angle have alpha 0, and the two
                // side points, one third as far out, carry streak.
                sparkVertex(strip, pose, x - dx, y - dy, color, 0);
                sparkVertex(strip, pose, x - dy / 3, y + dx / 3, color, streak);
                sparkVertex(strip, pose, x + dx, y + dy, color, 0);
                sparkVertex(strip, pose, x + dy / 3, y - dx / 3, color, streak);
            }
            BUFFER.m_109911_();
        } finally {
            pose.m_85849_();
        }
    }

    /**
     * Uses only the RGB bytes of color, because alpha is supplied separately.
     */
    private static void sparkVertex(VertexConsumer strip, PoseStack pose, float x, float y, int color, int alpha) {
        strip.m_252986_(pose.m_85850_().m_252922_(), x, y, 0).m_6122_((color >> 16) & 255, (color >> 8) & 255, color & 255, alpha).m_5752_();
    }

    /**
     * Draws the white flash wash and the edge vignette over the GUI while the screen envelope is
     * above 0.
     */
    @SubscribeEvent
    public static void screen(RenderGuiEvent.Post event) {
        float global = screenEnvelope();
        if (global <= 0) return;
        GuiGraphics gui =
                event.getGuiGraphics();
        Window window =
                Minecraft.m_91087_()
                        .m_91268_();
        int width =
                window.m_85445_();
        int height =
                window.m_85446_();
        // Timed from flashStart rather than screenStart, so repeat hits within FLASH_GAP do not
        // restart the wash.
        float flashEnvelope = Math.max(0, 1 - (now() - flashStart) / 300_000_000F);
        // screenFlash is scaled to at most 100/255 before CoreFlash.wash, and the result becomes
        // the alpha byte of a white fill.
        int wash = (int) (CoreFlash.wash(screenImpact.screenFlash() * flashEnvelope * 100 / 255F) * 255);
        if (wash > 0) gui.m_280509_(0, 0, width, height, wash << 24 | 0xffffff);
        float vignette =
                screenImpact.vignette()
                        * global;
        // Twelve nested frames that are darker at the edge: vignette 1 gives alpha 60 on the outer
        // layer down to 5 on the innermost.
        if (vignette > 0)
            for (int layer = 0;
                 layer < 12;
                 layer++) {
                int alpha =
                        (int) (vignette
                                * (12
                                - layer)
                                * 5);
                // Band is min(width, height)/80 and at least 1: a 1920×1080 screen gives 13, so
                // the innermost frame starts 143 pixels in.
                int inset =
                        layer
                                * Math.max(1,
                                Math.min(width,
                                        height)
                                        / 80);
                int band =
                        Math.max(1,
                                Math.min(width,
                                        height)
                                        / 80);
                gui.m_280509_(inset, inset,
                        width - inset,
                        inset + band, alpha << 24);
                gui.m_280509_(inset,
                        height - inset - band,
                        width - inset,
                        height - inset,
                        alpha << 24);
                gui.m_280509_(inset,
                        inset,
                        inset + band,
                        height - inset,
                        alpha << 24);
                gui.m_280509_(width - inset - band,
                        inset,
                        width - inset,
                        height - inset,
                        alpha << 24);
            }
    }

    /**
     * Shake scales with the envelope, the impact value and a client option from f_91066_; yaw
     * swings with a period near 126 ms and pitch at half amplitude.
     */
    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        float intensity = screenEnvelope() * screenImpact.cameraShake() * Minecraft.m_91087_().f_91066_.m_231924_().m_231551_().floatValue();
        if (intensity == 0) return;
        event.setYaw(event.getYaw() + intensity * (float) Math.sin((now() - screenStart) / 20_000_000D));
        event.setPitch(event.getPitch() + intensity * 0.5F * (float) Math.cos((now() - screenStart) / 17_000_000D));
    }

    /**
     * FOV kick scaled the same way, with the result clamped to 1 through 179.
     */
    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        float amount = screenEnvelope() * screenImpact.fovKick() * Minecraft.m_91087_().f_91066_.m_231925_().m_231551_().floatValue();
        if (amount != 0) event.setFOV(Math.max(1, Math.min(179, event.getFOV() + amount)));
    }
}
