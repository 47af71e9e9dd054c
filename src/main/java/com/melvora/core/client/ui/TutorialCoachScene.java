package com.melvora.core.client.ui;

final class TutorialCoachScene {
    private TutorialCoachScene() {}

    /**
     * Draws a 20-pixel tutorial strip with an icon, a label, a right-aligned done/goals count and
     * a progress line.
     */
    static void draw(GachaScene.Canvas c, int width, String label, int done, int goals, String icon) {
        ChampionsPortalStyle.panel(c, 0, 0, width, 20, 0xF5101B27, 0xFF88D5BC);
        c.icon(icon, 5, 3, 14);
        String count = done + " / " + goals;
        int countWidth = (int) Math.ceil(c.textWidth(count, 9));
        c.text(label, 25, 6, 9, 0xFFE4EDF3, false, width - countWidth - 42);
        c.text(count, width - countWidth - 8, 6, 9, 0xFFEBC568, false, countWidth + 1);
        GachaScene.rect(c, 25, 18, (width - 33) * Math.max(0, Math.min(1, (double) done / Math.max(1, goals))), 1, 0xFF88D5BC);
    }
}
