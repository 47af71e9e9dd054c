/*
 * Forge client event handlers that connect the soul editor and the base editor, both reached
 * through SoulEditClient, to the game loop. While either editor is open, the HUD is cancelled and
 * movement input is zeroed. Client ticks and render-frame starts drive the editors' own updates,
 * and logging out clears their state. At the translucent-blocks stage the base editor draws
 * itself, or, for the soul editor, this class draws the ghost mob, point boxes, patrol lines and
 * three sphere rings through one shared buffer. A runtime failure while drawing is logged, cancels
 * the editor and shows a toast instead of propagating.
 */
package com.melvora.core.client.soul;

import com.melvora.core.client.hud.HudManager;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

/**
 * Client-only Forge hooks for the soul editor and the base editor. Rendering
 * failures are logged and close the editor instead of crashing the game.
 */
@Mod.EventBusSubscriber(modid = "championscore", value = Dist.CLIENT)
public final class SoulEditEvents {
    private SoulEditEvents() { }

    /** Hides the gameplay HUD while either editor is open. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hideGameplayHud(RenderGuiEvent.Pre event) {
        // Highest priority lets the cancel run before lower-priority handlers of the same event;
        // either editor being non-null is enough.
        if (SoulEditClient.editor() != null || SoulEditClient.baseEditor() != null) {
            event.setCanceled(true);
        }
    }

    /** Advances the editor client state once per client tick. */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // The tick event fires in both phases, so filtering on END advances the editor exactly
        // once per tick.
        if (event.phase == TickEvent.Phase.END) {
            SoulEditClient.tick();
        }
    }

    /** Per-frame update of the base editor while it is open. */
    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.START && SoulEditClient.baseEditor() != null) {
            SoulEditClient.baseEditor().frame();
        }
    }

    /** Drops all local editor state when leaving the server. */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        SoulEditClient.clearLocal();
    }

    /** Suppresses player movement input while either editor is open. */
    @SubscribeEvent
    public static void movement(MovementInputUpdateEvent event) {
        if (SoulEditClient.editor() == null && SoulEditClient.baseEditor() == null) return;
        // Overwrites the input already computed for this update: both float axes become zero and
        // all six boolean flags false, so the player does not move while an editor is open.
        final Input input = event.getInput();
        input.f_108567_ = 0.0F;
        input.f_108566_ = 0.0F;
        input.f_108572_ = false;
        input.f_108573_ = false;
        input.f_108568_ = false;
        input.f_108569_ = false;
        input.f_108570_ = false;
        input.f_108571_ = false;
    }

    /**
     * A private buffer source, so the preview is drawn by the explicit flushes below rather than
     * by the game's own batching.
     */
    private static final MultiBufferSource.BufferSource BUFFER =
            MultiBufferSource.m_109898_(new BufferBuilder(4096));

    /** Draws the live ghost, then the point markers, patrol path and region sphere. */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // The event fires once per stage, so filtering on one stage draws the preview a single
        // time per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        final SoulEditScreen editor = SoulEditClient.editor();
        final Minecraft mc = Minecraft.m_91087_();
        final BaseSoulEditScreen baseEditor = SoulEditClient.baseEditor();
        // The base editor previews only when the soul editor is closed; when both are set, the
        // soul editor branch below wins.
        if (editor == null && baseEditor != null) {
            try {
                baseEditor.renderWorld(event);
            } catch (final RuntimeException failure) {
                LoggerFactory.getLogger(SoulEditEvents.class)
                        .warn("Base editor preview rendering failed", failure);
                SoulEditClient.cancel();
                HudManager.toast(SoulEditScreen.text("open_failed"));
            }
            return;
        }
        // Nothing is drawn without an editor, or when the compared client field does not hold the
        // same world object the editor was built with.
        if (editor == null || mc.f_91073_ != editor.world) return;

        final PoseStack pose = event.getPoseStack();
        final Vec3 camera = event.getCamera().m_90583_();
        final Mob ghost = editor.ghost;
        // Matched in the finally block, so the camera translation never carries into later
        // rendering, even when drawing throws.
        pose.m_85836_();
        try {
            // Translating by the negated camera position turns the absolute world coordinates used
            // below into camera-relative ones.
            pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
            final EntityRenderDispatcher dispatcher = mc.m_91290_();
            dispatcher.m_114384_(ghost, ghost.m_20185_(), ghost.m_20186_(), ghost.m_20189_(),
                    ghost.m_146908_(), event.getPartialTick(), pose, BUFFER, 15728880);
            // Flushing here draws the ghost before line geometry is requested from the same buffer
            // source.
            BUFFER.m_109911_();

            final VertexConsumer lines = BUFFER.m_6299_(RenderType.m_110504_());
            final SoulEditModel model = editor.model;
            // Outside PATROL only the first point is drawn, since the model then holds exactly
            // one. Each point gets a flat 0.7-wide box from 0.02 to 0.12 above it, with a
            // different tint when selected.
            for (int i = 0; i < (model.mode == SoulEditModel.Mode.PATROL
                    ? model.points.size() : 1); i++) {
                final Vec3 pos = model.world(model.points.get(i));
                final boolean selected = i == model.selected;
                LevelRenderer.m_109646_(pose, lines, new AABB(
                        pos.f_82479_ - 0.35, pos.f_82480_ + 0.02, pos.f_82481_ - 0.35,
                        pos.f_82479_ + 0.35, pos.f_82480_ + 0.12, pos.f_82481_ + 0.35),
                        selected ? 0.3F : 0.6F, selected ? 1.0F : 0.7F, 1.0F, 1.0F);
                // Consecutive points are joined at box-top height (0.12 up), tracing the patrol
                // order.
                if (i > 0) {
                    final Vec3 previous = model.world(model.points.get(i - 1));
                    line(pose, lines, previous.m_82520_(0, 0.12, 0), pos.m_82520_(0, 0.12, 0));
                }
            }
            // A looping patrol also joins the last point back to the first. With two points, or in
            // ping-pong mode, no closing line is added.
            if (model.mode == SoulEditModel.Mode.PATROL
                    && !model.pingPong && model.points.size() > 2) {
                line(pose, lines,
                        model.world(model.points.get(model.points.size() - 1)).m_82520_(0, 0.12, 0),
                        model.world(model.points.get(0)).m_82520_(0, 0.12, 0));
            }

            // Great-circle rings for the three axis-aligned planes of the sphere.
            final Vec3 center = model.origin;
            for (int axis = 0; axis < 3; axis++) {
                // 96 segments of π/48 radians each cover the full 2π circle; segment 0 spans
                // angles 0 to about 3.75 degrees. Axis 0 draws the horizontal XZ ring, axis 1 the
                // XY ring and axis 2 the YZ ring, each of model.radius around the origin.
                for (int segment = 0; segment < 96; segment++) {
                    final double a = segment * Math.PI / 48.0;
                    final double b = (segment + 1) * Math.PI / 48.0;
                    final double r = model.radius;
                    final Vec3 start = axis == 0 ? new Vec3(Math.cos(a) * r, 0, Math.sin(a) * r)
                            : axis == 1 ? new Vec3(Math.cos(a) * r, Math.sin(a) * r, 0)
                            : new Vec3(0, Math.cos(a) * r, Math.sin(a) * r);
                    final Vec3 end = axis == 0 ? new Vec3(Math.cos(b) * r, 0, Math.sin(b) * r)
                            : axis == 1 ? new Vec3(Math.cos(b) * r, Math.sin(b) * r, 0)
                            : new Vec3(0, Math.cos(b) * r, Math.sin(b) * r);
                    line(pose, lines, center.m_82549_(start), center.m_82549_(end));
                }
            }
            // On success the finally flush then finds nothing pending; after a mid-draw failure it
            // still empties the buffer.
            BUFFER.m_109911_();
        } catch (final RuntimeException failure) {
            LoggerFactory.getLogger(SoulEditEvents.class)
                    .warn("Soul preview rendering failed", failure);
            SoulEditClient.cancel();
            HudManager.toast(SoulEditScreen.text("open_failed"));
        } finally {
            try {
                BUFFER.m_109911_();
            } finally {
                pose.m_85849_();
            }
        }
    }

    /**
     * Emits one segment as two vertices in a fixed colour, with the unit direction as each
     * vertex's normal. Segments with squared length under 1e-5 (shorter than about 0.003 blocks)
     * are skipped because they have no usable direction to normalize.
     */
    private static void line(PoseStack pose, VertexConsumer buffer, Vec3 a, Vec3 b) {
        final Vec3 normal = b.m_82546_(a);
        if (normal.m_82556_() < 1.0E-5) return;
        final Vec3 unit = normal.m_82541_();
        final PoseStack.Pose p = pose.m_85850_();
        buffer.m_252986_(p.m_252922_(), (float) a.f_82479_, (float) a.f_82480_, (float) a.f_82481_)
                .m_85950_(0.3F, 0.8F, 1.0F, 1.0F).m_252939_(p.m_252943_(),
                        (float) unit.f_82479_, (float) unit.f_82480_, (float) unit.f_82481_).m_5752_();
        buffer.m_252986_(p.m_252922_(), (float) b.f_82479_, (float) b.f_82480_, (float) b.f_82481_)
                .m_85950_(0.3F, 0.8F, 1.0F, 1.0F).m_252939_(p.m_252943_(),
                        (float) unit.f_82479_, (float) unit.f_82480_, (float) unit.f_82481_).m_5752_();
    }
}
