/*
 * Renders the character roster as a strip of cards with an action bar, or, when a ModoEntrada is
 * supplied, lets that presentation draw while this screen keeps selection, input and overlays.
 * Each frame, draw() refits the logical canvas, rebuilds the Layout, refreshes hover through
 * hit(), advances the hold to delete and then paints. hit(), buttons() and info() all read the
 * same roster, selection and pending state, so what is drawn and what is clickable stay in step.
 * Actions go to the server through send() and set pending, which blocks further actions until
 * rosterChanged() replaces the view or PENDING_TIMEOUT passes. Deleting takes an arm request, a
 * hold for the roster's confirm time, then the delete request; renaming runs through a modal that
 * captures every key and typed character until it closes.
 */
package com.melvora.core.client.character;

import com.melvora.core.api.character.CharacterSummary;
import com.melvora.core.client.ChampionsClientUiApi;
import com.melvora.core.client.pause.PauseMenuPaint;
import com.melvora.core.client.preview.GuiPreview;
import com.melvora.core.network.CharacterActionC2S;
import com.melvora.core.network.CharacterNetwork;
import com.melvora.core.server.character.CharacterNames;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.SharedConstants;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The character menu: every slot of the roster as a card, plus the action bar
 * below it. The server owns the roster and every action; this screen only
 * presents it and sends requests.
 */
public final class CharacterSelectScreen extends Screen {

	private static final Logger LOGGER = LoggerFactory.getLogger("ChampionsCore/Personagens");
	/**
	 * Prefix for every translation key built by L(); the constructor's title uses it too.
	 */
	private static final String LANG = "screen.championscore.character.";

	/** Accent and dimmed text tones. */
	private static final int ACENTO = 0xFF94CFE2;
	private static final int DIM = 0xFF5E6E7C;

	/** How long the client waits for the server to answer an action before freeing the bar. */
	private static final long PENDING_TIMEOUT = 6000;

	/**
	 * Sound ids resolved by sound() under a fixed namespace; an id missing from the registry plays
	 * nothing.
	 */
	private static final String PIP = "pip_menu";
	private static final String SWITCH = "ui_menu_switch";
	private static final String CONFIRM = "confirm_menu";

	/** DragonMineZ's portrait render context, looked up by name. */
	private static final String PORTRAIT_CONTEXT = "com.dragonminez.client.render.PortraitRenderContext";

	/**
	 * Resolved once, reflectively, so a missing or changed DragonMineZ class only
	 * loses the portrait context and never the whole screen.
	 */
	private static Method portraitRun;
	/**
	 * Set on the first lookup even when it fails, so the class search is attempted once; both
	 * fields are static and shared by every instance of the screen.
	 */
	private static boolean portraitSearched;

	// --- Presentation model ----------------------------------------------------

	/** A rectangle in canvas coordinates. */
	private record Rect(int x, int y, int w, int h) {
		int right() {
			return x + w;
		}

		int bottom() {
			return y + h;
		}

		/**
		 * Half-open on the right and bottom edges, so two rects that touch, or cards 6 px apart,
		 * never both claim one point.
		 */
		boolean contains(double px, double py) {
			return px >= x && px < x + w && py >= y && py < y + h;
		}
	}

	/** One action on the bar or inside the rename modal. */
	private record Button(String id, Rect rect, String label, String glyph, boolean enabled, int tint) {
	}

	/**
	 * One line for the info area of the bar, with its color; info() picks one per state.
	 */
	private record Info(String text, int color) {
	}

	/** Geometry, recomputed every frame. */
	private static final class Layout {
		/**
		 * Every value is in logical, pre-canvas pixels; layout() shows how each is derived.
		 */
		int margin;
		int labelY;
		int titleY;
		int railY;
		int lineY;
		int keysY;
		int y0;
		int y1;
		Rect panel;
		Rect area;
		Rect bar;
		int cardW;
		int cardH;
		int gap;
		int startX;
		int contentW;
		Rect play;
		Rect rename;
		Rect delete;
		Rect info;
	}

	// --- State -----------------------------------------------------------------

	@Nullable
	private final Screen parent;
	/**
	 * Replaced as a whole by rosterChanged(); read by every draw and input path.
	 */
	private CharacterRosterView roster;
	/**
	 * A slot index as the roster reports it, not a position in the strip; roster.position()
	 * converts an index to a position.
	 */
	private int selected;

	/**
	 * -1 while no hold to delete is running; otherwise the time the hold started.
	 */
	private long holdStart = -1;
	/**
	 * Time the current pending action was sent, checked against PENDING_TIMEOUT.
	 */
	private long pendingAt;
	/**
	 * With lastClickId, detects a double click: the same id released again within 350 ms.
	 */
	private long lastClickAt;
	private long openedAt;
	/**
	 * Previous frame time, which feeds the capped dt; reset when the screen is shown so the first
	 * dt is not huge.
	 */
	private long lastFrame;
	private long renameAt;
	private long toastAt;

	/**
	 * hover and focus hold element ids: "c:<slot>", "b:play", "b:rename", "b:delete", "m:ok",
	 * "m:cancel", "e:<card>" or the launch ids; focus can also hold the special value "card".
	 */
	private String hover;
	private String focus;
	private String pressed;
	private String toastText;
	/**
	 * Which action awaits a server answer: "create", "switch", "rename" or "delete"; null when
	 * none does.
	 */
	private String pending;
	private String lastClickId;
	/**
	 * True after keyboard navigation: focus rings show, and hover stops following a mouse that has
	 * not moved.
	 */
	private boolean keyboard;
	private boolean reduced;
	private boolean holdKey;
	/**
	 * Set once the delete request is sent, so updateHold() and startHold() cannot send it again
	 * before the server answers.
	 */
	private boolean deleteSent;
	private boolean toastAlert;
	/** The R that opens the rename modal also arrives as a typed char; it must not be typed into the name. */
	private boolean swallowChar;

	/**
	 * Starts off-screen so the first frame always counts as a mouse move and computes hover.
	 */
	private int mouseX = -99;
	private int mouseY = -99;

	/** Canvas scale: the whole surface is drawn in a logical space scaled by this factor. */
	private float canvas = 1F;

	/** Horizontal scroll of the strip, in canvas pixels. Eased, never snapped. */
	private float scroll;
	/**
	 * Where scroll eases to; cards() clamps it to the overflow each frame, so the wheel can push
	 * it out of range only until the next frame.
	 */
	private float scrollTarget;

	/** Per-element animation values, keyed by the element id. */
	private final Map<String, Float> anims = new HashMap<>();
	/** Slots whose 3D preview threw once: we stop retrying every frame. */
	private final Set<Integer> brokenPreviews = new HashSet<>();

	/**
	 * Rebuilt at the start of each frame; null until the first frame, which ensureVisible(), hit()
	 * and buttons() check for.
	 */
	private Layout lay;
	/**
	 * The painter for the current frame; its offsets and alpha stack feed sx(), sy() and every
	 * fade.
	 */
	private PauseMenuPaint p;

	@Nullable
	private StringBuilder renameText;
	/**
	 * Slot being renamed; -1 while the modal is closed.
	 */
	private int renameSlot = -1;
	/**
	 * Rebuilt by renameModal() each frame and read by hit(), so the modal's buttons can be clicked
	 * only after the modal has been drawn once.
	 */
	private List<Button> modalButtons = List.of();

	// --- Launch mode -----------------------------------------------------------

	/** One card of the launch mode, built from a roster slot. */
	public record CartaoEntrada(int slot, boolean novo, boolean ativo, boolean bloqueado,
			String nome, String raca, String racaChave, int nivel, String quando) {
	}

	/**
	 * The presentation of the launch mode. It draws everything; this screen keeps
	 * the selection, the hold to delete, the rename modal and the toasts.
	 */
	public interface ModoEntrada {

		/** The rectangles of the cards, followed by those of the actions in {@link #ENTRADA_IDS}; null where absent. */
		int[][] layout(int w, int h, List<CartaoEntrada> cartoes, int selecionado);

		/** Draws the whole launch screen. */
		void desenhar(GuiGraphics graphics, int w, int h, int[][] retangulos, List<CartaoEntrada> cartoes,
				int selecionado, @Nullable String hover, float holdProgress, boolean podeEntrar, @Nullable String info);

		/** The selection moved to a filled card. */
		void focar(CartaoEntrada cartao);

		/** Enter the world with the given card. */
		void entrar(CartaoEntrada cartao);

		/** The quick action. */
		void rapida();

		/** ESC. */
		void esc();
	}

	/** Ids of the rectangles that follow the cards in the layout. */
	private static final String[] ENTRADA_IDS = {"b:rename", "b:delete", "e:rapida", "e:entrar"};

	/**
	 * Non-null in launch mode, where it changes drawing, ESC, pausing and several click paths.
	 */
	@Nullable
	private ModoEntrada entrada;
	/**
	 * The last layout returned by the presentation, in the order hit() expects: cards first, then
	 * the ENTRADA_IDS rectangles.
	 */
	private int[][] entradaR = new int[0][];
	/**
	 * The cards handed to the presentation this frame; "e:<i>" ids index this list, not roster
	 * slots.
	 */
	private List<CartaoEntrada> entradaCartoes = List.of();

	/** Opens this screen in launch mode, with the given slot preselected when it exists. */
	public static CharacterSelectScreen entrada(ModoEntrada modo, int slot) {
		// Built with no parent; in launch mode back() hands ESC to the presentation, so the
		// pause-screen path is not used.
		CharacterSelectScreen s = new CharacterSelectScreen(null);
		s.entrada = modo;
		// Without this check the default selection, the active slot, stays.
		if (s.roster.slot(slot) != null) {
			s.selected = slot;
		}
		return s;
	}

	public CharacterSelectScreen(@Nullable Screen parent) {
		this(parent, false);
	}

	/**
	 * The selection starts on the active slot. With showResult, a non-success result already on
	 * the roster shows as an alert toast, using the server's message when present, otherwise the
	 * key result.<result in lower case>.
	 */
	CharacterSelectScreen(@Nullable Screen parent, boolean showResult) {
		super(Component.m_237115_(LANG + "title"));
		this.parent = parent;
		this.roster = CharacterClientState.roster();
		this.selected = roster.active();
		// Both start at now, so the entrance animations begin from zero and the first dt is zero.
		this.openedAt = lastFrame = Util.m_137550_();

		if (showResult && !roster.result().isEmpty() && !"SUCCESS".equals(roster.result())) {
			Component server = roster.message();
			toast(server != null ? server.getString() : L("result." + roster.result().toLowerCase(Locale.ROOT)), true);
		}
	}

	@Override
	protected void m_7856_() {
		// Nothing is laid out here: the logical space depends on the window and is
		// decided per frame.
	}

	@Override
	public void m_274333_() {
		super.m_274333_();
		// Reset on every show, so coming back to this screen replays the entrance fade and does
		// not count the time away as one frame.
		openedAt = lastFrame = Util.m_137550_();
	}

	@Override
	public void m_7861_() {
		super.m_7861_();
		// Free the silhouette mask's render resources.
		SilhouetteMask.release();
	}

	@Override
	public boolean m_7043_() {
		// Only the regular menu pauses the game; the launch mode does not.
		return entrada == null;
	}

	@Override
	public void m_86600_() {
		super.m_86600_();
		// Without a player there is nothing to manage: close.
		if (f_96541_ != null && f_96541_.f_91074_ == null) {
			f_96541_.m_91152_(null);
			return;
		}
		// Example: an action sent at pendingAt 10 000 is released once the clock passes 16 000
		// without an answer.
		if (pending != null && Util.m_137550_() - pendingAt > PENDING_TIMEOUT) {
			// The server never answered: free the bar; a later push corrects the state.
			pending = null;
			deleteSent = false;
		}
	}

