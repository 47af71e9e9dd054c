/*
 * Draws a six-step timeline for the phase the supplier returns. SiegePresentation maps the phase
 * to a step and an accent color; bars up to that step use the accent, and only that step's label
 * uses the text color.
 */
package com.melvora.core.client.ui;

import com.melvora.core.client.SiegePresentation;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public final class UiSiegeTimeline extends UiNode {
	private final Supplier<String> phase;
	public UiSiegeTimeline(Supplier<String> phase) { this.phase = phase; minimumSize(0, 36); grow(0); }
	@Override public UiSize measure(UiConstraints c) { return new UiSize(c.clampWidth(300), c.clampHeight(36)); }
	@Override protected void renderSelf(UiRenderContext c) {
		var b = bounds();
		int step = SiegePresentation.step(phase.get());
		int accent = SiegePresentation.color(phase.get());
		for (int i=0;i<6;i++) {
			// Each segment is a sixth of the width minus a 4 px gap; a width of 300 gives bars 46
			// px wide at offsets 0, 50, 100 and so on.
			int x=b.x()+i*b.width()/6, w=Math.max(0,b.width()/6-4);
			int color=i<=step?accent:c.theme().border();
			c.fill(new UiRect(x,b.y(),w,3),color);
			Component text=Component.m_237115_("screen.championscore.siege.step."+i);
			String label=c.font().m_92834_(text.getString(),Math.max(1,w));
			c.centered(Component.m_237113_(label),x+w/2,b.y()+10,i==step?c.theme().text():c.theme().muted());
		}
	}
}
