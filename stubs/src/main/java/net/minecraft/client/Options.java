// Stand-in for the Minecraft client, written from this project's calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.world.entity.player.ChatVisiblity;

/** The client options: key bindings and the few settings the code reads, at their defaults. */
public class Options {
    private static final String MOVEMENT = "key.categories.movement";
    private static final String GAMEPLAY = "key.categories.gameplay";
    private static final String MULTIPLAYER = "key.categories.multiplayer";

    /** keyUp */
    public final KeyMapping f_92085_ = new KeyMapping("key.forward", InputConstants.Type.KEYSYM, 87, MOVEMENT);
    /** keyLeft */
    public final KeyMapping f_92086_ = new KeyMapping("key.left", InputConstants.Type.KEYSYM, 65, MOVEMENT);
    /** keyDown */
    public final KeyMapping f_92087_ = new KeyMapping("key.back", InputConstants.Type.KEYSYM, 83, MOVEMENT);
    /** keyRight */
    public final KeyMapping f_92088_ = new KeyMapping("key.right", InputConstants.Type.KEYSYM, 68, MOVEMENT);
    /** keyJump */
    public final KeyMapping f_92089_ = new KeyMapping("key.jump", InputConstants.Type.KEYSYM, 32, MOVEMENT);
    /** keyShift */
    public final KeyMapping f_92090_ = new KeyMapping("key.sneak", InputConstants.Type.KEYSYM, 340, MOVEMENT);
    /** keySprint */
    public final KeyMapping f_92091_ = new KeyMapping("key.sprint", InputConstants.Type.KEYSYM, 341, MOVEMENT);
    /** keyAttack */
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, GAMEPLAY);
    /** keyPlayerList */
    public final KeyMapping f_92099_ = new KeyMapping("key.playerlist", InputConstants.Type.KEYSYM, 258, MULTIPLAYER);
    /** keyMappings (Forge adds the mod's registered mappings here) */
    public KeyMapping[] f_92059_ = {f_92085_, f_92086_, f_92087_, f_92088_, f_92089_, f_92090_, f_92091_, f_92096_, f_92099_};

    /** hideGui */
    public boolean f_92062_;
    /** renderDebug */
    public boolean f_92063_;
    /** advancedItemTooltips */
    public boolean f_92125_;
    /** languageCode */
    public String f_92075_ = "en_us";

    private CameraType cameraType = CameraType.FIRST_PERSON;
    /**
     * These option values stay at their defaults here. Minecraft reads the player's saved options
     * from options.txt in the game folder, but this stub reads no file. This stub's OptionInstance
     * also has no setter, so nothing can change these values.
     */
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>(1.0D);
    private final OptionInstance<Double> fovEffectScale = new OptionInstance<>(1.0D);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);
    private final OptionInstance<Boolean> hideLightningFlash = new OptionInstance<>(false);
    private final OptionInstance<Double> sensitivity = new OptionInstance<>(0.5D);
    private final OptionInstance<Boolean> invertYMouse = new OptionInstance<>(false);
    private final OptionInstance<ChatVisiblity> chatVisibility = new OptionInstance<>(ChatVisiblity.FULL);
    private final OptionInstance<Double> chatScale = new OptionInstance<>(1.0D);

    /** getCameraType */
    public CameraType m_92176_() {
        return cameraType;
    }

    /** setCameraType */
    public void m_92157_(CameraType type) {
        this.cameraType = type;
    }

    /** fov */
    public OptionInstance<Integer> m_231837_() {
        return fov;
    }

    /** screenEffectScale */
    public OptionInstance<Double> m_231924_() {
        return screenEffectScale;
    }

    /** fovEffectScale */
    public OptionInstance<Double> m_231925_() {
        return fovEffectScale;
    }

    /** particles */
    public OptionInstance<ParticleStatus> m_231929_() {
        return particles;
    }

    /** hideLightningFlash */
    public OptionInstance<Boolean> m_231935_() {
        return hideLightningFlash;
    }

    /** sensitivity */
    public OptionInstance<Double> m_231964_() {
        return sensitivity;
    }

    /** invertYMouse */
    public OptionInstance<Boolean> m_231820_() {
        return invertYMouse;
    }

    /** chatVisibility */
    public OptionInstance<ChatVisiblity> m_232090_() {
        return chatVisibility;
    }

    /** chatScale */
    public OptionInstance<Double> m_232110_() {
        return chatScale;
    }
}