	// --- Navigation --------------------------------------------------------------

	@Override
	public void m_7379_() {
		back();
	}

	/**
	 * Regular mode returns to the parent, or to a fresh pause screen when none was given.
	 */
	private void back() {
		if (f_96541_ == null) {
			return;
		}
		if (entrada != null) {
			// The launch mode decides where ESC leads.
			entrada.esc();
			return;
		}
		sound(PIP);
		f_96541_.m_91152_(parent != null ? parent : new PauseScreen(true));
	}

	// --- Client state --------------------------------------------------------------

	/** The server answered: replace the view, keep the selection when it still exists. */
	void rosterChanged(CharacterRosterView view) {
		// Read before the view is replaced: if the old view had no slots, nothing had been
		// received yet, so the selection snaps to the new active slot even if the old index
		// exists.
		boolean first = roster.slots().isEmpty();
		roster = view;

		if (first || view.slot(selected) == null) {
			selected = view.active();
		}

		// Any answer ends the pending action; the name of the action that was waiting decides
		// which success toast, if any, appears.
		String done = pending;
		pending = null;
		deleteSent = false;

		if (!view.result().isEmpty()) {
			if ("SUCCESS".equals(view.result())) {
				if ("rename".equals(done)) {
					toast(L("toast_renamed"), false);
				} else if ("delete".equals(done)) {
					toast(L("toast_deleted"), false);
				}
			} else {
				Component server = view.message();
				toast(server != null ? server.getString() : L("result." + view.result().toLowerCase(Locale.ROOT)), true);
				sound(PIP);
			}
		}
		// Scrolls the strip to the kept or reset selection.
		ensureVisible(selected);
	}

	// --- Text ----------------------------------------------------------------------

	private static String L(String key, Object... args) {
		// Resolves a key under LANG with format arguments, e.g. L("counter", 2, 3) fills both
		// placeholders.
		return Component.m_237110_(LANG + key, args).getString();
	}

	/** Why the roster is disabled, as reported by the server. */
	private String disabledText() {
		// Only the reason "scripts" has its own message; any other reason gets the generic one.
		return "scripts".equals(roster.disabledReason())
			? L("disabled_scripts")
			: L("disabled");
	}

	/** Translates a label key when the language knows it, otherwise shows it as is. */
	private static String label(String raw) {
		if (raw == null || raw.isEmpty()) {
			return "";
		}
		// A raw label that the language does not know as a key, such as free text from the server,
		// is drawn unchanged.
		return I18n.m_118936_(raw) ? I18n.m_118938_(raw) : raw;
	}

	/**
	 * The player-facing name of a lock tier: translated from the client's language
	 * file, or the tier itself in upper case.
	 */
	private static String rank(String node) {
		if (node == null || node.isEmpty()) {
			return "";
		}

		String prefixo = "championscore.rank.";
		// Example: "championscore.rank.gold" gives tier "gold", looked up as LANG + "rank.gold",
		// or shown as "GOLD" when the language lacks that key.
		String tier = node.startsWith(prefixo) ? node.substring(prefixo.length()) : node;
		String chave = LANG + "rank." + tier;

		return I18n.m_118936_(chave) ? I18n.m_118938_(chave) : tier.toUpperCase(Locale.ROOT);
	}

	private static String duration(long millis) {
		// Rounds up to whole seconds, at least 1: 0 ms shows "1 s", 1001 ms "2 s", 61 000 ms "1
		// min 1 s", 120 000 ms "2 min", 3 600 000 ms "1 h 0 min".
		long seconds = Math.max(1, (millis + 999) / 1000);
		if (seconds < 60) {
			return seconds + " s";
		}

		long minutes = seconds / 60;
		if (minutes < 60) {
			return minutes + " min" + (seconds % 60 == 0 ? "" : " " + seconds % 60 + " s");
		}
		return (minutes / 60) + " h " + (minutes % 60) + " min";
	}

	private static String ago(long millis) {
		// Negative spans count as now. Rounds down: 59 s is now, 90 min is 1 hour, 47 h stays in
		// hours, 50 h is 2 days.
		long minutes = Math.max(0, millis) / 60000;
		if (minutes < 1) {
			return L("ago_now");
		}
		if (minutes < 60) {
			return L("ago_minutes", minutes);
		}

		long hours = minutes / 60;
		if (hours < 48) {
			return L("ago_hours", hours);
		}
		return L("ago_days", hours / 24);
	}

	// --- Layout ----------------------------------------------------------------------

	/** Picks the canvas scale and the logical width and height the screen is laid out in. */
	private void fitCanvas() {
		if (f_96541_ == null) {
			return;
		}

		int gw = f_96541_.m_91268_().m_85445_();
		int gh = f_96541_.m_91268_().m_85446_();
		// fit is the scale at which a 620x360 logical space fills the window.
		float fit = Math.min(gw / 620f, gh / 360f);

		if (entrada != null) {
			// Launch mode: at least 1x, growing past 960x540; shrinking below 480x270.
			canvas = Math.max(1F, Math.min(gw / 960F, gh / 540F));
			if (gw < 480 || gh < 270) {
				// Example: 400x250 gives min(0.833, 0.926) = 0.833, so the logical space is
				// 480x300.
				canvas = Math.min(gw / 480F, gh / 270F);
			}
		} else {
			// Regular menu: fit 620x360, snapped to a whole GUI-scale step when that
			// stays within 90% of the fit, clamped to 0.5..1.
			double gs = f_96541_.m_91268_().m_85449_();
			// Example, 500x300 at GUI scale 2: fit = 0.806, crisp = floor(1.61) / 2 = 0.5, which
			// is below 90% of fit, so fit is kept and the logical space becomes 620x372.
			float crisp = (float) (Math.floor(fit * gs) / gs);
			canvas = Math.min(1F, Math.max(0.5F, crisp >= fit * 0.9F ? crisp : fit));
		}

		// The screen's own width and height become the logical size that layout() and hit() work
		// in.
		f_96543_ = Math.round(gw / canvas);
		f_96544_ = Math.round(gh / canvas);
	}

	/**
	 * Derives every rectangle from the logical size and the slot count. Example, 620x372 with 3
	 * slots: margin 22, panel (22, 58, 576, 267), bar at y 295, area (30, 84, 560, 201), cards 168
	 * wide, content 516 wide and centred from x 52.
	 */
	private Layout layout() {
		Layout l = new Layout();

		int w = f_96543_;
		int h = f_96544_;

		l.margin = w >= 560 ? 22 : 12;

		l.labelY = 15;
		l.titleY = 30;
		l.railY = 49;
		l.lineY = h - 39;
		l.keysY = l.lineY + 12;

		l.y0 = l.railY + 9;
		l.y1 = l.lineY - 8;
		l.panel = new Rect(l.margin, l.y0, w - 2 * l.margin, l.y1 - l.y0);

		int px = l.panel.x();
		int pw = l.panel.w();

		int barH = 22;
		l.bar = new Rect(px + 8, l.y1 - 8 - barH, pw - 16, barH);

		int areaY = l.y0 + 26;
		l.area = new Rect(px + 8, areaY, pw - 16, Math.max(60, l.bar.y() - 10 - areaY));

		// At least 1, so an empty roster does not divide by zero.
		int n = Math.max(1, roster.slots().size());
		l.gap = 6;
		// Cards share the area width within 100..168; with 6 slots in 560 px they drop to 100, the
		// content is 630 wide and the strip scrolls by up to 70.
		l.cardW = Math.max(100, Math.min(168, (l.area.w() - (n - 1) * l.gap) / n));
		l.cardH = l.area.h();
		l.contentW = n * l.cardW + (n - 1) * l.gap;
		// Content narrower than the area is centred and never scrolls; wider content starts at the
		// left edge.
		l.startX = l.contentW <= l.area.w() ? l.area.x() + (l.area.w() - l.contentW) / 2 : l.area.x();

		// The bar's buttons have fixed widths and spacing from the left; info takes whatever
		// remains, possibly 0.
		int bx = l.bar.x();
		l.play = new Rect(bx, l.bar.y(), 150, barH);
		bx += 156;
		l.rename = new Rect(bx, l.bar.y(), 104, barH);
		bx += 110;
		l.delete = new Rect(bx, l.bar.y(), 150, barH);
		bx += 160;
		l.info = new Rect(bx, l.bar.y(), Math.max(0, l.bar.right() - bx), barH);

		return l;
	}

	/**
	 * Takes a strip position, not a slot index; the rounded scroll shifts every card left by the
	 * same amount.
	 */
	private Rect cardRect(int position) {
		return new Rect(
			lay.startX + position * (lay.cardW + lay.gap) - Math.round(scroll),
			lay.area.y(),
			lay.cardW,
			lay.cardH
		);
	}

	@Nullable
	private CharacterRosterView.Slot selectedSlot() {
		return roster.slot(selected);
	}

	// --- Animation ---------------------------------------------------------------------

	private float anim(String id, float target, float dt) {
		return anim(id, target, dt, 14F);
	}

	/**
	 * Frame-rate independent easing: each call closes 1 - e^(-dt * speed) of the gap. Example,
	 * speed 14 and dt 0.016: about 20% per frame, so 0 heading to 1 reads 0.20, then 0.36, and
	 * snaps to the target once within 0.002.
	 */
	private float anim(String id, float target, float dt, float speed) {
		float a = anims.getOrDefault(id, 0F);
		float v = a + (target - a) * (1F - (float) Math.exp(-dt * speed));

		if (Math.abs(v - target) < 0.002F) {
			v = target;
		}
		anims.put(id, v);
		return v;
	}

	/**
	 * Keyboard focus and mouse hover light an element the same way.
	 */
	private boolean hot(String id) {
		return id.equals(hover) || id.equals(focus);
	}

	private static float clamp01(float v) {
		return Math.max(0F, Math.min(1F, v));
	}

	/** Ease-out cubic: fast start, gentle landing. */
	private static float cubicOut(float x) {
		// Inputs outside 0..1 are clamped, so a negative elapsed time gives 0; x = 0.5 gives
		// 0.875.
		float t = 1F - clamp01(x);
		return 1F - t * t * t;
	}

	/** Logical -> canvas (screen) coordinates, for hand-written paint and scissors. */
	private int sx(int x) {
		// Adds the painter's offset and then scales, giving window GUI coordinates for scissors,
		// which the pose scale does not affect.
		return Math.round((x + p.offX) * canvas);
	}

	private int sy(int y) {
		return Math.round((y + p.offY) * canvas);
	}

	// --- Render ---------------------------------------------------------------------------

	@Override
	public void m_280273_(GuiGraphics graphics) {
		// No vanilla background: chrome() paints its own wash.
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mx, int my, float partialTick) {
		long t = Util.m_137550_();
		// Seconds since the last frame, capped at 0.05 so a stall does not make animations jump; a
		// negative gap counts as 0.
		float dt = Math.min(0.05F, Math.max(0, t - lastFrame) / 1000F);
		lastFrame = t;

		// Refit every frame so a window resize takes effect without a re-init.
		fitCanvas();

		// The whole surface is scaled by canvas; the pop in finally keeps the pose stack balanced
		// if drawing throws.
		graphics.m_280168_().m_85836_();
		graphics.m_280168_().m_85841_(canvas, canvas, 1F);
		try {
			// The mouse is divided by the same scale, so hit tests get logical coordinates.
			draw(graphics, (int) (mx / canvas), (int) (my / canvas), t, dt, partialTick);
		} finally {
			graphics.m_280168_().m_85849_();
		}
	}

