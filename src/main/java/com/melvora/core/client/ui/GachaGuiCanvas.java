/*
 * Turns the gacha scene's drawing calls into GUI draws through a UiRenderContext, covering
 * triangles, text, textures, items, entities and player previews. A float depth, layer, grows with
 * every draw so later primitives sit in front of earlier ones, and embedded previews advance it by
 * a larger step. Decoded item stacks are cached in the shared items map, keyed by their encoded
 * string. The remote icon and master entity caches are attached through chained setters after
 * construction. The context's opacity multiplies every alpha, and transforms and clips must be
 * pushed and popped in matching pairs.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.portal.ItemDetailLine;
import com.melvora.core.api.ui.UiItemStackCodec;
import com.melvora.core.client.preview.GuiPreview;
import com.melvora.core.cosmetics.client.CosmeticsScreen;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Holds per-draw state in layer, so one instance should serve one pass over a scene; each draw
 * reads the context's current transform and opacity at call time.
 */
final class GachaGuiCanvas implements GachaScene.Canvas {

    /**
     * Supplies the graphics, font, opacity stack and scissor stack that every drawing method goes
     * through.
     */
    private final UiRenderContext context;
    /**
     * Owned by the caller and filled lazily; failed decodes store an empty stack, so a bad key is
     * decoded only once, and ownItem adds "own:<slot>" entries that item() later finds without
     * decoding.
     */
    private final Map<String, ItemStack> items;
    /**
     * Applied by label to every string, so textWidth measures with the same font that text and
     * shadowText draw with.
     */
    private final Style fontStyle;
    /**
     * Set to false in the constructor and passed by text(); shadowText passes true instead.
     */
    private final boolean textShadow;
    /**
     * Z value for the next primitive; it only ever increases, except when backgroundLayer resets
     * it to -1.
     */
    private float layer = 2f;
    /**
     * When null, remoteIcon and remoteTexture always draw the fallback path.
     */
    private RemoteIconCache remoteIcons;
    /**
     * When null, master() always uses the interface's default drawing.
     */
    private Map<String, LivingEntity> masters;

    /**
     * Starting at -1 instead of 2 keeps this canvas behind one at the default depth: after 100
     * text draws of 0.01 each, layer is only 0. Call it before drawing, since it discards any
     * depth already reached.
     */
    GachaGuiCanvas backgroundLayer() {
        layer = -1f;
        return this;
    }

