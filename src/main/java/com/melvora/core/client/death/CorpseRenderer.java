/*
 * Draws a corpse entity as a player body lying on the ground. The override first tries an optional
 * external renderer through a method handle that is looked up by reflection. If that call declines
 * or cannot be made, one of two local player models (wide or slim) is posed flat instead. Both
 * paths use the skin chosen by skin(). That method returns the owner's default skin until a
 * profile texture, loaded in the background from the corpse's skin value, is stored in a static
 * cache. The name label reads differently for the local owner and gains a countdown when the
 * corpse has an expiry.
 */
package com.melvora.core.client.death;

import com.melvora.core.common.entity.CorpseEntity;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.properties.Property;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** Renders the DMZ corpse body when Champions is loaded, with a clean humanoid fallback without it. */
public final class CorpseRenderer extends EntityRenderer<CorpseEntity> {

    /**
     * Pairs a texture with the flag that picks the slim or the wide model.
     */
    private record Skin(ResourceLocation texture, boolean slim) {}

    /**
     * Both caches are static, so every renderer instance shares them, and both are keyed by the
     * corpse's raw skin value string. SKINS holds finished loads. REQUESTED marks values whose
     * load has already started, so that later frames do not start another load.
     */
    private static final Map<String, Skin> SKINS = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> REQUESTED = new ConcurrentHashMap<>();

    private final PlayerModel<?> wide;
    private final PlayerModel<?> slim;