	/**
	 * Paints one frame in logical coordinates. Per-frame state and the layout come first because
	 * hit(), buttons() and the hold check all read them.
	 */
	private void draw(GuiGraphics graphics, int mx, int my, long t, float dt, float partialTick) {
		// Per-frame state: read once per frame, not per element.
		swallowChar = false;
		reduced = ChampionsClientUiApi.reducedMotion();
		lay = layout();
		p = new PauseMenuPaint(graphics, f_96541_);

		// A moved mouse leaves keyboard mode; otherwise the hover is only refreshed
		// while not in keyboard mode.
		if (mx != mouseX || my != mouseY) {
			mouseX = mx;
			mouseY = my;
			keyboard = false;
			hover = hit(mx, my);
		} else if (!keyboard) {
			hover = hit(mx, my);
		}

		// Runs before drawing in both modes, so a held delete fires or cancels from this frame's
		// hover.
		updateHold(t);

		// Launch mode skips the chrome and the panel here; drawEntrada() draws its own overlays.
		if (entrada != null) {
			drawEntrada(graphics, t, dt);
			return;
		}

		// Entrance progress over 420 ms from openedAt; reduced motion shows the end state at once.
		float enter = reduced ? 1F : cubicOut((t - openedAt) / 420F);

		chrome(t, enter);

		// The panel starts 80 ms later and fades in over 280 ms while sliding up from 6 px below.
		float fade = reduced ? 1F : cubicOut((t - openedAt - 80) / 280F);
		p.pushAlpha(fade);
		p.translate(0, Math.round(6 * (1 - fade)));
		try {
			panel(t, dt, partialTick);
		} finally {
			p.untranslate();
			p.popAlpha();
		}

		// Overlays ride a raised z so they draw above the cards.
		graphics.m_280168_().m_85836_();
		graphics.m_280168_().m_252880_(0F, 0F, 400F);
		try {
			if (renameText != null) {
				renameModal(t, dt);
			}
			// Toasts last 2600 ms; toast(long) fades them in over the first 160 ms and out over
			// the last 400.
			if (toastText != null && t - toastAt < 2600) {
				toast(t);
			}
		} finally {
			graphics.m_280168_().m_85849_();
		}
	}

	// --- Chrome ------------------------------------------------------------------------------

	private void chrome(long t, float enter) {
		int w = f_96543_;
		int h = f_96544_;

		// The accent band and the dot grid scale with enter, so they fade in with the entrance.
		p.gradient(0, 0, w, h, 0xE30A111C, 0xF2070D16);
		p.gradient(0, 0, w, Math.min(Math.round(h / 2f), 180), PauseMenuPaint.alpha(ACENTO, 0.035F * enter), PauseMenuPaint.alpha(ACENTO, 0));

		// A faint dot grid behind the panel.
		for (int gx = 24; gx < w - 20; gx += 38) {
			for (int gy = lay.railY + 19; gy < h - 46; gy += 38) {
				p.fill(gx, gy, gx + 1, gy + 1, PauseMenuPaint.alpha(ACENTO, 0.055F * enter));
			}
		}

		// A light sweeping across the rail as the screen opens, fading out as it
		// reaches the end.
		int railY = lay.railY + 1;
		int inicio = 22;
		int fim = w - 22;
		// The head moves with enter from one end to the other; sin(enter * PI) is 0 at both ends
		// and 1 halfway, so the sweep fades in and out, and its 12 trailing segments dim along the
		// tail.
		int head = inicio + Math.round((fim - inicio) * enter);
		float sweep = (float) Math.sin(enter * Math.PI);

		for (int i = 0; i < 12; i++) {
			int x = head - i * 3;
			if (x >= inicio && x < fim) {
				p.fill(x, railY, x + 2, railY + 1, PauseMenuPaint.alpha(ACENTO, sweep * (1 - i / 12F) * 0.65F));
			}
		}

		int max = Math.max(70, w / 2 - 24);
		p.text(p.fit("DMZ CHAMPIONS", max), lay.margin, lay.labelY, 0xFF8C9DAC, false);
		p.text(p.fit(L("title"), max), lay.margin, lay.titleY, 0xFFE4EDF3, true);
		// The short accent bar grows to 76 px as the screen enters.
		p.fill(lay.margin, lay.railY, lay.margin + Math.round(76 * enter), lay.railY + 1, ACENTO);
		p.fill(lay.margin + 30, lay.railY, w - lay.margin, lay.railY + 1, 0x184A6879);
		p.fill(lay.margin, lay.lineY, w - lay.margin, lay.lineY + 1, 0x153D5263);

		for (int i = 0; i < 3; i++) {
			// Three bars of height 18, 15 and 12, stepping left 9 px each.
			int bh = 18 - i * 3;

			int x = w - 43 - i * 9;
			p.plate(x, 20 + i * 3, 6, bh, 2, PauseMenuPaint.alpha(ACENTO, (0.1F + i * 0.06F) * enter));
		}

		// Thin marks along both side edges.
		for (int side = 0; side < 2; side++) {
			int edge = side == 0 ? 10 : w - 11;

			p.fill(edge, lay.y0 + 6, edge + 1, Math.min(h - 48, lay.y0 + 36), PauseMenuPaint.alpha(ACENTO, 0.24F * enter));
			for (int i = 0; i < 4; i++) {
				p.fill(edge, lay.y0 + 43 + i * 5, edge + 1, lay.y0 + 45 + i * 5, PauseMenuPaint.alpha(ACENTO, 0.12F * enter));
			}
		}

		status(t);

		// The key hints: drawn while they fit on the line, the rest dropped.
		String[][] hints = {
			{"ESC", L("key_back")},
			{"←→", L("key_choose")},
			{"ENTER", L("key_play")},
			{"R", L("key_rename")},
			{"DEL", L("key_delete")}
		};
		int xx = lay.margin;

		for (String[] hint : hints) {
			int need = p.width(hint[0]) + 10 + p.width(hint[1]);
			// Hints are placed in order; the first that would cross the right margin ends the row,
			// so later hints are dropped even if they are shorter.
			if (xx + need > w - lay.margin) {
				break;
			}
			xx += p.keycap(hint[0], xx, lay.keysY - 2) + 4;
			p.text(hint[1], xx, lay.keysY, DIM, false);
			xx += p.width(hint[1]) + 12;
		}
	}

	private void status(long t) {
		// Nothing shows until the first roster has arrived.
		if (!CharacterClientState.received()) {
			return;
		}

		int yy = 22;
		// Right-aligned to a fixed point 72 px from the right edge.
		int rx = f_96543_ - 72;

		String count = L("chip_slots", roster.occupied(), roster.limit());
		rx -= p.width(count);
		p.text(count, rx, yy, 0xFF8C9DAC, false);

		long wait = roster.switchWaitLeft(Util.m_137550_());
		if (wait <= 0) {
			return;
		}

		String chip = L("chip_cooldown", duration(wait));
		int cw = p.width(chip) + 18;
		int cx = rx - 10 - cw;
		// The cooldown chip is left out when it would overlap the title on the left.
		if (cx < lay.margin + p.width(L("title")) + 16) {
			return;
		}

		p.plate(cx, yy - 2, cw, 12, 2, PauseMenuPaint.alpha(0xFFEB9B7D, 0.16F));
		// Pulses between 0.05 and 0.45 opacity.
		float pulse = 0.25F + 0.2F * (float) Math.sin(t / 220D);
		p.fill(cx + 4, yy + 1, cx + 9, yy + 6, PauseMenuPaint.alpha(0xFFEB9B7D, pulse));
		p.fill(cx + 5, yy + 2, cx + 8, yy + 5, 0xFFEB9B7D);
		p.text(chip, cx + 13, yy, 0xFFEB9B7D, false);
	}

	// --- Panel ---------------------------------------------------------------------------------

	private void panel(long t, float dt, float partialTick) {
		Rect pn = lay.panel;

		p.panel(pn.x(), pn.y(), pn.w(), pn.h(), ACENTO, 1F);

		boolean recebido = CharacterClientState.received();
		// Until the roster arrives the subtitle reads loading; after that it shows the disabled
		// reason or the normal subtitle.
		String sub = !recebido ? L("loading")
			: !roster.enabled() ? disabledText()
			: L("subtitle");
		String counter = recebido ? L("counter", roster.occupied(), roster.limit()) : "";

		p.fill(pn.x() + 7, pn.y() + 8, pn.x() + 9, pn.y() + 18, recebido && !roster.enabled() ? 0xFFEB9B7D : 0xFFEBC568);
		// The subtitle is cut to leave room for the counter on the right.
		p.text(p.fit(sub, pn.w() - 40 - p.width(counter)), pn.x() + 13, pn.y() + 9, recebido && !roster.enabled() ? 0xFFEB9B7D : 0xFF8C9DAC, false);
		if (!counter.isEmpty()) {
			p.textRight(counter, pn.right() - 9, pn.y() + 9, 0xFFEBC568);
		}

		p.fill(pn.x() + 8, pn.y() + 21, pn.right() - 8, pn.y() + 22, 0x184A6879);

		// Before the first roster only the loading dots show; the cards and the bar need slot
		// data.
		if (!recebido) {
			loading(t);
			return;
		}

		cards(t, dt, partialTick);
		bar(t, dt);
	}

	private void loading(long t) {
		Rect a = lay.area;

		int cx = a.x() + a.w() / 2;
		int cy = a.y() + a.h() / 2;

		p.textCentered(L("loading"), cx, cy - 12, 0xFF8C9DAC);

		for (int i = 0; i < 3; i++) {
			// Each dot is shifted by 0.7 rad, giving a travelling wave; the negative half of the
			// sine is clamped, so each dot rests at 0.35 opacity.
			float q = reduced ? 1F : 0.35F + 0.65F * (float) Math.max(0, Math.sin(t / 240D - i * 0.7));
			p.plate(cx - 13 + i * 10, cy + 2, 6, 6, 2, PauseMenuPaint.alpha(0xFFEBC568, q));
		}
	}

	// --- Cards ---------------------------------------------------------------------------------

	private void cards(long t, float dt, float partialTick) {
		Rect a = lay.area;
		// How far the strip can scroll; 0 when every card fits.
		int max = Math.max(0, lay.contentW - a.w());

		scrollTarget = Math.max(0, Math.min(scrollTarget, max));
		// The eased scroll shares the anims map under its own key.
		scroll = anim("rolagem", scrollTarget, dt, 16F);

		List<CharacterRosterView.Slot> slots = roster.slots();

		// Scissors the strip, with a 3 px margin, in window coordinates so cards scrolled past its
		// edges are clipped.
		p.g.m_280588_(sx(a.x() - 3), sy(a.y() - 3), sx(a.right() + 3), sy(a.bottom() + 3));
		try {
			for (int i = 0; i < slots.size(); i++) {
				Rect r = cardRect(i);
				// Cards lying wholly outside the strip are skipped, along with their preview
				// renders.
				if (r.right() < a.x() - 4 || r.x() > a.right() + 4) {
					continue;
				}

				// Cards enter staggered by 40 ms each, after a 120 ms delay.
				float q = reduced ? 1F : cubicOut((t - openedAt - 120 - i * 40) / 260F);
				p.pushAlpha(q);
				p.translate(0, Math.round((1 - q) * 6));
				try {
					card(slots.get(i), r, t, dt, partialTick);
				} finally {
					p.untranslate();
					p.popAlpha();
				}
			}
		} finally {
			p.g.m_280618_();
		}

		if (max > 0) {
			// Thumb width is the visible share of the content, at least 16 px, and its position
			// follows scroll / max. Example: 560 of 630 gives a 498 px thumb that travels 62 px.
			float k = a.w() / (float) lay.contentW;
			int tw = Math.max(16, Math.round(a.w() * k));
			int tx = a.x() + Math.round((a.w() - tw) * (scroll / max));

			p.fill(a.x(), a.bottom() + 4, a.right(), a.bottom() + 5, 0x184A6879);
			p.fill(tx, a.bottom() + 4, tx + tw, a.bottom() + 5, ACENTO);

			// Each chevron shows only while more than 1 px is left to scroll that way.
			if (scroll > 1) {
				chevron(a.x() - 6, a.y() + a.h() / 2, true);
			}
			if (scroll < max - 1) {
				chevron(a.right() + 2, a.y() + a.h() / 2, false);
			}
		}
	}

