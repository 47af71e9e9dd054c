/*
 * Draws the settings modal, reading EditorPrefs each frame and writing back whatever the controls
 * return. Fly speed and night vision are sent to BuilderClient.settings only when one of them
 * changes, while the other toggles and the ghost opacity are simply stored. A list of shortcut
 * descriptions follows, cut off where it would pass the frame's bottom edge.
 */
package com.melvora.core.builder.client.editor;

import com.melvora.core.builder.client.BuilderClient;
import com.melvora.core.builder.client.ui.BuilderTheme;
import com.melvora.core.builder.client.ui.Ui;

/** App settings + shortcut reference. */
final class SettingsModal implements BuilderEditorScreen.Modal {
    private final ModalFrame frame = new ModalFrame();

    private static final String[] SHORTCUTS = {"move", "rotate", "tool", "brush", "undo", "copy", "paste",
            "transform", "selection", "extras", "ui"};

    SettingsModal(BuilderEditorScreen owner) {
    }

    @Override
    public boolean render(Ui ui, int sw, int sh) {
        if (!frame.begin(ui, sw, sh, 400, 286, "settings", BuilderTheme.tr("championsbuilder.ui.settings"))) return false;
        EditorPrefs prefs = EditorPrefs.get();
        int x = frame.contentX(), y = frame.contentY(), w = frame.contentW();

        // fly speed: slider as multiple of 0.05
        float current = Math.round(prefs.flySpeed / 0.05F * 10F) / 10F;
        float speed = ui.slider("set.speed", x, y, w, BuilderTheme.tr("championsbuilder.ui.fly_speed"),
                current, 0.2F, 10.0F, 0.1F, "x");
        boolean vision = ui.toggle("set.vision", x, y + 20, w,
                BuilderTheme.tr("championsbuilder.ui.night_vision"), prefs.nightVision);
        // The 0.01 tolerance stops rounding noise from resending settings on every frame.
        if (Math.abs(speed - current) > 0.01F || vision != prefs.nightVision) {
            // Converts back and clamps to 0.01..0.5, so 10x stores 0.5 and 0.2x stores 0.01.
            prefs.flySpeed = Math.max(0.01F, Math.min(0.5F, speed * 0.05F));
            prefs.nightVision = vision;
            BuilderClient.settings(prefs.flySpeed, prefs.nightVision);
        }
        prefs.fluidsSolid = ui.toggle("set.fluids", x, y + 37, w,
                BuilderTheme.tr("championsbuilder.ui.target_fluids"), prefs.fluidsSolid);
        prefs.showHints = ui.toggle("set.hints", x, y + 54, w,
                BuilderTheme.tr("championsbuilder.ui.show_hints"), prefs.showHints);
        // ghost opacity: slider in percent (15-100), stored as 0-1
        prefs.ghostAlpha = ui.slider("set.ghost", x, y + 71, w,
                BuilderTheme.tr("championsbuilder.ui.ghost_opacity"), Math.round(prefs.ghostAlpha * 100), 15F, 100F, 5F, "%") / 100F;

        // The divider and shortcut list start below the 94-pixel block of controls.
        int ly = y + 94;
        ui.g.m_280509_(x, ly, x + w, ly + 1, BuilderTheme.DIVIDER);
        ui.text(BuilderTheme.tr("championsbuilder.ui.shortcuts"), x, ly + 5, BuilderTheme.CYAN);
        ly += 17;
        for (String s : SHORTCUTS) {
            // Stops once the next line would come within 12 pixels of the frame's bottom edge.
            if (ly > frame.y + frame.h - 12) break;
            ui.textClipped(BuilderTheme.tr("championsbuilder.shortcut." + s), x, ly, w, BuilderTheme.MUTED);
            ly += 11;
        }
        return true;
    }
}
