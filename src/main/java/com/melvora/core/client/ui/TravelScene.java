/*
 * Draws the full-screen travel transition around center (480, 270) from a timeline's age and
 * opacity. Reduced motion, whether requested or implied by zero movement, skips the shrinking
 * orbit texture and the streaks. A 32-wedge dark vignette always closes toward the center. After
 * age .80, or on failure, a banner shows up to two lines of status text.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.portal.PresentationMotion;
import com.melvora.core.api.portal.TravelPresentation;
import com.melvora.core.api.portal.TravelTimeline;
import com.melvora.core.client.chat.ChampionsLanguageBridge;

import java.util.List;

import net.minecraft.client.Minecraft;

public final class TravelScene {
    private TravelScene() {}

    public static void draw(GachaScene.Canvas c, TravelTimeline s, boolean reduced) {
        if (!s.active()) return;
        TravelPresentation e = s.start();
        reduced |= e.reducedMotion() || e.media().motionStyle().movement() == 0;
        double age = s.age();
        double env = s.opacity() * e.media().motionStyle().effects();
        int color = e.color();
        // The ease input crosses 0 at age .18 and 1 at age .55.
        double speed = PresentationMotion.ease((age - .18D) / .37D);
        double hold = age > .90D ? .25D : 1D;
        // Rises over the first .18 of age and falls once age passes .75.
        double release = PresentationMotion.ease(age / .18D) * (1D - PresentationMotion.ease((age - .75D) / .40D));

        if (!reduced) {
            // The orbit narrows from 1050 toward 300 as speed grows; its height is .64 of its
            // width, and the .32 offset keeps it centered.
            double w = 1050D - 750D * speed;
            c.texture("championscore:textures/gui/portals/rtp_orbit.png", 480D - w / 2D, 270D - w * .32D, w, w * .64D,
                    PortalScene.alpha(color, env * release * .75D));
        }
        for (int i = 0; i < 32; i++) {
            double a = i * Math.PI * 2D / 32D, b = (i + 1) * Math.PI * 2D / 32D;
            // Each wedge runs from a 1400 ring to a 100-by-60 inner ellipse whose vertex has color
            // 0, fading toward the middle.
            c.triangle(480 + Math.cos(a) * 1400, 270 + Math.sin(a) * 1400, PortalScene.alpha(0x041222, env * .80D),
                    480 + Math.cos(b) * 1400, 270 + Math.sin(b) * 1400, PortalScene.alpha(0x041222, env * .80D),
                    480 + Math.cos((a + b) / 2) * 100, 270 + Math.sin((a + b) / 2) * 60, 0);
        }
        if (!reduced) for (int i = 0; i < 40; i++) {
            // An angle step of about 137.5 degrees keeps the 40 streaks from lining up.
            double a = i * 2.399963D;
            // Each streak's phase loops from 0 to 1 faster as speed rises, moving it out from
            // radius 80 to 730 while it lengthens and brightens.
            double phase = (i * .137D + age * (.30D + speed * 1.30D)) % 1D;
            double r = 80D + phase * 650D;
            // After age .90, hold cuts streak length and alpha to a quarter.
            double length = (12D + 100D * speed) * phase * hold;
            double x = 480D + Math.cos(a) * r, y = 270D + Math.sin(a) * r * .65D;
            c.triangle(x, y, PortalScene.alpha(color, env * phase * .95D * hold),
                    x - Math.sin(a) * 4D, y + Math.cos(a) * 4D, PortalScene.alpha(color, env * phase * .95D * hold),
                    x + Math.cos(a) * length * 1.6D, y + Math.sin(a) * length * 1.6D * .65D, 0);
        }
        if (age > .80D || s.failed()) {
            double m = s.messageOpacity();
            GachaScene.rect(c, 180, 423, 600, 42, PortalScene.alpha(0x071B28, m * .9D));
            List<String> lines = c.lines(s.failed() ? s.message() : e.media().text(
                    s.arrival() != null ? "Chegando ao destino…" : "Preparando destino…", ChampionsLanguageBridge.selectedLanguage(Minecraft.m_91087_())), 11, 578);
            for (int i = 0; i < Math.min(2, lines.size()); i++)
                c.text(lines.get(i), 480, 433 + i * 15, 11, PortalScene.alpha(s.failed() ? 0xFFFFAA99 : color, m), true, 578);
        }
    }
}