    public CorpseRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Two models are built from different layers. The second constructor argument marks the
        // slim one, which vanilla() picks per skin.
        wide = new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false);
        slim = new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true);
        f_114477_ = 0.55F;
        f_114478_ = 0.6F;
    }

    @Override
    public void m_7392_(CorpseEntity corpse, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // The skin is resolved once, before either path, so the external renderer and the fallback
        // draw with the same texture and model width.
        Skin skin = skin(corpse);
        // Every failure case inside DmzBody returns false, and any false result sends the frame to
        // the local fallback.
        if (!DmzBody.render(corpse, skin, partialTick, pose, buffers, light)) {
            vanilla(corpse, skin, pose, buffers, light);
        }
        super.m_7392_(corpse, yaw, partialTick, pose, buffers, light);
    }

    private void vanilla(CorpseEntity corpse, Skin skin, PoseStack pose,
                         MultiBufferSource buffers, int light) {
        // The same two model instances serve all corpses, so pose() rewrites the chosen model's
        // parts before every fallback draw.
        PlayerModel<?> model = skin.slim() ? slim : wide;
        pose(model);
        pose.m_85836_();
        pose.m_85837_(0.0, 0.14, 0.0);
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - corpse.m_146908_()));
        // This offset comes after the yaw-based rotation, so it moves along the turned direction
        // and follows the corpse's facing rather than a fixed world axis.
        pose.m_85837_(0.0, 0.0, -0.9);
        pose.m_252781_(Axis.f_252529_.m_252977_(90.0F));
        pose.m_85841_(-1.0F, -1.0F, 1.0F);
        pose.m_252880_(0.0F, -1.501F, 0.0F);
        model.m_7695_(pose, buffers.m_6299_(RenderType.m_110473_(skin.texture())), light,
                OverlayTexture.f_118083_, 0.64F, 0.67F, 0.74F, 0.96F);
        pose.m_85849_();
    }

    /**
     * Optional bridge to Champions' corpse renderer, looked up reflectively once. Any missing
     * appearance, id, class or failure makes the caller fall back to the plain model.
     */
    private static final class DmzBody {
        /**
         * handle only has meaning once resolved is true. A null handle after resolution means the
         * lookup failed, and the shown code never retries it.
         */
        private static java.lang.invoke.MethodHandle handle;
        private static boolean resolved;

        static boolean render(CorpseEntity corpse, Skin skin, float partialTick, PoseStack pose,
                              MultiBufferSource buffers, int light) {
            net.minecraft.nbt.CompoundTag appearance = corpse.appearance();
            UUID id = corpse.corpseId();
            // If the appearance tag is absent or empty, or the corpse has no id, the call returns
            // before any lookup is done.
            if (appearance == null || appearance.m_128456_() || id == null) return false;
            java.lang.invoke.MethodHandle target = handle();
            if (target == null) return false;
            try {
                // invoke, unlike invokeExact, adapts the argument types to the looked-up
                // signature, and the result is unboxed to a boolean. Any Throwable, including an
                // error thrown inside the external renderer, becomes false.
                return (boolean) target.invoke(corpse, id, corpse.ownerName(), appearance,
                        corpse.armor(), skin.texture(), skin.slim(), corpse.m_146908_(), partialTick,
                        pose, buffers, light);
            } catch (Throwable ignored) {
                return false;
            }
        }

        private static java.lang.invoke.MethodHandle handle() {
            if (resolved) return handle;
            // resolved is set before the lookup, so a failed lookup is not repeated on every
            // frame.
            resolved = true;
            try {
                Class<?> type = Class.forName("com.dragonminez.champions.client.ChampionsCorpseRender");
                // publicLookup finds only a public static method with exactly this return type and
                // parameter list. A missing class or a mismatched signature throws a
                // ReflectiveOperationException, which is caught below.
                handle = java.lang.invoke.MethodHandles.publicLookup().findStatic(type, "render",
                        java.lang.invoke.MethodType.methodType(boolean.class, Entity.class, UUID.class,
                                String.class, net.minecraft.nbt.CompoundTag.class, List.class,
                                ResourceLocation.class,
                                boolean.class, float.class, float.class, PoseStack.class,
                                MultiBufferSource.class, int.class));
            } catch (ReflectiveOperationException | LinkageError ignored) {
                handle = null;
            }
            return handle;
        }
    }

    private static void pose(PlayerModel<?> model) {
        model.m_8009_(true);
        model.f_102610_ = false;
        model.f_102817_ = false;
        model.f_102609_ = false;

        // Each m_104315_ call takes another part as its argument and comes after that part has
        // been set in the block above. Moving the second block ahead of the first would pick up
        // values from the previous frame.
        model.f_102808_.m_171327_(0.0F, 0.38F, 0.0F);
        model.f_102809_.m_104315_(model.f_102808_);
        model.f_102810_.m_171327_(0.0F, 0.0F, 0.0F);
        model.f_102812_.m_171327_(0.0F, 0.0F, -0.32F);
        model.f_102811_.m_171327_(0.0F, 0.0F, 0.26F);
        model.f_102814_.m_171327_(0.0F, 0.0F, -0.07F);
        model.f_102813_.m_171327_(0.0F, 0.0F, 0.09F);
        model.f_103374_.m_104315_(model.f_102812_);
        model.f_103375_.m_104315_(model.f_102811_);
        model.f_103376_.m_104315_(model.f_102814_);
        model.f_103377_.m_104315_(model.f_102813_);
        model.f_103378_.m_104315_(model.f_102810_);
    }

    @Override
    protected boolean m_6512_(CorpseEntity corpse) {
        // The threshold is written as 12 squared, so the returned value is compared against 144.
        return f_114476_.m_114471_(corpse) < 12.0 * 12.0;
    }

    @Override
    protected void m_7649_(CorpseEntity corpse, Component ignored, PoseStack pose,
                                 MultiBufferSource buffers, int light) {
        Minecraft minecraft = Minecraft.m_91087_();
        // own is false when there is no local player, so in that case the label shows the owner's
        // name.
        boolean own = minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(corpse.owner());
        Component name = own
                ? Component.m_237115_("championscore.death.corpse.label_own")
                : Component.m_237110_("championscore.death.corpse.label", corpse.ownerName());
        // Any non-negative expiry, including 0, wraps the name in the timer key, while a negative
        // value leaves the plain label. expiresIn is in seconds here: 75 becomes 75_000 ms, which
        // clock() prints as 1:15.
        if (corpse.expiresIn() >= 0) {
            name = Component.m_237110_("championscore.death.corpse.label_timer", name,
                    DeathText.clock(corpse.expiresIn() * 1000L));
        }
        super.m_7649_(corpse, name, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(CorpseEntity corpse) {
        // Returns the same texture the body uses, which is the default skin until the cache has an
        // entry for the corpse's skin value.
        return skin(corpse).texture();
    }

    private static Skin skin(CorpseEntity corpse) {
        // A null owner is replaced with a constructed UUID, so the default-skin calls and the
        // profile below always get a non-null id.
        UUID owner = corpse.owner() == null ? new UUID(0L, 0L) : corpse.owner();
        String value = corpse.skin();
        Skin fallback = new Skin(DefaultPlayerSkin.m_118627_(owner),
                "slim".equals(DefaultPlayerSkin.m_118629_(owner)));
        if (value == null || value.isBlank()) return fallback;

        Skin loaded = SKINS.get(value);
        if (loaded != null) return loaded;
        // putIfAbsent returns null only to the first caller for a given value. Only that call
        // builds a profile and starts the load.
        if (REQUESTED.putIfAbsent(value, Boolean.TRUE) == null) {
            GameProfile profile = new GameProfile(owner, corpse.ownerName());
            profile.getProperties().put("textures", new Property("textures", value));
            Minecraft.m_91087_().m_91109_().m_118817_(profile, (type, location, texture) -> {
                // Only SKIN-type results are cached. The slim flag comes from the texture's
                // "model" metadata.
                if (type == MinecraftProfileTexture.Type.SKIN) {
                    SKINS.put(value, new Skin(location, "slim".equals(texture.getMetadata("model"))));
                }
            }, false);
        }
        // The fallback is returned on this call whether or not a load was started. The loaded skin
        // is used from the first call that finds it in SKINS.
        return fallback;
    }
}