	private void chevron(int x, int y, boolean left) {
		for (int i = 0; i < 4; i++) {
			int dx = left ? 3 - i : i;
			p.fill(x + dx, y - 3 + i, x + dx + 1, y - 2 + i, PauseMenuPaint.alpha(0xFFEBC568, 0.8F));
			p.fill(x + dx, y + 3 - i, x + dx + 1, y + 4 - i, PauseMenuPaint.alpha(0xFFEBC568, 0.8F));
		}
	}

	private void card(CharacterRosterView.Slot s, Rect r, long t, float dt, float partialTick) {
		int x = r.x();
		int y = r.y();
		int w = r.w();
		int h = r.h();

		// Card ids use the slot index, so hover animation values stay with a slot when the strip
		// scrolls.
		String id = "c:" + s.index();
		boolean sel = s.index() == selected;
		float hv = anim(id, hot(id) ? 1F : 0F, dt);
		// A locked slot still counts as usable when it is the active one.
		boolean usable = !s.locked() || s.active();

		p.button(x, y, w, h, hv, sel, usable, sel ? 0xFFEBC568 : s.locked() ? 0xFFEB9B7D : ACENTO);

		if (s.active()) {
			// The active slot's edge: a light stroke along its left rail.
			p.fill(x + 2, y + 4, x + 3, y + h - 4, PauseMenuPaint.alpha(0xFFEBC568, 0.9F));
			p.gradient(x + 4, y + 1, x + 4 + Math.round(w * 0.55F - 4), y + 2, PauseMenuPaint.alpha(0xFFEBC568, 0.35F), PauseMenuPaint.alpha(0xFFEBC568, 0));
		}

		p.text(L("slot_label", s.index() + 1), x + 7, y + 6, sel ? 0xFFE4EDF3 : 0xFF8C9DAC, false);

		if (s.active()) {
			String chip = L("chip_active");
			int cw = p.width(chip) + 8;
			int cx = x + w - cw - 5;
			float pulse = 0.85F + 0.15F * (float) Math.sin(t / 380D);
			p.plate(cx, y + 4, cw, 11, 2, PauseMenuPaint.alpha(0xFFEBC568, pulse));
			p.text(chip, cx + 4, y + 6, 0xFF0B1218, false);
		} else if (s.locked()) {
			p.glyph("cadeado", x + w - 20, y + 1, PauseMenuPaint.alpha(0xFFEB9B7D, 0.85F), 1);
		}

		// The stage takes the card's height minus the text block, within 40..150.
		int ph = Math.max(40, Math.min(150, h - 20 - 70));
		// Example: a 201 px card gives a 111 px stage starting 18 px below the card's top.
		Rect pv = new Rect(x + 5, y + 18, w - 10, ph);
		stage(pv, sel, t);

		if (s.empty()) {
			emptyArt(s, pv, sel, hv, t, partialTick);
		} else {
			preview(s, pv, sel, t, partialTick);
		}

		// A locked slot keeps its figure under a dimming veil and a padlock.
		if (s.locked() && !s.empty()) {
			// The raised z keeps the veil above the 3D figure drawn in the stage.
			p.g.m_280168_().m_85836_();
			p.g.m_280168_().m_252880_(0F, 0F, 300F);
			try {
				p.fill(pv.x(), pv.y(), pv.right(), pv.bottom(), 0x99060A10);
				p.glyph("cadeado", pv.x() + pv.w() / 2 - 16, pv.y() + pv.h() / 2 - 16, PauseMenuPaint.alpha(0xFFEB9B7D, 0.85F), 2);
			} finally {
				p.g.m_280168_().m_85849_();
			}
		}

		int tx = x + 7;
		int ty = pv.bottom() + 5;
		int tw = w - 14;

		if (s.empty()) {
			if (s.locked()) {
				p.text(p.fit(L("locked_title"), tw), tx, ty, 0xFFEB9B7D, true);

				String rank = rank(s.hint());
				List<String> lines = p.wrap(rank.isEmpty() ? L("locked_none") : L("locked_rank", rank), tw, 3);
				for (int i = 0; i < lines.size(); i++) {
					p.text(lines.get(i), tx, ty + 12 + i * 10, i == 0 && !rank.isEmpty() ? 0xFFEBC568 : 0xFF8C9DAC, false);
				}
			} else {
				p.text(p.fit(L("empty_title"), tw), tx, ty, sel ? 0xFFE4EDF3 : 0xFFC3CDD6, true);

				List<String> lines = p.wrap(L("empty_desc"), tw, 4);
				for (int i = 0; i < lines.size(); i++) {
					p.text(lines.get(i), tx, ty + 12 + i * 10, 0xFF8C9DAC, false);
				}
			}
		} else {
			CharacterSummary c = s.summary();

			// A blank name falls back to a numbered default, using the slot index + 1.
			String name = c.name().isBlank() ? L("default_name", s.index() + 1) : c.name();
			p.text(p.fit(name, tw), tx, ty, s.locked() ? 0xFF8C9DAC : 0xFFE4EDF3, !s.locked());

			// The race uses its label when present, else its key, each translated when the
			// language knows it; the line joins race and class, or shows whichever one exists.
			String race = label(c.raceLabel().isBlank() ? c.raceKey() : c.raceLabel());
			String kind = label(c.classLabel());
			String line = race.isEmpty() ? kind : kind.isEmpty() ? race : race + " · " + kind;

			p.text(p.fit(line.isEmpty() ? L("unknown") : line, tw), tx, ty + 11, 0xFF8C9DAC, false);

			// Power shows the server's label, else a positive power level, else nothing; the level
			// is right-aligned and the power text is cut to leave room for it.
			String bp = !c.powerLabel().isBlank() ? c.powerLabel() : c.powerLevel() > 0 ? Long.toString(c.powerLevel()) : "";
			String level = c.level() > 0 ? L("level_short", c.level()) : "";

			int lw = p.width(level);
			if (!bp.isEmpty()) {
				p.text(p.fit(L("bp_short", bp), tw - lw - 4), tx, ty + 22, s.locked() ? 0xFF8C9DAC : ACENTO, false);
			}
			if (!level.isEmpty()) {
				p.textRight(level, x + w - 7, ty + 22, 0xFF8C9DAC);
			}

			stars(tx, ty + 34, c.prestige());

			String saga = label(c.sagaLabel());
			if (!saga.isEmpty()) {
				p.text(p.fit(saga, tw), tx, ty + 44, 0xFF8C9DAC, false);
			}

			// Checked in order: active, then locked, then a last-played time measured on the
			// server clock; otherwise blank. A locked slot with no rank shows "VIP" as its tier.
			String last = s.active() ? L("playing_now")
				: s.locked() ? L("stored", rank(s.hint()).isEmpty() ? "VIP" : rank(s.hint()))
				: c.lastPlayedAt() > 0 ? L("last_played", ago(roster.serverTime(Util.m_137550_()) - c.lastPlayedAt()))
				: "";
			p.text(p.fit(last, tw), tx, ty + 55, s.active() ? 0xFFEBC568 : s.locked() ? PauseMenuPaint.alpha(0xFFEB9B7D, 0.9F) : DIM, false);
		}

		// The ring follows the selected card only in keyboard mode, and only while focus is on the
		// strip or unset.
		if (keyboard && sel && (focus == null || focus.equals("card"))) {
			p.focusRing(x - 2, y - 2, w + 4, h + 4, 5, 0xFFE4EDF3);
		}
	}

	/** The backdrop behind a card's figure: plate, tint, floor lines and, when selected, rising motes. */
	private void stage(Rect pv, boolean sel, long t) {
		int tint = sel ? 0xFFEBC568 : ACENTO;

		p.plate(pv.x(), pv.y(), pv.w(), pv.h(), 3, 0xC00A1119);
		p.gradient(pv.x() + 2, pv.y() + 2, pv.right() - 2, pv.bottom() - 2, PauseMenuPaint.alpha(tint, 0.07F), PauseMenuPaint.alpha(tint, 0));

		// Floor lines, spreading apart away from the feet.
		int floor = pv.bottom() - 7;
		int mid = pv.x() + pv.w() / 2;
		for (int i = 1; i < 4; i++) {
			// Rows sit 2, 8 and 18 px above the floor; a row that would reach the top 6 px of the
			// stage is skipped.
			int row = floor - i * i * 2;
			if (row <= pv.y() + 6) {
				continue;
			}
			p.fill(pv.x() + 6, row, pv.right() - 6, row + 1, PauseMenuPaint.alpha(ACENTO, 0.03F + i * 0.01F));
		}
		p.fill(mid - pv.w() / 3, floor, mid + pv.w() / 3, floor + 1, PauseMenuPaint.alpha(tint, sel ? 0.45F : 0.25F));

		// Rising motes, only for the selected card.
		if (sel && !reduced) {
			double seconds = t / 1000D;
			for (int i = 0; i < 5; i++) {
				// Each mote cycles q through 0..1 about every 11 s, offset by 0.2 per mote; height
				// follows q and opacity follows sin(q * PI), so it fades at both ends.
				double q = (seconds * 0.09 + i * 0.2) % 1D;
				// Each mote's horizontal place comes from a fixed fraction of its index, so it
				// stays put between frames.
				int px = pv.x() + 8 + (int) Math.floor((pv.w() - 16) * (i * 0.381966 % 1D));
				int py = floor - 3 - (int) Math.floor(q * Math.max(1, pv.h() - 20));
				p.fill(px, py, px + 1, py + 2, PauseMenuPaint.alpha(0xFFEBC568, (float) (Math.sin(q * Math.PI) * 0.35)));
			}
		}
	}

