/*
 * Binds a screen to a session id and a byte payload that is copied both in and out. Every close
 * path goes through ClientUiSessions.closeFromScreen. When the tree holds a floating-menu
 * presentation and motion is not reduced, m_7379_ only starts the UiScreenPresence close. Each
 * frame then advances the presence by the elapsed seconds, and the close is finished once it is
 * done. Input is blocked while the screen is closing, while it awaits a replacement, and until an
 * inherited convergence handoff finishes.
 */
package com.melvora.core.client.ui;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Screen bound to a client UI session; closing it closes the session.
 */
public abstract class UiSessionScreen extends UiTreeScreen {
	private final UUID sessionId;
	private byte[] payload;
	private final UiScreenPresence presence = new UiScreenPresence();
	/**
	 * The last frame's nanoTime; 0 means no frame yet, so the first advance is zero.
	 */
	private long presenceFrame;
	/**
	 * Non-null while a handoff taken from a previous screen is still being drawn over this one.
	 */
	private UiConvergenceHandoff handoff;
	private boolean awaitingReplacement;
	void awaitReplacement() { awaitingReplacement = true; }
	boolean isConvergence() { return UiConvergenceHandoff.capture(root()) != null; }
	/**
	 * If the handoff attaches to the new tree at once, it is dropped and the presence is pushed
	 * ahead by one second.
	 */
	void inheritConvergence(UiSessionScreen old) { handoff = UiConvergenceHandoff.capture(old.root()); if (handoff != null && handoff.attach(root())) { handoff = null; presence.advance(1); } }
	private boolean floatingMenu() { return presentation(root()); }
	/**
	 * Searches the whole subtree recursively, so a matching node at any depth turns on
	 * floating-menu behavior.
	 */
	private static boolean presentation(UiNode node) {
		return node != null && (node instanceof UiTutorial || node instanceof UiClanHub || node instanceof UiClanFinder
				|| (node instanceof UiPortal portal && portal.floatingMenu()) || node instanceof UiGachaBrowser
				|| (node instanceof UiGachaStage stage && stage.convergenceStage()) || node.children().stream().anyMatch(UiSessionScreen::presentation));
	}
	private static boolean reduced(UiNode node) {
		// Motion counts as reduced when the global setting is on or any portal or gacha stage in
		// the subtree reports it.
		return UiMotionStyle.reducedMotion() || node != null && ((node instanceof UiPortal portal && portal.reducedMotion()) || (node instanceof UiGachaStage stage && stage.reducedMotion()) || node.children().stream().anyMatch(UiSessionScreen::reduced));
	}
	/**
	 * Opacity stays at 1 during a handoff and for screens without animation.
	 */
	@Override protected float contentOpacity() { return handoff != null ? 1 : (floatingMenu() && !reduced(root()) ? presence.opacity() : 1); }
	@Override protected boolean acceptsInput() { return !presence.closing() && !awaitingReplacement && (handoff == null || handoff.finished()); }
	@Override public void m_280273_(GuiGraphics graphics) {
		if (!floatingMenu()) { super.m_280273_(graphics); return; }
		// Both gradient alphas scale with opacity: at 1 they are 166 and 194, and at 0.5 they are
		// 83 and 97; the lower one is capped at 230.
		int alpha = Math.round(166 * contentOpacity());
		graphics.m_280024_(0, 0, this.f_96543_, this.f_96544_,
				(alpha << 24) | 0x00060C16,
				(Math.min(230, Math.round(194 * contentOpacity())) << 24) | 0x0003070D);
	}
	@Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		long now = System.nanoTime();
		// Nanoseconds become seconds, the unit the presence animation advances by.
		presence.advance(presenceFrame == 0 ? 0 : (now - presenceFrame) / 1_000_000_000.0);
		presenceFrame = now;
		// Once the close animation has ended, the close is finished and nothing more is drawn this
		// frame.
		if (presence.finished()) { finishClose(); return; }
		// A mouse position of -1 while closing keeps any widget from showing hover.
		super.m_88315_(graphics, presence.closing() ? -1 : mouseX, presence.closing() ? -1 : mouseY, partialTick);
		// A finished handoff is dropped and the presence jumps ahead, as in inheritConvergence.
		if (handoff != null) { handoff.render(graphics, this.f_96547_, theme(), this.f_96543_, this.f_96544_, reduced(root())); if (handoff.finished()) { handoff = null; presence.advance(1); } }
	}

	protected UiSessionScreen(UUID sessionId, byte[] payload, Component title) {
		super(title);
		this.sessionId = sessionId;
		this.payload = payload == null ? new byte[0] : payload.clone();
	}

	protected UiSessionScreen(UUID sessionId, byte[] payload, Component title, UiTheme theme) {
		super(title, theme);
		this.sessionId = sessionId;
		this.payload = payload == null ? new byte[0] : payload.clone();
	}

	public UUID sessionId() { return sessionId; }
	public byte[] sessionPayload() { return payload.clone(); }
	public void sessionPayload(byte[] value) { payload = value == null ? new byte[0] : value.clone(); onSessionUpdate(); }
	protected void onSessionUpdate() {}
	protected void onActionRejected(long sequence, String action, String status) {}
	void actionRejected(long sequence, String action, String status) { onActionRejected(sequence, action, status); }

	@Override public void m_7379_() {
		// The animated close is deferred here; the render loop calls finishClose when the presence
		// finishes.
		if (floatingMenu() && !reduced(root())) { presence.close(); return; }
		finishClose();
	}
	/**
	 * The session is closed before the screen itself closes.
	 */
	private void finishClose() { ClientUiSessions.closeFromScreen(sessionId); super.m_7379_(); }

	/**
	 * This path also closes the session, so the session ends however the screen goes away.
	 */
	@Override public void m_7861_() {
		ClientUiSessions.closeFromScreen(sessionId);
		super.m_7861_();
	}
}
