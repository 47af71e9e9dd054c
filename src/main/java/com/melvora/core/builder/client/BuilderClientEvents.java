package com.melvora.core.builder.client;

import com.melvora.core.builder.client.editor.BuilderEditorScreen;
import com.melvora.core.builder.client.render.MaskMesh;
import com.melvora.core.builder.client.render.WorldDraw;
import com.melvora.core.builder.client.render.WorldLabels;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderHighlightEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Client event seams: the open key, the per-frame render hook that lets the screen draw gizmos in the world,
 *  and the in-session suppression of the HUD, first-person hands and vanilla block-hit rendering. */
public final class BuilderClientEvents {
    public static final KeyMapping OPEN = new KeyMapping("key.championsbuilder.open",
        InputConstants.Type.KEYSYM, -1, "key.categories.championscore");

    private BuilderClientEvents() {}

    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(OPEN);
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // The click queue is drained each tick so presses are not replayed later; the open request
        // only fires when no screen is showing.
        while (OPEN.m_90859_()) {
            if (mc.f_91080_ == null) BuilderClient.requestOpen();
        }
        LocalSchematics.tick();
    }

    /** Advance the editor camera once per rendered frame. */
    @SubscribeEvent
    public static void onFrame(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        BuilderEditorScreen editor = BuilderEditorScreen.current();
        if (editor != null) editor.cameraFrame();
    }

    /** While the editor owns the camera, all movement input is cleared so the body stays still. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMovement(MovementInputUpdateEvent event) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (event.getEntity() != player || !BuilderEditorScreen.ownsActiveCamera(player)) return;
        Input input = event.getInput();
        input.f_108566_ = 0;
        input.f_108567_ = 0;
        input.f_108573_ = false;
        input.f_108572_ = false;
        input.f_108571_ = false;
        input.f_108570_ = false;
        input.f_108569_ = false;
        input.f_108568_ = false;
        BuilderEditorScreen.clearBodyInput(player);
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        BuilderEditorScreen editor = BuilderEditorScreen.current();
        if (editor == null) return;

        // Capture the camera matrices for mouse picking, then let the editor draw into the world.
        BuilderRaycast.capture(event.getProjectionMatrix(), event.getPoseStack().m_85850_().m_252922_(),
            event.getCamera().m_90583_());
        WorldLabels.begin();
        Minecraft mc = Minecraft.m_91087_();
        WorldDraw draw = new WorldDraw(event.getPoseStack(), mc.m_91269_().m_110104_(), event.getCamera().m_90583_());
        try {
            editor.renderWorld(draw, event.getPoseStack(), event.getProjectionMatrix());
        } finally {
            draw.flush();
        }
    }

    /** Hide the HUD while the editor is open. */
    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Pre event) {
        if (BuilderEditorScreen.current() != null) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onHand(RenderHandEvent event) {
        if (BuilderEditorScreen.current() != null) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onHighlight(RenderHighlightEvent.Block event) {
        if (BuilderEditorScreen.current() != null) event.setCanceled(true);
    }

    /** Release the camera and drop all session state on disconnect. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // The camera is released first so the player regains the view before the session state is
        // wiped.
        BuilderEditorScreen.releaseCamera();
        BuilderClient.reset();
        MaskMesh.clear();
    }
}