	/**
	 * The empty seat's art: a column of light, a masked silhouette drawn with the
	 * preview renderer when available, rising motes and the plus emblem. A locked
	 * empty seat only shows a padlock.
	 */
	private void emptyArt(CharacterRosterView.Slot s, Rect pv, boolean sel, float hv, long t, float partialTick) {
		int cx = pv.x() + pv.w() / 2;
		int cy = pv.y() + pv.h() / 2;
		int feet = pv.bottom() - 7;

		// A locked empty seat returns here, skipping the column, silhouette, motes and emblem.
		if (s.locked()) {
			p.glyph("cadeado", cx - 16, cy - 16, PauseMenuPaint.alpha(0xFFEB9B7D, 0.7F), 2);
			return;
		}

		float glow = reduced ? 0.85F : 0.82F + 0.18F * (float) Math.sin(t / 560D);
		// lit is 1 when selected, otherwise the hover animation value.
		float lit = Math.max(sel ? 1F : 0F, hv);
		int tint = sel ? 0xFFEBC568 : ACENTO;

		// A column of light rising from the feet.
		int colW = Math.max(10, pv.w() / 3);
		p.gradient(
			cx - colW / 2,
			pv.y() + 4,
			cx + colW / 2,
			feet,
			PauseMenuPaint.alpha(tint, 0F),
			PauseMenuPaint.alpha(tint, (sel ? 0.17F : 0.09F + 0.04F * hv) * glow)
		);
		for (int i = 0; i < 3; i++) {
			int hw = Math.round(pv.w() * (0.20F + i * 0.07F));
			p.fill(cx - hw, feet - 1 + i, cx + hw, feet + i, PauseMenuPaint.alpha(tint, (0.24F - i * 0.07F) * glow * (sel ? 1.15F : 0.8F)));
		}

		Rect sil = new Rect(pv.x(), pv.y(), pv.w(), pv.h());
		CharacterPreviewRenderer renderer = ChampionsCharacterClientApi.preview();
		// Empty seats use negative keys so they never collide with filled slots.
		int chave = -1 - s.index();
		float fade = p.alpha();

		// Skipped once the silhouette has failed for this seat, and while the card is almost fully
		// faded.
		if (renderer != null && !brokenPreviews.contains(chave) && fade > 0.02F) {
			// Smaller than a filled preview, dividing by 2.45 rather than 2.05, and at least 10.
			int size = Math.max(10, Math.round((pv.h() - 14) / 2.45F));
			float yaw = sel && !reduced ? 22F + 16F * (float) Math.sin(t / 1700D) : 22F;
			// Passed where a filled slot passes its appearance tag.
			CompoundTag nobody = new CompoundTag();

			// Scissor in screen pixels so the external render stays inside the stage.
			p.g.m_280588_(sx(pv.x()), sy(pv.y()), sx(pv.right()), sy(pv.bottom()));
			try {
				float rim = (0.78F + 0.22F * lit) * glow;
				float halo = (0.55F + 0.45F * lit) * glow;
				// A scan line travelling down the figure; none under reduced motion.
				float scan = reduced ? Float.NaN : pv.y() + (float) ((t / 3200D) % 1D) * pv.h();

				// The mask runs the figure draw inside the portrait context; each opacity passed
				// after the draw callback is multiplied by the card's fade.
				SilhouetteMask.draw(p.g, sil.x(), sil.y(), sil.right(), sil.bottom(),
						() -> portrait(() -> renderer.render(p.g, cx, feet, size, yaw, nobody, partialTick)),
						PauseMenuPaint.mix(ACENTO, 0xFFB8ECFF, lit), rim * fade,
						ACENTO, halo * fade,
						0xFF18263A, 0xFF0A121B, fade,
						ACENTO, (0.035F + 0.02F * lit) * fade,
						scan, (0.10F + 0.08F * lit) * fade);
			} catch (RuntimeException | LinkageError erro) {
				// Render errors and linkage errors alike mark the seat as broken, so later frames
				// show only the emblem and the warning is logged once.
				brokenPreviews.add(chave);
				LOGGER.warn("The empty-slot silhouette failed for slot {}; showing the emblem only", s.index(), erro);
			} finally {
				// The scissor is removed whether or not the draw failed.
				p.g.m_280618_();
			}
		}

		// Motes rising from the floor around the column.
		if (!reduced) {
			double seconds = t / 1000D;
			for (int i = 0; i < 7; i++) {
				double q = (seconds * (0.11 + i * 0.013) + i * 0.143) % 1D;
				// Seven motes with slightly different speeds, spread over the column plus 6 px on
				// each side.
				int px = cx - colW / 2 - 6 + (int) Math.floor((colW + 12) * (i * 0.618034 % 1D));
				int py = feet - 2 - (int) Math.floor(q * Math.max(1, pv.h() - 18));
				p.fill(px, py, px + 1, py + 2, PauseMenuPaint.alpha(i % 2 == 0 ? ACENTO : 0xFFBFEFFF, (float) (Math.sin(q * Math.PI) * (sel ? 0.55 : 0.3))));
			}
		}

		// The emblem sits slightly below centre, by 4% of the stage height.
		emblem(cx, cy + Math.round(pv.h() * 0.04F), lit, t);
	}

	/** The empty seat's invite: a square plate with a plus sign, brighter when selected or hovered. */
	private void emblem(int cx, int cy, float lit, long t) {
		float pulse = reduced ? 1F : 0.78F + 0.22F * (float) Math.sin(t / 420D);
		// The plate's half-size grows from 10 to 12 px as lit reaches 1; the plus arms are 4 px
		// shorter.
		int r = 10 + Math.round(2F * lit);
		int arm = r - 4;

		p.g.m_280168_().m_85836_();
		try {
			// z 400 puts the emblem above the silhouette.
			p.g.m_280168_().m_252880_(0F, 0F, 400F);

			if (lit > 0.01F) {
				p.plate(cx - r - 3, cy - r - 3, (r + 3) * 2, (r + 3) * 2, 4, PauseMenuPaint.alpha(0xFFEBC568, 0.20F * pulse * lit));
			}
			p.plate(cx - r, cy - r, r * 2, r * 2, 3, PauseMenuPaint.mix(0xD80A1119, PauseMenuPaint.alpha(0xFFEBC568, 0.95F), lit));

			int c = PauseMenuPaint.mix(PauseMenuPaint.alpha(ACENTO, 0.9F * pulse), 0xFF0B1218, lit);
			p.fill(cx - arm, cy - 1, cx + arm, cy + 1, c);
			p.fill(cx - 1, cy - arm, cx + 1, cy + arm, c);
		} finally {
			p.g.m_280168_().m_85849_();
		}
	}

	/**
	 * Runs the draw inside DragonMineZ's portrait render context when it is
	 * reachable, otherwise directly.
	 */
	static void portrait(Runnable run) {
		// Falls back to a direct call when the context class or its method was not found.
		Method method = portraitRun();

		if (method == null) {
			run.run();
			return;
		}

		try {
			// A static method, so the receiver is null.
			method.invoke(null, run);
		} catch (InvocationTargetException thrown) {
			// A failure inside the draw itself is propagated; the caller's own catch
			// handles it as any other failure.
			Throwable cause = thrown.getCause();

			// Unchecked throwables are rethrown unchanged and a checked cause is wrapped, so
			// callers that catch RuntimeException still see it.
			if (cause instanceof RuntimeException runtime) {
				throw runtime;
			}
			if (cause instanceof Error error) {
				throw error;
			}
			throw new IllegalStateException(cause);
		} catch (IllegalAccessException | IllegalArgumentException reflectionError) {
			// Clears the method while portraitSearched stays true, so later calls skip the context
			// and draw directly.
			portraitRun = null;
			run.run();
		}
	}

	/** Looks up DragonMineZ's portrait context once; null when it is absent. */
	@Nullable
	private static Method portraitRun() {
		if (!portraitSearched) {
			portraitSearched = true;

			try {
				// The class is loaded without being initialised; any failure, including a missing
				// class, leaves the field null.
				portraitRun = Class.forName(PORTRAIT_CONTEXT, false,
						CharacterSelectScreen.class.getClassLoader())
					.getMethod("run", Runnable.class);
			} catch (ReflectiveOperationException | LinkageError absent) {
				portraitRun = null;
			}
		}
		return portraitRun;
	}

	private void preview(CharacterRosterView.Slot s, Rect pv, boolean sel, long t, float partialTick) {
		int cx = pv.x() + pv.w() / 2;
		int feet = pv.bottom() - 7;
		// Example: a 111 px stage gives size round(99 / 2.05) = 48.
		int size = Math.max(10, Math.round((pv.h() - 12) / 2.05F));

		// Bounds carry the canvas scale and the painter offsets so the helper can place its render
		// in window pixels.
		GuiPreview.draw(p.g, GuiPreview.Bounds.scaled(pv.x(), pv.y(), pv.w(), pv.h(), canvas, p.offX, p.offY), g -> {
			LocalPlayer dono = f_96541_ == null ? null : f_96541_.f_91074_;
			// The active slot shows the live local player through the inventory-style entity
			// render, with its head turned toward the mouse.
			if (s.active() && dono != null) {
				// Below 35% opacity the entrance fade is still early, and the 3D figure is not
				// drawn.
				if (p.alpha() < 0.35F) {
					return;
				}

				// The eye height is about 1.62 times size above the feet; the look offsets compare
				// it and the centre with the mouse.
				int eyes = feet - Math.round(size * 1.62F);
				float lookX = cx + p.offX - mouseX;
				float lookY = eyes + p.offY - mouseY;

				GuiPreview.withPlayer(dono, () -> portrait(
					() -> InventoryScreen.m_274545_(g, cx, feet, size, lookX, lookY, dono)));
				return;
			}

			CharacterPreviewRenderer renderer = ChampionsCharacterClientApi.preview();
			// Without a renderer, or after it failed for this slot, the card shows a flat glyph.
			if (renderer == null || brokenPreviews.contains(s.index())) {
				p.glyph("personagens", cx - 16, pv.y() + pv.h() / 2 - 16, PauseMenuPaint.alpha(sel ? 0xFFEBC568 : ACENTO, sel ? 0.6F : 0.4F), 2);
				return;
			}

			if (p.alpha() < 0.35F) {
				return;
			}

			float yaw = sel && !reduced ? 22F + 28F * (float) Math.sin(t / 1400D) : 22F;

			g.m_280168_().m_85836_();
			try {
				// The pose pushed above is popped on both the normal and the failing path, so a
				// throwing renderer leaves the stack balanced.
				renderer.render(g, cx, feet, size, yaw, s.summary().appearance(), partialTick);
			} catch (RuntimeException | LinkageError erro) {
				brokenPreviews.add(s.index());
				LOGGER.warn("The character preview renderer failed for slot {}; showing the silhouette", s.index(), erro);
				g.m_280168_().m_85849_();
				p.glyph("personagens", cx - 16, pv.y() + pv.h() / 2 - 16, PauseMenuPaint.alpha(sel ? 0xFFEBC568 : ACENTO, sel ? 0.6F : 0.4F), 2);
				return;
			}
			g.m_280168_().m_85849_();
		});
	}

	private void stars(int x, int y, int count) {
		// Zero or less shows a text; 1..5 draws that many stars 9 px apart; more than 5 draws one
		// star and a count, e.g. "×7".
		if (count <= 0) {
			p.text(L("no_prestige"), x, y - 1, DIM, false);
			return;
		}

		if (count <= 5) {
			for (int i = 0; i < count; i++) {
				star(x + i * 9, y, 0xFFEBC568);
			}
			return;
		}

		star(x, y, 0xFFEBC568);
		p.text("×" + count, x + 10, y - 1, 0xFFEBC568, false);
	}

	/**
	 * A 7x7 star built from eight filled runs.
	 */
	private void star(int x, int y, int c) {
		p.fill(x + 3, y, x + 4, y + 2, c);
		p.fill(x, y + 2, x + 7, y + 3, c);
		p.fill(x + 1, y + 3, x + 6, y + 4, c);
		p.fill(x + 2, y + 4, x + 5, y + 5, c);
		p.fill(x + 1, y + 5, x + 3, y + 6, c);
		p.fill(x + 4, y + 5, x + 6, y + 6, c);
		p.fill(x + 1, y + 6, x + 2, y + 7, c);
		p.fill(x + 5, y + 6, x + 6, y + 7, c);
	}

	// --- Action bar -------------------------------------------------------------------------------

