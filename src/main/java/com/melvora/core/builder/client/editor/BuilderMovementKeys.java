/*
 * Turns seven movement bindings into a Motion made of forward, strafe and vertical axes plus a
 * boost flag, querying GLFW directly for the state of each binding's key or mouse button. The
 * Options constructor supplies the bindings in the fixed order that poll depends on. The array
 * constructor accepts any seven, and the predicate overload of poll can read them without a
 * window. allowsMovement and navigationAllowed fold the editor's UI state into the flag that poll
 * takes.
 */
package com.melvora.core.builder.client.editor;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.Predicate;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;

import org.lwjgl.glfw.GLFW;

/** Reads the camera-movement bindings from physical input. */
final class BuilderMovementKeys {
    /**
     * Each axis is -1, 0 or 1, and NONE is what poll returns when movement is blocked.
     */
    record Motion(double forward, double strafe, double vertical, boolean boost) {
        static final Motion NONE = new Motion(0.0, 0.0, 0.0, false);
    }

    private final KeyMapping[] keys;

    BuilderMovementKeys(Options options) {
        this(new KeyMapping[]{options.f_92085_, options.f_92087_, options.f_92086_, options.f_92088_,
                options.f_92089_, options.f_92090_, options.f_92091_});
    }

    BuilderMovementKeys(KeyMapping[] keys) {
        // Exactly seven bindings are required because poll indexes 0 to 6. The array is cloned so
        // later changes to the caller's array do not change what is polled.
        if (keys.length != 7) throw new IllegalArgumentException("Expected seven movement bindings");
        this.keys = keys.clone();
    }

    Motion poll(long windowHandle, boolean contextAllowsMovement, boolean toolBusy) {
        return poll(mapping -> physicalDown(windowHandle, mapping.getKey()),
                contextAllowsMovement, toolBusy);
    }

    /**
     * Opposing keys cancel, so holding forward and back gives forward 0. Strafe is right minus
     * left, so left alone gives strafe -1.
     */
    Motion poll(Predicate<KeyMapping> physicallyDown, boolean contextAllowsMovement,
                boolean toolBusy) {
        // A blocked context or a busy tool returns NONE without testing any key.
        if (!contextAllowsMovement || toolBusy) {
            return Motion.NONE;
        }

        // Bindings: 0 forward, 1 back, 2 left, 3 right, 4 up, 5 down, 6 boost.
        return new Motion(
                down(physicallyDown, 0) - down(physicallyDown, 1),
                down(physicallyDown, 3) - down(physicallyDown, 2),
                down(physicallyDown, 4) - down(physicallyDown, 5),
                physicallyDown.test(keys[6]));
    }

    private int down(Predicate<KeyMapping> physicallyDown, int index) {
        return physicallyDown.test(keys[index]) ? 1 : 0;
    }

    /**
     * Mouse-type keys are read as mouse buttons, and KEYSYM keys need a positive code before the
     * keyboard is queried. Any other type, and a KEYSYM with a non-positive code, counts as not
     * held.
     */
    private static boolean physicalDown(long windowHandle, InputConstants.Key key) {
        if (key.m_84868_() == InputConstants.Type.MOUSE) {
            return GLFW.glfwGetMouseButton(windowHandle, key.m_84873_()) == GLFW.GLFW_PRESS;
        }
        if (key.m_84868_() == InputConstants.Type.KEYSYM && key.m_84873_() > 0) {
            return InputConstants.m_84830_(windowHandle, key.m_84873_());
        }
        return false;
    }

    /**
     * Movement needs the first four conditions all true, with no modal, focused text field or open
     * select.
     */
    static boolean allowsMovement(boolean editorContextActive, boolean windowFocused, boolean playerPresent,
                                  boolean buildModeAuthorized, boolean modalOpen,
                                  boolean textFocused, boolean selectOpen) {
        return editorContextActive && windowFocused && playerPresent && buildModeAuthorized
                && !modalOpen && !textFocused && !selectOpen;
    }

    /** Navigation is blocked while Control is held, unless the camera is being looked around. */
    static boolean navigationAllowed(boolean movementAllowed, boolean looking,
                                     boolean controlDown) {
        // For example, with movement allowed and Control held, navigation is blocked unless
        // looking is true.
        return movementAllowed && (looking || !controlDown);
    }
}
