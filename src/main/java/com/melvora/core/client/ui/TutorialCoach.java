/*
 * Draws tutorial guidance on top of whatever screen is open, using element and hint positions from
 * a screen API that is found by reflection at class load. A UiTutorialTracker calls bind to supply
 * the tracker model, the comma-separated focus ids and the client action, and unbind or a logout
 * clears them. After each screen render, render first calls drawFocus to frame every focused
 * element. Then, if the open screen matches the action, it draws the localized objective panel
 * inside the hint bounds. When the API class or one of its methods cannot be found, the matching
 * Method field stays null and the drawing path that needs it returns early.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.tutorial.TutorialViewModel;
import com.melvora.core.client.chat.ChampionsLanguageBridge;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "championscore", value = Dist.CLIENT)
public final class TutorialCoach {
    /**
     * The node that last bound; unbind clears state only for this node, so a stale node cannot
     * wipe a newer binding.
     */
    private static UiTutorialTracker owner;
    private static TutorialViewModel.Tracker model;
    private static String action = "";
    private static String language = "";
    /**
     * Localized copy of model, cached per language and reset on bind so the next render localizes
     * again.
     */
    private static TutorialViewModel.Tracker translated;
    /**
     * Screen instance that has already had the batch selection applied, so the selection runs once
     * per opened screen.
     */
    private static Screen selected;
    private static Method current;
    private static Method batch;
    private static Method bounds;

    /** Read-only highlight: vibrant frame + pointer arrow over the GUI element the current step references. */
    private static String focus = "";

    private static Method target;

    static {
        // bounds is assigned after batch, so a non-null bounds means batch was found too, and
        // render only checks current and bounds.
        try {
            Class<?> api = Class.forName("com.dragonminez.champions.api.client.ChampionsScreenApi");
            current = api.getMethod("current");
            batch = api.getMethod("selectAttributeBatch", int.class);
            bounds = api.getMethod("tutorialHintBounds");
        } catch (ReflectiveOperationException ignored) {
        }
        // Kept in its own try so the focus frames still work when the other methods are missing,
        // and the other way round.
        try {
            target = Class.forName("com.dragonminez.champions.api.client.ChampionsScreenApi").getMethod("tutorialTarget", String.class);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    static void bind(UiTutorialTracker node, JsonObject json, TutorialViewModel.Tracker value) {
        owner = node;
        model = value;
        translated = null;
        TutorialClientState.publish(value);
        focus = json.has("focus") ? json.get("focus").getAsString() : "";
        String next = json.has("clientAction") ? json.get("clientAction").getAsString() : "";
        // A new action forgets the screen that already had its selection applied.
        if (!next.equals(action)) selected = null;
        action = next;
    }

    static void unbind(UiTutorialTracker node) {
        if (owner == node) clear();
    }

    private static void clear() {
        owner = null;
        model = null;
        translated = null;
        selected = null;
        action = "";
        focus = "";
        TutorialClientState.publish(null);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * Spotlights each referenced element with a gently pulsing frame plus a pointer arrow,
     * z-translated above the screen's contents. {@code focus} is just a hint.
     */
    private static void drawFocus(ScreenEvent.Render.Post event) {
        if (model == null || target == null || focus.isEmpty()) return;
        GuiGraphics graphics = event.getGuiGraphics();
        // Pulse runs from 0 to 1 with a period of 1.25 s (sin of t·1.6π); reduced motion holds it
        // at 1.
        float pulse = UiMotionStyle.reducedMotion() ? 1.0F : (float) (0.5 + 0.5 * Math.sin(System.nanoTime() / 1_000_000_000.0 * Math.PI * 1.6));
        for (String id : focus.split(",")) {
            double[] r;
            try {
                r = (double[]) target.invoke(null, id.strip());
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // A failed lookup stops the whole frame, not just this id.
                return;
            }
            // Bounds must be x, y, width and height with a positive size; other results skip this
            // id.
            if (r == null || r.length != 4 || r[2] <= 0 || r[3] <= 0) continue;
            // Grows the frame by 2 px on each side; r = {10.4, 20, 30.2, 12} gives x=8, y=18,
            // w=35, h=16.
            int x = (int) Math.floor(r[0]) - 2;
            int y = (int) Math.floor(r[1]) - 2;
            int w = (int) Math.ceil(r[2]) + 4;
            int h = (int) Math.ceil(r[3]) + 4;
            int cut = 3;
            // Alpha runs from 0xAA at pulse 0 to 0xFF at pulse 1 over a fixed RGB.
            int color = ((int) (0xAA + 0x55 * pulse) << 24) | 0x00EBC568;
            // This call is paired with the one in finally, so an exception while drawing cannot
            // leave it unbalanced.
            graphics.m_280168_().m_85836_();
            try {
                graphics.m_280168_().m_252880_(0.0F, 0.0F, 450.0F);
                // Each edge stops cut pixels short at the top-left and bottom-right, and the loop
                // below fills those gaps with diagonal steps to chamfer the corners.
                graphics.m_280509_(x + cut, y, x + w, y + 1, color);
                graphics.m_280509_(x, y + h - 1, x + w - cut, y + h, color);
                graphics.m_280509_(x, y + cut, x + 1, y + h, color);
                graphics.m_280509_(x + w - 1, y, x + w, y + h - cut, color);
                for (int i = 0; i < cut; i++) {
                    graphics.m_280509_(x + cut - i, y + i, x + cut - i + 1, y + i + 1, color);
                    graphics.m_280509_(x + w - cut + i, y + h - 1 - i, x + w - cut + i + 1, y + h - i, color);
                }
                // Downward arrow centred above the frame: five rows narrowing from 11 px to 3 px
                // plus a 3 px shaft, rising by up to 3 px with the pulse.
                int cx = x + w / 2;
                int ay = y - 12 - Math.round(3 * pulse);
                for (int i = 0; i < 5; i++) graphics.m_280509_(cx - 5 + i, ay + i, cx + 6 - i, ay + i + 1, 0xFFEBC568);
                graphics.m_280509_(cx - 1, ay - 6, cx + 2, ay, 0xFFEBC568);
            } finally {
                graphics.m_280168_().m_85849_();
            }
        }
    }

    @SubscribeEvent
    public static void render(ScreenEvent.Render.Post event) {
        drawFocus(event);
        // Focus frames are drawn even when no client action applies.
        if (model == null || current == null || bounds == null || action.isEmpty()) return;
        String screen;
        double[] area;
        try {
            screen = (String) current.invoke(null);
            // The action must start with "dmz." followed by the current screen name; an empty name
            // is rejected.
            if (!action.startsWith("dmz." + screen) || screen.isEmpty()) return;
            if (action.equals("dmz.attributes10") && selected != event.getScreen()) {
                batch.invoke(null, 10);
                selected = event.getScreen();
            }
            area = (double[]) bounds.invoke(null);
            // The hint area is x, y, width, height and scale; a non-positive scale or a height
            // under 9 leaves the panel undrawn.
            if (area.length != 5 || area[4] <= 0 || area[3] < 9) return;
        } catch (ReflectiveOperationException ignored) {
            return;
        }
        Minecraft client = Minecraft.m_91087_();
        String selectedLanguage = ChampionsLanguageBridge.selectedLanguage(client);
        if (translated == null || !selectedLanguage.equals(language)) {
            language = selectedLanguage;
            translated = model.localized(selectedLanguage);
        }
        String label = translated.objective();
        GuiGraphics graphics = event.getGuiGraphics();
        // Width in unscaled panel units, e.g. area width 300 at scale 1.5 gives 200.
        int width = (int) Math.round(area[2] / area[4]);
        graphics.m_280168_().m_85836_();
        try {
            // Moves to the hint origin at z 500 and then scales, so the scene draws in local
            // coordinates from 0 to width.
            graphics.m_280168_().m_85837_(area[0], area[1], 500.0D);
            graphics.m_280168_().m_85841_((float) area[4], (float) area[4], 1.0F);
            String icon = translated.icon();
            UiRenderContext context = new UiRenderContext(graphics, client.f_91062_, UiTheme.championsDark(), 0.0F);
            TutorialCoachScene.draw(new GachaGuiCanvas(context, Map.of(), "championscore:minimalistic"), width, label,
                    translated.done(), translated.goals(), icon);
            graphics.m_280262_();
        } finally {
            graphics.m_280168_().m_85849_();
        }
    }
}