	private List<Button> buttons() {
		// Builds the bar for the selected slot: play whenever a slot is selected, rename for a
		// usable filled slot, delete when allowed. The play label takes the first matching case:
		// roster disabled, another action pending (a pending delete does not block it), active,
		// locked, empty, then filled.
		List<Button> out = new ArrayList<>(3);

		CharacterRosterView.Slot s = selectedSlot();
		if (s == null || lay == null) {
			return out;
		}

		long now = Util.m_137550_();
		long wait = roster.switchWaitLeft(now);
		// Example: a switch wait of 5 s and a create wait of 30 s give 30 s for an empty seat.
		long createWait = Math.max(wait, roster.createWaitLeft(now));
		String glyph = s.empty() ? "personagens" : "continuar";
		int tint = 0xFFEBC568;
		String label;
		boolean enabled;

		if (!roster.enabled()) {
			label = L("action_unavailable");
			enabled = false;
		} else if (pending != null && !"delete".equals(pending)) {
			label = L("action_wait");
			enabled = false;
		} else if (s.active()) {
			label = L("action_active");
			enabled = false;
		} else if (s.locked()) {
			label = L("action_locked");
			enabled = false;
			tint = 0xFFEB9B7D;
			glyph = "cadeado";
		} else if (s.empty()) {
			// An empty seat waits for both the switch and the creation cooldown.
			enabled = createWait <= 0;
			label = enabled ? L("action_create") : L("action_cooldown", duration(createWait));
		} else {
			enabled = wait <= 0;
			label = enabled ? L("action_play") : L("action_cooldown", duration(wait));
		}

		out.add(new Button("b:play", lay.play, label, glyph, enabled, tint));

		if (!s.empty() && (!s.locked() || s.active())) {
			out.add(new Button("b:rename", lay.rename, L("action_rename"), "", pending == null, ACENTO));
		}

		// Empty, active and locked slots get no delete button; while an action is pending it is
		// disabled, not hidden.
		if (roster.allowDelete() && !s.empty() && !s.active() && !s.locked()) {
			out.add(new Button("b:delete", lay.delete, holdStart >= 0 ? L("action_deleting") : L("action_delete"), "lixeira", pending == null, 0xFFEB9B7D));
		}
		return out;
	}

	@Nullable
	private Button button(String id) {
		// Rebuilds the bar to find the id, so the answer matches what is drawn; null when that
		// button is not offered for the selection.
		for (Button b : buttons()) {
			if (b.id().equals(id)) {
				return b;
			}
		}
		return null;
	}

	private void bar(long t, float dt) {
		for (Button b : buttons()) {
			Rect r = b.rect();
			boolean primary = b.id().equals("b:play");

			// Disabled buttons never animate toward the hovered look.
			float hv = anim(b.id(), b.enabled() && hot(b.id()) ? 1F : 0F, dt);
			p.button(r.x(), r.y(), r.w(), r.h(), hv, primary && b.enabled(), b.enabled(), b.tint());

			if (primary && b.enabled() && hv > 0.01F) {
				p.plate(r.x(), r.y(), r.w(), r.h(), Math.min(4, r.h() / 3), PauseMenuPaint.alpha(0xFFEBC568, 0.06F * hv));
			}

			// Hold-to-delete progress.
			if (b.id().equals("b:delete") && holdStart >= 0) {
				// The fill grows from the left with the hold; halfway through the confirm time it
				// covers half the button.
				int fillW = Math.round(r.w() * holdProgress(t));

				if (fillW > 0) {
					p.plate(r.x(), r.y(), fillW, r.h(), Math.min(4, r.h() / 3), PauseMenuPaint.alpha(0xFFEB9B7D, 0.38F));
				}
			}

			int textColor = b.enabled() ? 0xFFE4EDF3 : 0xFF8C9DAC;
			// Enabled secondary glyphs blend toward their tint by hover, never below 40%.
			int glyphColor = !b.enabled() ? DIM : primary ? 0xFFEBC568 : PauseMenuPaint.mix(0xFF8C9DAC, b.tint(), Math.max(hv, 0.4F));
			int left = r.x() + 8;

			if (!b.glyph().isEmpty()) {
				p.glyph(b.glyph(), r.x() + 4, r.y() + Math.round((r.h() - 16) / 2F), glyphColor, 1);
				left = r.x() + 22;
			}

			p.text(p.fit(b.label(), r.right() - 6 - left), left, r.y() + Math.round((r.h() - 8) / 2F), textColor, primary && b.enabled());

			if (keyboard && b.id().equals(focus)) {
				p.focusRing(r.x() - 1, r.y() - 1, r.w() + 2, r.h() + 2, 4, 0xFFE4EDF3);
			}
		}

		Info info = info(t);
		// Info is skipped when the remaining bar space is 30 px or less; otherwise it wraps to at
		// most 2 lines, centred vertically.
		if (info != null && lay.info.w() > 30) {
			List<String> lines = p.wrap(info.text(), lay.info.w(), 2);
			int top = lay.info.y() + (lay.info.h() - lines.size() * 10) / 2 + 1;

			for (int i = 0; i < lines.size(); i++) {
				p.text(lines.get(i), lay.info.x(), top + i * 10, info.color(), false);
			}
		}
	}

	@Nullable
	private Info info(long t) {
		// Returns the first matching state: hold countdown, pending, disabled, locked, active,
		// empty with its create wait, then filled with its switch wait.
		CharacterRosterView.Slot s = selectedSlot();
		if (s == null) {
			return null;
		}

		long now = Util.m_137550_();
		if (holdStart >= 0) {
			// deleteConfirm is in seconds. Example: a confirm of 3 held for 1200 ms leaves 1800
			// ms, shown as "2 s".
			long left = Math.max(0, roster.deleteConfirm() * 1000L - (now - holdStart));
			return new Info(L("info_hold", duration(left)), 0xFFEB9B7D);
		}
		if (pending != null) {
			return new Info(L("info_pending"), 0xFF8C9DAC);
		}
		if (!roster.enabled()) {
			return new Info(disabledText(), 0xFFEB9B7D);
		}
		if (s.locked()) {
			String rank = rank(s.hint());
			return new Info(rank.isEmpty() ? L("info_locked_none") : L("info_locked", rank), 0xFFEBC568);
		}
		if (s.active()) {
			return new Info(L("info_active"), 0xFF8C9DAC);
		}
		if (s.empty()) {
			long wait = Math.max(roster.switchWaitLeft(now), roster.createWaitLeft(now));
			return wait > 0 ? new Info(L("info_create_wait", duration(wait)), 0xFFEB9B7D) : new Info(L("info_create"), 0xFF8C9DAC);
		}

		long wait = roster.switchWaitLeft(now);
		return wait > 0 ? new Info(L("info_switch_wait", duration(wait)), 0xFFEB9B7D) : new Info(L("info_switch"), 0xFF8C9DAC);
	}

	// --- Rename modal -----------------------------------------------------------------------------

	private void renameModal(long t, float dt) {
		// Fades in over 180 ms from renameAt.
		float q = reduced ? 1F : cubicOut((t - renameAt) / 180F);

		p.fill(0, 0, f_96543_, f_96544_, PauseMenuPaint.alpha(0x04070B, 0.55F * q));

		// At most 260 wide, keeping 20 px clear on each side of a narrow screen.
		int mw = Math.min(260, f_96543_ - 40);
		int mh = 100;
		int mx = Math.round((f_96543_ - mw) / 2F);
		int my = Math.round((f_96544_ - mh) / 2F + (1 - q) * 6);

		p.pushAlpha(q);
		try {
			p.panel(mx, my, mw, mh, 0xFFEBC568, 1F);
			p.fill(mx + 10, my + 10, mx + 12, my + 20, 0xFFEBC568);
			p.text(p.fit(L("rename_title", renameSlot + 1), mw - 30), mx + 16, my + 11, 0xFFE4EDF3, true);

			String text = renameText.toString();
			// While normalize() rejects the text, the underline takes the alert tone and Save is
			// disabled.
			boolean valid = CharacterNames.normalize(text) != null;

			int fx = mx + 12;
			int fy = my + 30;
			int fw = mw - 24;
			int fh = 18;

			p.plate(fx, fy, fw, fh, 3, 0xE0070D16);
			p.fill(fx + 2, fy + fh - 2, fx + fw - 3, fy + fh - 1, PauseMenuPaint.alpha(valid ? 0xFFEBC568 : 0xFFEB9B7D, 0.75F));

			// Show the tail of the name when it is wider than the field.
			String shown = text;
			// Whole code points are dropped from the front until the text fits 14 px inside the
			// field, so a surrogate pair is never split.
			while (!shown.isEmpty() && p.width(shown) > fw - 14) {
				shown = shown.substring(shown.offsetByCodePoints(0, 1));
			}

			if (text.isEmpty()) {
				p.text(p.fit(L("rename_placeholder", renameSlot + 1), fw - 14), fx + 6, fy + 5, DIM, false);
			} else {
				p.text(shown, fx + 6, fy + 5, 0xFFE4EDF3, false);
			}

			// The caret: solid under reduced motion, blinking otherwise.
			if (reduced || (t / 500L) % 2 == 0) {
				// The caret sits after the shown tail, or at the start when the field is empty.
				int caret = fx + 6 + (text.isEmpty() ? 0 : p.width(shown)) + 1;
				p.fill(caret, fy + 4, caret + 1, fy + 14, 0xFFE4EDF3);
			}

			// The same 20 as the code-point cap in type().
			String hint = valid ? L("rename_hint", 20) : L("rename_invalid", 20);
			List<String> lines = p.wrap(hint, fw, 2);
			for (int i = 0; i < lines.size(); i++) {
				p.text(lines.get(i), fx, fy + fh + 4 + i * 10, valid ? 0xFF8C9DAC : 0xFFEB9B7D, false);
			}

			int bw = (mw - 36) / 2;
			int by = my + mh - 21;

			// Rebuilt each frame from the current geometry and validity; hit() reads this list
			// while the modal is open.
			modalButtons = List.of(
				new Button("m:cancel", new Rect(mx + 12, by, bw, 15), L("cancel"), "", true, ACENTO),
				new Button("m:ok", new Rect(mx + 24 + bw, by, bw, 15), L("save"), "", valid, 0xFFEBC568)
			);

			for (Button b : modalButtons) {
				Rect r = b.rect();

				float hv = anim(b.id(), b.enabled() && hot(b.id()) ? 1F : 0F, dt);
				p.button(r.x(), r.y(), r.w(), r.h(), hv, b.id().equals("m:ok") && b.enabled(), b.enabled(), b.tint());
				p.textCentered(p.fit(b.label(), r.w() - 8), r.x() + r.w() / 2F, r.y() + 4, b.enabled() ? 0xFFE4EDF3 : 0xFF8C9DAC);

				if (keyboard && b.id().equals(focus)) {
					p.focusRing(r.x() - 1, r.y() - 1, r.w() + 2, r.h() + 2, 4, 0xFFE4EDF3);
				}
			}
		} finally {
			p.popAlpha();
		}
	}

	private void toast(long t) {
		// Example: 80 ms after toastAt the fade-in gives 0.5; at 2400 ms the fade-out is halfway,
		// also 0.5.
		float q = clamp01((t - toastAt) / 160F) * (1 - clamp01((t - toastAt - 2200) / 400F));

		// Width follows the text, capped to keep 20 px clear on each side; longer text is cut by
		// fit.
		int tw = Math.min(f_96543_ - 40, p.width(toastText) + 22);
		int tx = Math.round((f_96543_ - tw) / 2F);
		int ty = Math.round(lay.lineY - 20 - (1 - q) * 4);

		p.pushAlpha(q);
		try {
			p.panel(tx, ty, tw, 16, toastAlert ? 0xFFEB9B7D : 0xFFEBC568, 1F);
			p.text(p.fit(toastText, tw - 18), tx + 10, ty + 4, toastAlert ? 0xFFEB9B7D : 0xFFE4EDF3, false);
		} finally {
			p.popAlpha();
		}
	}