    @Override
    public void pushTransform(double x, double y, double rotationDegrees, double scale) {
        GuiGraphics graphics = context.graphics();
        graphics.m_280262_();
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85837_(x, y, 0.0d);
        graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_((float) rotationDegrees));
        graphics.m_280168_().m_85841_((float) scale, (float) scale, 1f);
    }

    @Override
    public void popTransform() {
        context.graphics().m_280262_();
        context.graphics().m_280168_().m_85849_();
    }

    @Override
    public void pushClip(double x, double y, double width, double height) {
        GuiGraphics graphics = context.graphics();
        graphics.m_280262_();
        Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
        Vector3f min = matrix.transformPosition(new Vector3f((float)x, (float)y, 0f));
        Vector3f max = matrix.transformPosition(new Vector3f((float)(x + width), (float)(y + height), 0f));
        int left = (int) Math.floor(Math.min(min.x, max.x));
        int top = (int) Math.floor(Math.min(min.y, max.y));
        int right = (int) Math.ceil(Math.max(min.x, max.x));
        int bottom = (int) Math.ceil(Math.max(min.y, max.y));
        context.pushScreenScissor(new UiRect(left, top, right - left, bottom - top));
    }

    @Override
    public void popClip() {
        context.graphics().m_280262_();
        context.popScissor();
    }

    /** Draws the cached dragon mesh. */
    @Override
    public void dragon(double x, double y, double width, double height, double time) {
        // An empty or missing mesh draws nothing and leaves layer unchanged.
        float[] mesh = DragonModelPreview.mesh();
        if (mesh == null || mesh.length == 0) {
            return;
        }
        GuiGraphics g = context.graphics();
        g.m_280262_();
        // Raising layer before and after places the whole mesh, all at one z, between its
        // neighbours.
        layer += 0.01f;
        VertexConsumer buf = g.m_280091_().m_6299_(
                RenderType.m_110497_(new ResourceLocation(DragonModelPreview.texture())));
        DragonModelPreview.draw((px, py, u, v, light) -> {
            // Light in 0..1 becomes an equal grey for red, green and blue, for example 0.5 gives
            // round(127.5) = 128; alpha comes from the context opacity.
            int c = Math.round(255f * light);
            buf.m_252986_(g.m_280168_().m_85850_().m_252922_(), (float) px, (float) py, layer)
                    .m_6122_(c, c, c, Math.round(255f * context.opacity())).m_7421_(u, v).m_85969_(0xF000F0).m_5752_();
        }, mesh, x, y, width, height, time);
        g.m_280262_();
        layer += 0.01f;
    }

    /** Cache of master entities shown in the scene. */
    GachaGuiCanvas masters(Map<String, LivingEntity> cache) {
        this.masters = cache;
        return this;
    }

    @Override
    public void master(String entityId, double x, double y, double width, double height) {
        Minecraft minecraft = Minecraft.m_91087_();
        ResourceLocation id = ResourceLocation.m_135820_(entityId);
        if (masters == null || minecraft.f_91073_ == null || id == null
                || !id.m_135827_().equals("dragonminez") || !id.m_135815_().startsWith("master_")) {
            GachaScene.Canvas.super.master(entityId, x, y, width, height);
            return;
        }
        LivingEntity entity = masters.get(entityId);
        // A cached entity from another level means the world changed, so every cached entity is
        // dropped, not just this one.
        if (entity != null && entity.m_9236_() != minecraft.f_91073_) {
            masters.clear();
            entity = null;
        }
        if (entity == null) {
            if (!BuiltInRegistries.f_256780_.m_7804_(id)) {
                // Unknown entity type: fall back to the default drawing.
                GachaScene.Canvas.super.master(entityId, x, y, width, height);
                return;
            }
            // Created once per id and reused from the cache; a type that does not create a
            // LivingEntity draws nothing at all.
            Entity created = BuiltInRegistries.f_256780_.m_7745_(id).m_20615_(minecraft.f_91073_);
            if (!(created instanceof LivingEntity living)) {
                return;
            }
            entity = living;
            masters.put(entityId, entity);
        }
        GuiGraphics g = context.graphics();
        g.m_280262_();
        double box = Math.max(0.5d, entity.m_20205_());
        // The scale fits the entity by width (45% of the slot over at least 0.5 blocks) and by
        // height (slot minus 8 over at least 1 block), never below 8. For a slot of 100 by 120 and
        // an entity 0.6 wide and 1.8 tall: min(75, 62.2) gives 62.
        int scale = (int) Math.max(8d, Math.min(width * 0.45d / box, (height - 8d) / Math.max(1f, entity.m_20206_())));
        g.m_280168_().m_85836_();
        try {
            // Draw at the current layer, flattened in depth.
            g.m_280168_().m_252880_(0f, 0f, layer);
            g.m_280168_().m_85841_(1f, 1f, 0.001f);
            // Anchors the feet at the slot's horizontal centre, 4 units above its bottom edge.
            InventoryScreen.m_274545_(g, (int) (x + width / 2d), (int) (y + height - 4d),
                    scale, 0f, 0f, entity);
            g.m_280262_();
        } finally {
            g.m_280168_().m_85849_();
            // Restores a white, opaque shader colour whatever the entity draw left behind.
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
    }

    /**
     * URL icons: draw the local fallback until the download is cached, then
     * draw the downloaded texture fitted inside the icon slot.
     */
    GachaGuiCanvas remoteIcons(RemoteIconCache cache) {
        remoteIcons = cache;
        return this;
    }

    @Override
    public void remoteIcon(String url, String fallback, double x, double y, double size, int tintArgb) {
        // Until the cache has the download, the fallback path is drawn square at the full size.
        ResourceLocation remote = remoteIcons == null ? null : remoteIcons.get(url);
        if (remote == null) {
            texture(fallback, x, y, size, size, tintArgb);
            return;
        }
        // Cap the long side to `size` while keeping the real aspect ratio.
        double aspect = remoteIcons.aspect(url);
        // The aspect is treated as width over height. Aspect 2 with size 32 gives 32 by 16,
        // centred by a y offset of 8; aspect 0.5 gives 16 by 32 with an x offset of 8.
        double w = aspect >= 1d ? size : size * aspect;
        double h = aspect >= 1d ? size / aspect : size;
        texture(remote.toString(), x + (size - w) / 2d, y + (size - h) / 2d, w, h, tintArgb);
    }

    @Override
    public void remoteTexture(String url, String fallback, double x, double y, double width, double height, int tintArgb) {
        ResourceLocation remote = remoteIcons == null ? null : remoteIcons.get(url);
        texture(remote == null ? fallback : remote.toString(), x, y, width, height, tintArgb);
    }

    GachaGuiCanvas(UiRenderContext context, Map<String, ItemStack> items, String gachaFont) {
        this.context = context;
        this.items = items;
        // ChampionsFontBridge decides which font face is used.
        gachaFont = ChampionsFontBridge.resolve(gachaFont);
        // The resolved name must parse as a resource location, since it becomes the font of every
        // label.
        this.fontStyle = Style.f_131099_.m_131150_(new ResourceLocation(gachaFont));
        this.textShadow = false;
    }

    private Component label(String text) {
        // Builds a literal component with the canvas font, used for both measuring and drawing.
        return Component.m_237113_(text).m_6270_(fontStyle);
    }

    @Override
    public void triangle(double ax, double ay, int colorA, double bx, double by, int colorB,
            double cx, double cy, int colorC) {
        // Triangles take a smaller depth step than other primitives, so a run of them stays close
        // to the layer they started at.
        layer += 0.0005f;
        VertexConsumer buffer = context.graphics().m_280091_().m_6299_(RenderType.m_285907_());
        // The check on the corner order picks which of two vertex orders is sent, A, C, B or A, B,
        // C. Each triangle sends four vertices, with the first corner repeated at the end.
        if (GachaScene.guiFrontFaceAsGiven(ax, ay, bx, by, cx, cy)) {
            vertex(buffer, ax, ay, colorA);
            vertex(buffer, cx, cy, colorC);
            vertex(buffer, bx, by, colorB);
            vertex(buffer, ax, ay, colorA);
        } else {
            vertex(buffer, ax, ay, colorA);
            vertex(buffer, bx, by, colorB);
            vertex(buffer, cx, cy, colorC);
            vertex(buffer, ax, ay, colorA);
        }
    }

    /**
     * Unpacks ARGB and scales only alpha by the context opacity: 0x80FF0000 at opacity 0.5 gives
     * red 255 and alpha round(128 × 0.5) = 64.
     */
    private void vertex(VertexConsumer buffer, double x, double y, int color) {
        buffer.m_252986_(context.graphics().m_280168_().m_85850_().m_252922_(), (float) x, (float) y, layer)
                .m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF,
                        Math.round(((color >>> 24) & 0xFF) * context.opacity()))
                .m_5752_();
    }

    @Override
    public void text(String value, double x, double y, double size, int argb, boolean center, int maxWidth) {
        // Design px may be fractional; quantize so text does not shimmer.
        x = Math.round(x);
        y = Math.round(y);
        if (value.isEmpty() || maxWidth <= 0 || ((argb >>> 24) & 0xFF) < 4) {
            return;
        }
        GuiGraphics graphics = context.graphics();
        graphics.m_280262_();
        layer += 0.01f;
        // Treats size as a line height, relative to the font's 9-unit line, so size 18 draws at
        // scale 2.
        float scale = (float) size / 9f;
        String fitted = value;
        // Trims one code point at a time, so surrogate pairs are never split, until the rest plus
        // an ellipsis fits. If nothing fits, only the ellipsis remains. At scale 2 and maxWidth
        // 40, the text must measure at most 20 font units.
        if (context.font().m_92852_(label(fitted)) * scale > maxWidth) {
            while (!fitted.isEmpty()
                    && context.font().m_92852_(label(fitted + "\u2026")) * scale > maxWidth) {
                fitted = fitted.substring(0, fitted.offsetByCodePoints(fitted.length(), -1));
            }
            fitted += "\u2026";
        }
        Component component = label(fitted);
        graphics.m_280168_().m_85836_();
        try {
            graphics.m_280168_().m_85837_(x, y, layer);
            graphics.m_280168_().m_85841_(scale, scale, 1f);
            int alpha = Math.round(((argb >>> 24) & 0xFF) * context.opacity());
            // Alpha is checked again after opacity: 255 at opacity 0.01 gives 3, so the text is
            // skipped.
            if (alpha >= 4) {
                // The centring offset is half the unscaled width, because the scale is applied
                // after the translation to (x, y).
                graphics.m_280614_(context.font(), component,
                        center ? -context.font().m_92852_(component) / 2 : 0,
                        0,
                        alpha << 24 | (argb & 0x00FFFFFF),
                        textShadow);
            }
            graphics.m_280262_();
        } finally {
            graphics.m_280168_().m_85849_();
        }
    }

    @Override
    public void shadowText(String value, double x, double y, double size, int argb, int shadow, int maxWidth) {
        // Label drawn with the font's drop shadow.
        x = Math.round(x);
        y = Math.round(y);
        if (value.isEmpty() || maxWidth <= 0 || ((argb >>> 24) & 0xFF) < 4) {
            return;
        }
        GuiGraphics graphics = context.graphics();
        graphics.m_280262_();
        layer += 0.01f;
        float scale = (float) size / 9f;
        Component component = label(value);
        graphics.m_280168_().m_85836_();
        try {
            graphics.m_280168_().m_85837_(x, y, layer);
            graphics.m_280168_().m_85841_(scale, scale, 1f);
            int alpha = Math.round(((argb >>> 24) & 0xFF) * context.opacity());
            if (alpha >= 4) {
                graphics.m_280614_(context.font(), component, 0, 0,
                        alpha << 24 | (argb & 0x00FFFFFF), true);
            }
            graphics.m_280262_();
        } finally {
            graphics.m_280168_().m_85849_();
        }
    }

    @Override
    public void playerFace(String playerName, double x, double y, double size) {
        // Head of a connected player, looked up in the tab list.
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        // Nothing is drawn without a connection, with a blank name, or for a name missing from the
        // player list.
        if (connection == null || playerName == null || playerName.isEmpty()) {
            return;
        }
        PlayerInfo info = connection.m_104938_(playerName);
        if (info == null) {
            return;
        }
        GuiGraphics graphics = context.graphics();
        graphics.m_280262_();
        layer += 0.01f;
        graphics.m_280168_().m_85836_();
        try {
            graphics.m_280168_().m_85837_(x, y, layer);
            // The face is drawn 8 units square and then scaled, so size 32 gives scale 4.
            float scale = (float) size / 8f;
            graphics.m_280168_().m_85841_(scale, scale, 1f);
            PlayerFaceRenderer.m_280354_(graphics, info.m_105337_(), 0, 0, 8);
            graphics.m_280262_();
        } finally {
            graphics.m_280168_().m_85849_();
        }
    }

    @Override
    public void icon(String path, double x, double y, double size) {
        // Draws the texture with an opaque white tint, so its own colours are unchanged.
        texture(path, x, y, size, size, 0xFFFFFFFF);
    }

    /**
     * Called directly rather than through the scene interface. The screen position and horizontal
     * scale are taken from the current matrix's x scale, y scale and translation, so any rotation
     * in it is not carried over. With scale 2 and translation (100, 50), centreX 40, y 10 and size
     * 18 give scaleX 4, x 180 and screenY 70.
     */
    void titulo(String text, double centerX, double y, double size,
            int topArgb, int bottomArgb, int accentArgb, double opacity) {
        GuiGraphics graphics = context.graphics();
        graphics.m_280262_();
        layer += 0.01f;
        Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
        float scaleX = (float) (size / 9d) * matrix.m00();
        float x = matrix.m00() * (float) centerX + matrix.m30();
        float screenY = matrix.m11() * (float) y + matrix.m31();
        float z = matrix.m32();
        FormattedCharSequence sequence = label(text).m_7532_();
        int width = TitleText.width(context.font(), sequence, scaleX);
        graphics.m_280168_().m_85836_();
        try {
            // Draw in screen space with the transform already applied above.
            graphics.m_280168_().m_166856_();
            graphics.m_280168_().m_252880_(0f, 0f, z + layer);
            // Centres by subtracting half the scaled width; the title's opacity is multiplied by
            // the context opacity.
            TitleText.draw(graphics, sequence, x - width / 2f, screenY, scaleX,
                    topArgb, bottomArgb, accentArgb, (float) (opacity * context.opacity()), true);
        } finally {
            graphics.m_280168_().m_85849_();
        }
    }

    @Override
    public double textWidth(String text, double size) {
        // Uses the same label and size / 9 scale as text(), but measures the whole string: 50 font
        // units at size 18 give 100.
        return context.font().m_92852_(label(text)) * size / 9d;
    }

    @Override
    public void texture(String path, double x, double y, double width, double height, int tintArgb) {
        // An empty path or a fully transparent tint draws nothing and does not advance layer.
        if (path.isEmpty() || ((tintArgb >>> 24) & 0xFF) < 1) {
            return;
        }
        GuiGraphics graphics = context.graphics();
        graphics.m_280262_();
        layer += 0.01f;
        graphics.m_280168_().m_85836_();
        RenderSystem.enableBlend();
        // Tint and opacity go through the shader colour: 0x80FFFFFF at opacity 0.5 gives alpha
        // about 0.25. The finally block resets it to white.
        RenderSystem.setShaderColor(((tintArgb >> 16) & 0xFF) / 255f,
                ((tintArgb >> 8) & 0xFF) / 255f,
                (tintArgb & 0xFF) / 255f,
                (((tintArgb >>> 24) & 0xFF) / 255f) * context.opacity());
        try {
            graphics.m_280168_().m_85837_(x, y, layer);
            graphics.m_280168_().m_85841_((float) width, (float) height, 1f);
            // The whole texture is drawn as a 1 by 1 quad with UVs from 0 to 1, and the scale
            // above stretches it to width by height.
            graphics.m_280411_(new ResourceLocation(path), 0, 0, 1, 1, 0f, 0f, 1, 1, 1, 1);
            graphics.m_280262_();
        } finally {
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            graphics.m_280168_().m_85849_();
        }
    }

    @Override
    public void itemWithOpacity(String encodedStack, double x, double y, double size, double opacity) {
        // The pushed opacity applies only to this one item draw and is popped even if drawing
        // throws.
        context.pushOpacity((float) opacity);
        try {
            item(encodedStack, x, y, size);
        } finally {
            context.popOpacity();
        }
    }

    @Override
    public void playerPreview(String item, String slot, double x, double y, double width, double height, double yaw) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // Skipped when there is no player, when opacity is below half, or when the area is smaller
        // than 8 by 16.
        if (player == null || context.opacity() < 0.5d || width < 8d || height < 16d) {
            return;
        }
        ItemStack stack = item == null || item.isEmpty() ? ItemStack.f_41583_
                : items.computeIfAbsent(item, GachaGuiCanvas::decodeItem);
        // Any slot name other than the four armor names targets the selected main hand slot.
        EquipmentSlot equipment = switch (slot) {
            case "head" -> EquipmentSlot.HEAD;
            case "chest" -> EquipmentSlot.CHEST;
            case "legs" -> EquipmentSlot.LEGS;
            case "feet" -> EquipmentSlot.FEET;
            default -> EquipmentSlot.MAINHAND;
        };
        GuiGraphics graphics = context.graphics();
        graphics.m_280262_();
        Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
        // Screen bounds come from the transformed top-left and bottom-right corners, rounded
        // outward.
        Vector3f topLeft = matrix.transformPosition(new Vector3f((float) x, (float) y, 0f));
        Vector3f bottomRight = matrix.transformPosition(new Vector3f((float) (x + width), (float) (y + height), 0f));
        GuiPreview.Bounds bounds = new GuiPreview.Bounds(
                (int) Math.floor(topLeft.x), (int) Math.floor(topLeft.y),
                (int) Math.ceil(bottomRight.x), (int) Math.ceil(bottomRight.y));

        Inventory inventory = player.m_150109_();
        // The stack held before the preview is captured here and put back in the finally block,
        // even when nothing was lent.
        ItemStack previous = equipment == EquipmentSlot.MAINHAND
                ? inventory.f_35974_.get(inventory.f_35977_)
                : inventory.f_35975_.get(equipment.m_20749_());
        GuiPreview.draw(graphics, bounds, preview -> {
            boolean lent = false;
            try {
                if (!stack.m_41619_()) {
                    if (equipment == EquipmentSlot.MAINHAND) {
                        inventory.f_35974_.set(inventory.f_35977_, stack);
                    } else {
                        inventory.f_35975_.set(equipment.m_20749_(), stack);
                    }
                    lent = true;
                    // This flag is set only when a stack was actually placed, and it is cleared in
                    // the finally block under the same condition.
                    MarketItemDetails.lent(player, true);
                }
                // Fixed camera at the requested yaw.
                CosmeticsScreen.portrait(preview, player,
                        (int) Math.round(x + width / 2d), (int) Math.round(y + height - 4d),
                        (int) width, (int) (height - 8d), (float) yaw, 1f,
                        minecraft.m_91296_());
            } finally {
                if (equipment == EquipmentSlot.MAINHAND) {
                    inventory.f_35974_.set(inventory.f_35977_, previous);
                } else {
                    inventory.f_35975_.set(equipment.m_20749_(), previous);
                }
                if (lent) {
                    MarketItemDetails.lent(player, false);
                }
            }
        });
        // Move past the preview's depth so later panes draw above it.
        layer += 0.5f;
    }

    @Override
    public void playerPreviewOutfit(List<String> items,
                                    double x, double y, double width, double height, double yaw) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || context.opacity() < 0.5d || width < 8d || height < 16d) {
            return;
        }
        List<ItemStack> stacks = new ArrayList<>();
        for (String item : items) {
            if (item == null || item.isEmpty()) {
                continue;
            }
            ItemStack stack = this.items.computeIfAbsent(item, GachaGuiCanvas::decodeItem);
            if (!stack.m_41619_()) {
                stacks.add(stack);
            }
        }
        GuiGraphics graphics = context.graphics();
        graphics.m_280262_();
        Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
        Vector3f topLeft = matrix.transformPosition(new Vector3f((float) x, (float) y, 0f));
        Vector3f bottomRight = matrix.transformPosition(
                new Vector3f((float) (x + width), (float) (y + height), 0f));
        GuiPreview.Bounds bounds = new GuiPreview.Bounds(
                (int) Math.floor(topLeft.x), (int) Math.floor(topLeft.y),
                (int) Math.ceil(bottomRight.x), (int) Math.ceil(bottomRight.y));
        Inventory inventory = player.m_150109_();
        // All four armor slots are saved, so the finally block restores the player's full armor
        // whatever was placed.
        ItemStack[] previous = new ItemStack[4];
        for (int slot = 0; slot < previous.length; slot++) {
            previous[slot] = inventory.f_35975_.get(slot);
        }
        GuiPreview.draw(graphics, bounds, preview -> {
            boolean lent = false;
            try {
                for (ItemStack stack : stacks) {
                    EquipmentSlot target = Mob.m_147233_(stack);
                    if (target.m_20743_() == EquipmentSlot.Type.ARMOR) {
                        inventory.f_35975_.set(target.m_20749_(), stack);
                        lent = true;
                    }
                }
                if (lent) {
                    MarketItemDetails.lent(player, true);
                }
                CosmeticsScreen.portrait(preview, player,
                        (int) Math.round(x + width / 2d), (int) Math.round(y + height - 4d),
                        (int) width, (int) (height - 8d), (float) yaw, 1f, minecraft.m_91296_());
            } finally {
                for (int slot = 0; slot < previous.length; slot++) {
                    inventory.f_35975_.set(slot, previous[slot]);
                }
                if (lent) {
                    MarketItemDetails.lent(player, false);
                }
            }
        });
        layer += 0.5f;
    }

    @Override
    public String itemName(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return "";
        }
        ItemStack stack = items.computeIfAbsent(encoded, GachaGuiCanvas::decodeItem);
        return stack.m_41619_() ? "" : stack.m_41720_().m_7626_(stack).getString();
    }

    @Override
    public List<ItemDetailLine> itemDetails(String encoded, boolean advanced) {
        if (encoded == null || encoded.isEmpty()) {
            return List.of();
        }
        ItemStack stack = items.computeIfAbsent(encoded, GachaGuiCanvas::decodeItem);
        return stack.m_41619_() ? List.of() : MarketItemDetails.lines(stack, advanced);
    }

    @Override
    public String ownItem(String encoded, int slot) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || encoded == null || encoded.isEmpty() || slot < 0 || slot > 40) {
            return "";
        }
        // Only use the local stack when the slot still holds the same item.
        ItemStack local = player.m_150109_().m_8020_(slot);
        ItemStack server = items.computeIfAbsent(encoded, GachaGuiCanvas::decodeItem);
        if (local.m_41619_() || server.m_41619_() || !ItemStack.m_41656_(local, server)) {
            return "";
        }
        String key = "own:" + slot;
        ItemStack kept = items.get(key);
        // A copy is stored and refreshed only when the kept copy no longer matches the live stack,
        // so later changes to the inventory stack do not alter the cached one.
        if (kept == null || !ItemStack.m_41728_(kept, local)) {
            items.put(key, local.m_41777_());
        }
        return key;
    }

    @Override
    public int itemLook(String encoded,
                        double x, double y, double width, double height, double yaw) {
        // Returns 0 without drawing when the look preview is unavailable, the view is below half
        // opacity, or the area is under 8 by 8.
        if (encoded == null || encoded.isEmpty() || context.opacity() < 0.5d
                || width < 8d || height < 8d || !MarketItemDetails.hasLook()) {
            return 0;
        }
        ItemStack stack = items.computeIfAbsent(encoded, GachaGuiCanvas::decodeItem);
        if (stack.m_41619_() || !MarketItemDetails.hasLook(stack)) {
            return 0;
        }
        GuiGraphics graphics = context.graphics();
        graphics.m_280262_();
        Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
        Vector3f topLeft = matrix.transformPosition(new Vector3f((float) x, (float) y, 0f));
        Vector3f bottomRight = matrix.transformPosition(
                new Vector3f((float) (x + width), (float) (y + height), 0f));
        GuiPreview.Bounds bounds = new GuiPreview.Bounds(
                (int) Math.floor(topLeft.x), (int) Math.floor(topLeft.y),
                (int) Math.ceil(bottomRight.x), (int) Math.ceil(bottomRight.y));
        // A one-element array lets the callback pass the count out of the lambda; it stays 0 if
        // the callback does not set it.
        int[] drawn = new int[1];
        float partialTick = Minecraft.m_91087_().m_91296_();
        GuiPreview.draw(graphics, bounds, preview -> drawn[0] = MarketItemDetails.drawLook(
                preview, stack, (float) x, (float) y, (float) width, (float) height,
                (float) yaw, partialTick));
        layer += 0.5f;
        return drawn[0];
    }

    /** Decodes either a "registry:" item id or a Base64-encoded stack; empty on failure. */
    private static ItemStack decodeItem(String key) {
        // Strips the 9-character "registry:" prefix. An unparsable id or an item missing from the
        // registry gives an empty stack.
        if (key.startsWith("registry:")) {
            ResourceLocation id = ResourceLocation.m_135820_(key.substring(9));
            Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
            return item == null ? ItemStack.f_41583_ : new ItemStack(item);
        }
        try {
            // Invalid Base64 throws IllegalArgumentException, which is a RuntimeException, so it
            // becomes an empty stack like any codec failure.
            return UiItemStackCodec.decode(Base64.getDecoder().decode(key));
        } catch (RuntimeException e) {
            return ItemStack.f_41583_;
        }
    }

    @Override
    public void item(String encodedStack, double x, double y, double size) {
        // Below 1% opacity nothing is drawn and layer does not move.
        if (context.opacity() < 0.01d) return;
        ItemStack stack = items.computeIfAbsent(encodedStack, GachaGuiCanvas::decodeItem);
        if (stack.m_41619_()) return;
        GuiGraphics graphics = context.graphics();
        graphics.m_280262_();
        layer += 0.01f;
        graphics.m_280168_().m_85836_();
        try {
            graphics.m_280168_().m_85837_(x, y, layer);
            // Item rendering works in 16-unit slots, so size 32 doubles it, and z is squashed to
            // keep the item's depth thin.
            graphics.m_280168_().m_85841_((float) size / 16f, (float) size / 16f, 0.001f);
            // Fade the item icon with the view.
            RenderSystem.enableBlend();
            RenderSystem.setShaderColor(1f, 1f, 1f, context.opacity());
            graphics.m_280480_(stack, 0, 0);
            graphics.m_280262_();
        } finally {
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            graphics.m_280168_().m_85849_();
        }
        layer += 0.5f; // item renderer floats deeper than flat quads
    }
}