	/**
	 * Restarts the 2600 ms lifetime, so a new toast replaces any one still showing.
	 */
	private void toast(String text, boolean alert) {
		toastText = text;
		toastAlert = alert;
		toastAt = Util.m_137550_();
	}

	// --- Actions -----------------------------------------------------------------------------------

	private void send(CharacterActionC2S.Action action, int slot, String name) {
		// Any runtime failure while sending undoes the pending state the caller set and shows an
		// error, so the bar does not stay blocked until the timeout.
		try {
			CharacterNetwork.action(action, slot, name);
		} catch (RuntimeException unavailable) {
			// No connection: keep the menu usable and say why.
			pending = null;
			deleteSent = false;
			toast(L("result.error"), true);
		}
	}

	private void select(int index) {
		// Reselecting the same slot, or an index the roster lacks, is ignored without a sound.
		if (index == selected || roster.slot(index) == null) {
			return;
		}
		selected = index;
		// A change of selection cancels any hold in progress.
		holdStart = -1;
		holdKey = false;
		sound(SWITCH);
		ensureVisible(index);

		// In launch mode the presentation follows the selection of filled slots.
		CharacterRosterView.Slot focado = roster.slot(index);
		// Moving to an empty seat does not notify the presentation.
		if (entrada != null && focado != null && !focado.empty()) {
			entrada.focar(cartaoEntrada(focado));
		}
	}

	private void selectBy(int direction) {
		List<CharacterRosterView.Slot> slots = roster.slots();
		if (slots.isEmpty()) {
			return;
		}

		int position = roster.position(selected);
		// Clamped, not wrapped: right on the last card stays there. An unknown selection counts as
		// position 0, so right then moves to position 1.
		int next = Math.max(0, Math.min(slots.size() - 1, (position < 0 ? 0 : position) + direction));
		select(slots.get(next).index());
	}

	private void ensureVisible(int index) {
		if (lay == null) {
			return;
		}

		int position = roster.position(index);
		// Nothing to do when the slot is missing or every card fits.
		if (position < 0 || lay.contentW <= lay.area.w()) {
			return;
		}

		// Works in strip-relative pixels and moves scrollTarget just enough to bring the card
		// fully into view. Example: position 5, 100 px cards, gap 6, area 560: left 530, right
		// 630, so from 0 it scrolls to 70.
		int left = position * (lay.cardW + lay.gap);
		int right = left + lay.cardW;
		if (left - scrollTarget < 0) {
			scrollTarget = left;
		} else if (right - scrollTarget > lay.area.w()) {
			scrollTarget = right - lay.area.w();
		}
	}

	private void primary() {
		CharacterRosterView.Slot s = selectedSlot();
		Button b = button("b:play");
		if (s == null || b == null) {
			return;
		}

		// A refused press plays a pip and, except for the active slot, repeats the info text as an
		// alert toast.
		if (!b.enabled()) {
			sound(PIP);
			Info info = info(Util.m_137550_());
			if (info != null && !s.active()) {
				toast(info.text(), true);
			}
			return;
		}

		// pending is set before sending; send() clears it again if the send throws.
		pending = s.empty() ? "create" : "switch";
		pendingAt = Util.m_137550_();
		send(s.empty() ? CharacterActionC2S.Action.CREATE : CharacterActionC2S.Action.SWITCH, s.index(), "");
		sound(CONFIRM);
	}

	/** Only a filled, inactive, unlocked slot can be deleted, and only with no action pending. */
	private boolean canDelete(@Nullable CharacterRosterView.Slot s) {
		return s != null && roster.allowDelete() && !s.empty() && !s.active() && !s.locked() && pending == null;
	}

	private void startHold(boolean key) {
		CharacterRosterView.Slot s = selectedSlot();
		if (!canDelete(s)) {
			sound(PIP);
			return;
		}
		// While a hold is running or a delete has been sent, further presses do nothing.
		if (holdStart >= 0 || deleteSent) {
			return;
		}

		holdStart = Util.m_137550_();
		holdKey = key;
		// Tell the server the hold has started.
		send(CharacterActionC2S.Action.DELETE_ARM, s.index(), "");
		sound(PIP);
	}

	private void stopHold() {
		// Once the delete is sent, releasing leaves holdStart alone; updateHold() already reset it
		// when it sent.
		if (!deleteSent) {
			holdStart = -1;
		}
		holdKey = false;
	}

	/** Progress of the current hold to delete, 0..1. */
	private float holdProgress(long now) {
		// At least 1 ms, so a confirm time of zero does not divide by zero.
		long need = Math.max(1L, roster.deleteConfirm() * 1000L);
		return holdStart < 0 ? 0F : clamp01((float) (now - holdStart) / need);
	}

	/** Fires the delete once the hold has lasted the confirm time; drops it when released. */
	private void updateHold(long now) {
		if (holdStart < 0 || deleteSent) {
			return;
		}

		CharacterRosterView.Slot s = selectedSlot();
		// The hold survives only while deletion stays allowed and either the key is held or the
		// pointer is on the delete button; moving off the button cancels it.
		boolean aguentando = canDelete(s) && (holdKey || "b:delete".equals(hover));
		if (!aguentando) {
			holdStart = -1;
			holdKey = false;
			return;
		}

		// Example: confirm 3 s with the hold started at 10 000: the first frame at 13 000 or later
		// sends DELETE. A confirm of 0 fires on the first frame after the press.
		if (now - holdStart >= roster.deleteConfirm() * 1000L) {
			// Stays true until rosterChanged(), the pending timeout or a failed send clears it.
			deleteSent = true;
			holdStart = -1;
			holdKey = false;

			pending = "delete";
			pendingAt = now;
			send(CharacterActionC2S.Action.DELETE, s.index(), "");
			sound(CONFIRM);
		}
	}

	private void openRename() {
		CharacterRosterView.Slot s = selectedSlot();
		// && binds tighter than ||, so a locked slot is refused unless it is the active one.
		if (s == null || s.empty() || s.locked() && !s.active() || pending != null) {
			sound(PIP);
			return;
		}

		renameSlot = s.index();
		// Prefilled with the current name; focus starts on Save so Enter submits.
		renameText = new StringBuilder(s.summary().name());
		renameAt = Util.m_137550_();
		focus = "m:ok";
		// Opening the modal cancels any delete hold.
		holdStart = -1;
		sound(PIP);
	}

	private void submitRename() {
		if (renameText == null) {
			return;
		}

		// normalize() returns null for a name it rejects; the normalized form is what gets sent.
		String nickname = CharacterNames.normalize(renameText.toString());
		if (nickname == null) {
			// Keep the modal open on an invalid name.
			sound(PIP);
			return;
		}

		pending = "rename";
		pendingAt = Util.m_137550_();
		send(CharacterActionC2S.Action.RENAME, renameSlot, nickname);
		// The modal closes right after sending; the outcome arrives later as a toast from
		// rosterChanged().
		closeRename();
		sound(CONFIRM);
	}

	private void closeRename() {
		renameText = null;
		renameSlot = -1;
		modalButtons = List.of();
		// Focus on a modal button is dropped so it cannot point at buttons that are gone.
		if (focus != null && focus.startsWith("m:")) {
			focus = null;
		}
	}

	private void activate(String id) {
		// Delete has no case here: it acts only through the hold. Unknown ids do nothing.
		switch (id) {
			case "b:play" -> primary();
			case "b:rename" -> openRename();
			case "m:ok" -> submitRename();
			case "m:cancel" -> { closeRename(); sound(PIP); }
			default -> { }
		}
	}

	// --- Launch screen ------------------------------------------------------------------------------

	/**
	 * Launch mode: the presentation draws everything; this screen adds the rename
	 * modal and the toasts on top.
	 */
	private void drawEntrada(GuiGraphics g, long t, float dt) {
		// Cards and rectangles are rebuilt each frame and kept, so hit() and cliqueEntrada() index
		// the same lists that were drawn.
		entradaCartoes = cartoesEntrada();
		entradaR = entrada.layout(f_96543_, f_96544_, entradaCartoes, selected);

		CharacterRosterView.Slot s = selectedSlot();
		boolean pode = podeEntrar(s);

		// Info is only shown while holding, waiting, or when a filled slot cannot be entered.
		Info info = holdStart < 0 && pending == null && (s == null || s.empty() || pode)
			? null
			: info(t);

		// The presentation gets the hold progress, whether entering is possible now, and the info
		// text or null.
		entrada.desenhar(g, f_96543_, f_96544_, entradaR, entradaCartoes, selected, hover, holdProgress(t), pode, info == null ? null : info.text());

		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(0F, 0F, 400F);
		try {
			if (renameText != null) {
				renameModal(t, dt);
			}
			if (toastText != null && t - toastAt < 2600) {
				toast(t);
			}
		} finally {
			g.m_280168_().m_85849_();
		}
	}

	/** Up to five filled slots in roster order, then the first free slot if room remains. */
	private List<CartaoEntrada> cartoesEntrada() {
		// Example: slots filled, empty-locked, empty, filled give three cards, both filled ones in
		// order and then the unlocked empty one marked new. Six filled slots give five cards and
		// no new card.
		List<CartaoEntrada> out = new ArrayList<>();
		CharacterRosterView.Slot livre = null;

		for (CharacterRosterView.Slot s : roster.slots()) {
			if (s.empty()) {
				// Only the first unlocked empty slot is offered, as a "new" card.
				if (livre == null && !s.locked()) {
					livre = s;
				}
				continue;
			}
			if (out.size() < 5) {
				out.add(cartaoEntrada(s));
			}
		}
		if (livre != null && out.size() < 5) {
			// The new card carries only its slot index; every other field is blank or zero.
			out.add(new CartaoEntrada(livre.index(), true, false, false, "", "", "", 0, ""));
		}
		return out;
	}

	private CartaoEntrada cartaoEntrada(CharacterRosterView.Slot s) {
		CharacterSummary c = s.summary();
		String nome = c.name().isBlank() ? L("default_name", s.index() + 1) : c.name();
		String raca = label(c.raceLabel().isBlank() ? c.raceKey() : c.raceLabel());
		String quando = s.active() ? L("playing_now") : c.lastPlayedAt() > 0
			? ago(roster.serverTime(Util.m_137550_()) - c.lastPlayedAt()) : "";
		// The raw race key is passed alongside the translated race name.
		return new CartaoEntrada(s.index(), false, s.active(), s.locked(), nome, raca, c.raceKey(), c.level(), quando);
	}

	/** Whether the given filled slot can be entered now. */
	private boolean podeEntrar(@Nullable CharacterRosterView.Slot s) {
		// A pending action blocks entering; otherwise the active slot can always be entered, even
		// with the roster disabled or the slot locked.
		if (s == null || s.empty() || pending != null) {
			return false;
		}
		if (s.active()) {
			return true;
		}
		return roster.enabled() && !s.locked() && roster.switchWaitLeft(Util.m_137550_()) <= 0;
	}

	private void entrarEntrada() {
		CharacterRosterView.Slot s = selectedSlot();
		if (!podeEntrar(s)) {
			sound(PIP);
			return;
		}
		sound(CONFIRM);
		// Entering is handed to the presentation; this screen sends no request for it.
		entrada.entrar(cartaoEntrada(s));
	}

	private void cliqueEntrada(String id, boolean duplo) {
		if (id.equals("e:rapida")) {
			entrada.rapida();
			return;
		}
		if (id.equals("e:entrar")) {
			entrarEntrada();
			return;
		}

		// The number after "e:" is a card position in entradaCartoes, not a slot index.
		int i = parseIndex(id.substring(2));
		if (i < 0 || i >= entradaCartoes.size()) {
			return;
		}
		CartaoEntrada c = entradaCartoes.get(i);

		// The new card enters through the presentation at once, after the same checks as the
		// create button: roster enabled, no cooldown, nothing pending. The refusal toast names the
		// first failing check.
		if (c.novo()) {
			long now = Util.m_137550_();
			long wait = Math.max(roster.switchWaitLeft(now), roster.createWaitLeft(now));
			if (!roster.enabled() || wait > 0 || pending != null) {
				sound(PIP);
				toast(!roster.enabled() ? disabledText()
					: pending != null ? L("info_pending")
					: L("info_create_wait", duration(wait)), true);
				return;
			}
			sound(CONFIRM);
			entrada.entrar(c);
			return;
		}

		// A click on another card only selects it; a double click on the selected card enters.
		if (c.slot() != selected) {
			select(c.slot());
		} else if (duplo) {
			// A double click on the selected card enters it.
			entrarEntrada();
		}
	}

	// --- Input -------------------------------------------------------------------------------------

	@Nullable
	private String hit(double x, double y) {
		// Priority: an open modal takes every hit, then nothing until the roster arrives, then the
		// launch layout, then the bar, then the cards.
		if (lay == null) {
			return null;
		}

		if (renameText != null) {
			for (Button b : modalButtons) {
				if (b.rect().contains(x, y)) {
					return b.id();
				}
			}
			return null;
		}

		if (!CharacterClientState.received()) {
			return null;
		}

		if (entrada != null) {
			for (int i = 0; i < entradaR.length; i++) {
				int[] q = entradaR[i];
				// Example with 3 cards: index 3 is b:rename, 4 b:delete, 5 e:rapida, and 6 or
				// beyond e:entrar.
				if (q != null && x >= q[0] && y >= q[1] && x < q[0] + q[2] && y < q[1] + q[3]) {
					// Rectangles past the cards map to the fixed action ids.
					return i < entradaCartoes.size() ? "e:" + i : ENTRADA_IDS[Math.min(3, i - entradaCartoes.size())];
				}
			}
			return null;
		}

		for (Button b : buttons()) {
			if (b.rect().contains(x, y)) {
				return b.id();
			}
		}

		// Cards are tested last, and only inside the strip.
		if (!lay.area.contains(x, y)) {
			return null;
		}

		List<CharacterRosterView.Slot> slots = roster.slots();
		for (int i = 0; i < slots.size(); i++) {
			// Uses the scrolled rect, and the area test above comes first, so a card partly
			// outside the strip is hit only in its visible part.
			if (cardRect(i).contains(x, y)) {
				return "c:" + slots.get(i).index();
			}
		}
		return null;
	}

	@Override
	public void m_94757_(double x, double y) {
		// Refits the canvas so a mouse move between frames converts with the current scale.
		fitCanvas();
		mouseX = (int) (x / canvas);
		mouseY = (int) (y / canvas);
		keyboard = false;
		hover = hit(mouseX, mouseY);
	}

	@Override
	public boolean m_6375_(double x, double y, int button) {
		// Only the left button is handled; the others pass through.
		if (button != 0) {
			return false;
		}

		fitCanvas();
		hover = hit(x / canvas, y / canvas);
		// The press records its target; a click fires on release only if the pointer is still over
		// the same element.
		pressed = hover;

		if ("b:delete".equals(pressed)) {
			// Pressing on delete starts the hold at once.
			startHold(false);
		}
		return true;
	}

	@Override
	public boolean m_6348_(double x, double y, int button) {
		if (button != 0) {
			return false;
		}

		String was = pressed;
		pressed = null;

		// Releasing after a press on delete ends the hold and never counts as a click.
		if ("b:delete".equals(was)) {
			stopHold();
			return true;
		}

		fitCanvas();
		String now = hit(x / canvas, y / canvas);

		if (was != null && was.equals(now)) {
			click(was);
		}
		return true;
	}

	private void click(String id) {
		long now = Util.m_137550_();
		// The same id released within 350 ms of the previous click.
		boolean duplo = id.equals(lastClickId) && now - lastClickAt < 350;
		lastClickId = id;
		lastClickAt = now;

		if (id.startsWith("c:")) {
			// A card click selects it; a double click on the already selected card runs primary().
			int index = parseIndex(id.substring(2));
			if (index != selected) {
				select(index);
			} else if (duplo) {
				// A double click on the selected card acts like the play button.
				primary();
			}
			return;
		}

		// Launch ids go to cliqueEntrada(); b:rename and b:delete from the launch layout fall
		// through to activate() and the hold path.
		if (id.startsWith("e:") && entrada != null) {
			cliqueEntrada(id, duplo);
			return;
		}

		activate(id);
	}

	@Override
	public boolean m_6050_(double x, double y, double delta) {
		// The wheel scrolls the strip horizontally.
		if (renameText == null) {
			// Each notch moves 48 px, and scrolling down moves right; cards() clamps the range.
			scrollTarget += delta < 0 ? 48 : -48;
		}
		return true;
	}

	@Override
	public boolean m_7933_(int k, int scan, int modifiers) {
		// The modal consumes every key.
		if (renameText != null) {
			return renameKey(k);
		}

		if (k == GLFW.GLFW_KEY_ESCAPE) {
			back();
			return true;
		}

		boolean enter = k == GLFW.GLFW_KEY_ENTER || k == GLFW.GLFW_KEY_KP_ENTER || k == GLFW.GLFW_KEY_SPACE;
		// Delete or Backspace, or Enter and Space while the delete button has focus, start a key
		// hold; the key release stops it.
		if (k == GLFW.GLFW_KEY_DELETE || k == GLFW.GLFW_KEY_BACKSPACE || enter && "b:delete".equals(focus)) {
			keyboard = true;
			startHold(true);
			return true;
		}

		if (k == GLFW.GLFW_KEY_R) {
			openRename();
			// The typed 'r' is swallowed only when the modal actually opened.
			swallowChar = renameText != null;
			return true;
		}

		// 1-9: direct access to the slots in roster order.
		if (k >= GLFW.GLFW_KEY_1 && k <= GLFW.GLFW_KEY_9) {
			// Example: key 3 selects the slot at position 2, whatever its index.
			int position = k - GLFW.GLFW_KEY_1;
			if (position < roster.slots().size()) {
				select(roster.slots().get(position).index());
			}
			return true;
		}

		switch (k) {
			case GLFW.GLFW_KEY_TAB -> {
				keyboard = true;
				// A modifier check picks backward (-1) or forward (+1).
				cycleFocus(m_96638_() ? -1 : 1);
				return true;
			}
			case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT -> {
				keyboard = true;
				int direction = k == GLFW.GLFW_KEY_LEFT ? -1 : 1;

				// With bar focus the arrows walk the bar; otherwise they move the selection and
				// put focus on the strip.
				if (focus != null && focus.startsWith("b:")) {
					moveBar(direction);
				} else {
					focus = "card";
					selectBy(direction);
				}
				return true;
			}
			case GLFW.GLFW_KEY_UP -> {
				keyboard = true;
				focus = "card";
				return true;
			}
			case GLFW.GLFW_KEY_DOWN -> {
				keyboard = true;
				List<Button> bar = buttons();

				if (!bar.isEmpty()) {
					// Down focuses the first bar button, play.
					focus = bar.get(0).id();
				}
				return true;
			}
			default -> {
			}
		}

		if (enter) {
			keyboard = true;
			// Enter activates a focused button; with the strip focused it enters in launch mode,
			// or runs primary() otherwise.
			if (focus != null && !focus.equals("card")) {
				activate(focus);
			} else if (entrada != null) {
				entrarEntrada();
			} else {
				primary();
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean m_7920_(int k, int scan, int modifiers) {
		// Only a key-started hold ends on these releases; a mouse hold ends on mouse release.
		if (holdKey && (k == GLFW.GLFW_KEY_DELETE || k == GLFW.GLFW_KEY_BACKSPACE || k == GLFW.GLFW_KEY_ENTER || k == GLFW.GLFW_KEY_KP_ENTER || k == GLFW.GLFW_KEY_SPACE)) {
			stopHold();
		}
		return super.m_7920_(k, scan, modifiers);
	}

	private void moveBar(int direction) {
		List<Button> bar = buttons();
		if (bar.isEmpty()) {
			return;
		}

		int at = 0;
		for (int i = 0; i < bar.size(); i++) {
			if (bar.get(i).id().equals(focus)) {
				at = i;
			}
		}
		// Clamped, with no wrap at either end; focus outside the bar counts as its first button.
		focus = bar.get(Math.max(0, Math.min(bar.size() - 1, at + direction))).id();
	}

	private void cycleFocus(int direction) {
		List<String> order = new ArrayList<>();
		order.add("card");

		for (Button b : buttons()) {
			order.add(b.id());
		}

		// The order is the strip, then the bar. Example: card, play, rename, delete; forward from
		// delete wraps to card. A focus not in the order counts as card.
		int at = Math.max(0, order.indexOf(focus == null ? "card" : focus));
		focus = order.get(Math.floorMod(at + direction, order.size()));
	}

	private boolean renameKey(int k) {
		switch (k) {
			case GLFW.GLFW_KEY_ESCAPE -> {
				closeRename();
				sound(PIP);
			}
			case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
				// Enter follows focus: Cancel closes, any other focus submits.
				if ("m:cancel".equals(focus)) {
					closeRename();
					sound(PIP);
				} else {
					submitRename();
				}
			}
			case GLFW.GLFW_KEY_TAB, GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT -> {
				keyboard = true;
				// There are two buttons, so all three keys toggle between them.
				focus = "m:ok".equals(focus) ? "m:cancel" : "m:ok";
			}
			case GLFW.GLFW_KEY_BACKSPACE -> {
				// With Ctrl the field is cleared; otherwise one code point is removed from the
				// end, so a surrogate pair goes as a whole.
				if (m_96637_()) {
					renameText.setLength(0);
				} else if (renameText.length() > 0) {
					renameText.setLength(renameText.offsetByCodePoints(renameText.length(), -1));
				}
			}
			case GLFW.GLFW_KEY_V -> {
				if (m_96637_() && f_96541_ != null) {
					// Pasted text goes through type(), so it is filtered and capped like typed
					// text.
					type(f_96541_.f_91068_.m_90876_());
				}
			}
			default -> { }
		}
		// Returning true for every key keeps them from the screen's default handling while
		// editing.
		return true;
	}

	@Override
	public boolean m_5534_(char character, int modifiers) {
		if (renameText == null) {
			return false;
		}
		// Only the first char after the R press is checked; any other char is typed normally.
		if (swallowChar) {
			swallowChar = false;
			if (character == 'r' || character == 'R') {
				return true;
			}
		}
		type(String.valueOf(character));
		return true;
	}

	/** Appends allowed characters, without formatting codes, up to 20 code points. */
	private void type(String text) {
		if (renameText == null || text == null) {
			return;
		}

		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Section signs and characters the game rejects are dropped.
			if (c == '§' || !SharedConstants.m_136188_(c)) {
				continue;
			}
			// At 20 code points further chars stop, except a low surrogate, which completes a pair
			// whose high half was already added.
			if (renameText.codePointCount(0, renameText.length()) >= 20 && !Character.isLowSurrogate(c)) {
				return;
			}
			renameText.append(c);
		}
	}

	private static int parseIndex(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException invalid) {
			return -1;
		}
	}

	private static void sound(String id) {
		// An id missing from the sound registry returns null here, and nothing plays.
		SoundEvent event = BuiltInRegistries.f_256894_.m_7745_(new ResourceLocation("dragonminez", id));
		if (event == null) {
			return;
		}
		Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(event, 1F, 0.5F));
	}
}
