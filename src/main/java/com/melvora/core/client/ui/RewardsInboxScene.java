/*
 * Lays out and paints the rewards tab of the portal: a search field, an optional claim-all button,
 * a six-column paged grid of reward cards and a right-hand inspector for the selected entry.
 * controls builds the clickable hit boxes, and draw paints the same layout, so both use card() to
 * keep painted cards and their hit areas aligned. Both read the filtered rows, the current page
 * and the model page size from PortalState. Every control is disabled while state.pending is set.
 */
package com.melvora.core.client.ui;

import com.melvora.core.api.gacha.GachaTheme;
import com.melvora.core.api.portal.PortalModel;
import com.melvora.core.api.portal.PortalState;
import com.melvora.core.api.portal.PresentationMotion;

import java.util.ArrayList;
import java.util.List;

/** Reward inbox with rarity indicators, six-column claim grid and a detail inspector. */
final class RewardsInboxScene {
	/**
	 * Passed to every item drawing call and shown beside the inspector heading.
	 */
	static final String BRAND_ICON = "dragonminez:textures/item/champions/reward.png";
	static final String EMPTY_ICON = "dragonminez:textures/item/champions/reward_null.png";
	/**
	 * Id of the model-level action; its hit key is "root-action:" plus this id, which primary also
	 * matches.
	 */
	static final String CLAIM_ALL = "claim_all";
	private static final int COLUMNS = 6;
	/**
	 * A step of 105 against a 96-wide card leaves a 9px gap between columns, and a step of 88
	 * against an 80-high card leaves an 8px gap between rows.
	 */
	private static final int CARD_W = 96, CARD_H = 80, STEP_X = 105, STEP_Y = 88;
	private static final int GRID_X = 28, GRID_Y = 138;
	private static final int INSPECTOR_X = 667, INSPECTOR_Y = 94, INSPECTOR_W = 261, INSPECTOR_H = 420;
	private static final int CONTENT_X = 686, CONTENT_W = 223;

	private RewardsInboxScene() {}

	static boolean supports(PortalModel model) { return model.kind().equals("rewards"); }
	/**
	 * True only for the claim and claim-all keys, and only when the model kind is "rewards".
	 */
	static boolean primary(PortalModel model, String key) { return supports(model) && (key.equals("action:claim") || key.equals("root-action:" + CLAIM_ALL)); }

	/**
	 * Slot is the position within the page, so slot 7 lands in column 1, row 1, at x = 28 + 105 =
	 * 133 and y = 138 + 88 = 226.
	 */
	static PortalScene.Hit card(PortalModel.Entry entry, int slot) {
		return new PortalScene.Hit("entry:" + entry.id(), entry.title(), GRID_X + (slot % COLUMNS) * STEP_X, GRID_Y + (slot / COLUMNS) * STEP_Y, CARD_W, CARD_H, true);
	}

	static List<PortalScene.Hit> controls(PortalState state) {
		List<PortalScene.Hit> hits = new ArrayList<>();
		PortalModel model = state.model();
		List<PortalModel.Entry> rows = state.filtered();
		int size = model.pageSize();
		// When the model has no claim-all action, the search field widens to 621, so it ends at x
		// = 649, the same right edge as the claim-all button (461 + 188).
		PortalModel.Action claimAll = model.actions().stream().filter(a -> a.id().equals(CLAIM_ALL)).findFirst().orElse(null);
		// Uses the unfiltered entries, so search stays enabled when a query matches nothing.
		boolean stocked = !model.entries().isEmpty();
		hits.add(new PortalScene.Hit("search", state.query.isBlank() ? "@rewards_search" : state.query, GRID_X, 94, claimAll == null ? 621 : 421, 32, !state.pending && stocked));
		if (claimAll != null) hits.add(new PortalScene.Hit("root-action:" + CLAIM_ALL, claimAll.label(), 461, 94, 188, 32, !state.pending && stocked && model.permitted(null, claimAll)));
		// With a page size of 12, page 2 and 30 rows, indices 24 to 29 become slots 0 to 5.
		for (int i = state.page * size; i < Math.min(rows.size(), (state.page + 1) * size); i++) hits.add(card(rows.get(i), i % size));
		// Paging arrows appear only when the rows fill more than one page.
		if (rows.size() > size) {
			hits.add(new PortalScene.Hit("prev", "←", GRID_X, 490, 44, 24, !state.pending && state.page > 0));
			hits.add(new PortalScene.Hit("next", "→", 605, 490, 44, 24, !state.pending && (state.page + 1) * size < rows.size()));
		}
		PortalModel.Entry entry = state.entry();
		if (entry != null) {
			// The claim action comes from the selected entry's actions in state, not from the
			// model-level action list.
			PortalModel.Action claim = state.actions().stream().filter(a -> a.id().equals("claim")).findFirst().orElse(null);
			if (claim != null) hits.add(new PortalScene.Hit("action:claim", claim.label(), CONTENT_X, 462, CONTENT_W, 36, !state.pending && model.permitted(entry, claim)));
		}
		return hits;
	}

	static void draw(GachaScene.Canvas canvas, PortalState state, boolean reduced) {
		PortalModel model = state.model();
		GachaTheme theme = model.theme();
		List<PortalModel.Entry> rows = state.filtered();
		int size = model.pageSize();
		ChallengeBriefingScene.surface(canvas);
		// No entries at all shows the empty icon and hint, while entries that are all filtered out
		// show only a no-match line.
		if (model.entries().isEmpty()) {
			canvas.icon(EMPTY_ICON, 306, 236, 58);
			PortalScene.centeredLabel(canvas, state.text("@rewards_empty"), 60, 306, 561, 28, 15, 1, theme.text());
			PortalScene.centeredLabel(canvas, state.text("@rewards_empty_hint"), 90, 338, 501, 40, 11, 2, theme.mutedText());
		} else if (rows.isEmpty()) PortalScene.centeredLabel(canvas, state.text("@rewards_no_match"), 60, 290, 561, 40, 13, 2, theme.mutedText());
		cards(canvas, state, rows, state.page, reduced);
		// During a page change, the outgoing page fades out at opacity 1 - blend. It passes page 0
		// so the outgoing list is indexed from its start, and reduced true so those cards skip the
		// staggered reveal.
		if (state.pageBlend(reduced) < 1) cards(new OpacityCanvas(canvas, 1 - state.pageBlend(reduced)), state, state.outgoingPage(), 0, true);

		// Ceiling division gives the page count: 25 rows at size 12 gives (25 + 11) / 12 = 3.
		if (rows.size() > size) canvas.text("@page|" + (state.page + 1) + "|" + Math.max(1, (rows.size() + size - 1) / size), 338, 497, 10, theme.mutedText(), true, 400);
		inspector(canvas, state, reduced);
	}

	private static void cards(GachaScene.Canvas canvas, PortalState state, List<PortalModel.Entry> rows, int page, boolean reduced) {
		PortalModel model = state.model();
		GachaTheme theme = model.theme();
		int size = model.pageSize();
		for (int i = page * size; i < Math.min(rows.size(), (page + 1) * size); i++) {
			PortalModel.Entry entry = rows.get(i);
			int slot = i % size;
			PortalScene.Hit hit = card(entry, slot);
			boolean selected = entry.id().equals(state.selected);
			// Staggers the reveal by slot: slot 5 starts 0.09 later than slot 0, and each card
			// ramps over 0.22 of openAge.
			double reveal = reduced ? 1 : PresentationMotion.ease((state.openAge - slot * 0.018) / 0.22);
			OpacityCanvas card = new OpacityCanvas(canvas, reveal);
			double hover = state.highlight(hit.key());
			int rarity = theme.tiers().get(entry.tier()).color();
			// A selected card blends 24% toward the accent colour; otherwise hover shifts the fill
			// up to 60% toward the lighter tone.
			int fill = selected ? UiTheme.mix(0xff16222e, theme.accent(), 0.24f) : UiTheme.mix(0xf011202a, 0xf01a2b38, (float) (hover * .6));
			ChampionsPortalStyle.panel(card, hit.x(), hit.y(), hit.w(), hit.h(), fill, selected ? theme.accent() : 0xff314451);
			if (selected) {
				ChampionsPortalStyle.selection(card, hit.x(), hit.y(), hit.w(), hit.h(), 1, theme.accent());
				GachaScene.rect(card, hit.x() + 4, hit.y() + hit.h() - 1, hit.w() - 8, 1, theme.accent());
			}
			// A 16px strip in the tier colour along the card's top edge shows rarity.
			GachaScene.rect(card, hit.x() + hit.w() - 24, hit.y(), 16, 1, rarity);
			double iconX = hit.x() + (hit.w() - 36) / 2.0;
			StoragePortalScene.item(card, entry, iconX, hit.y() + 6, 36, BRAND_ICON);
			String badge = state.text(entry.badge());
			if (!badge.isBlank()) {
				// Right-aligns the badge to whichever is further left: 6px inside the card edge,
				// or 4px past the 36px icon's right edge.
				double badgeX = Math.min(hit.x() + hit.w() - 6 - card.textWidth(badge, 9), iconX + 40 - card.textWidth(badge, 9));
				// Draws a dark copy 1px down and right first, which acts as a drop shadow under
				// the badge.
				card.text(badge, badgeX + 1, hit.y() + 34, 9, 0xcc000000, false, hit.w() - 10);
				card.text(badge, badgeX, hit.y() + 33, 9, theme.text(), false, hit.w() - 10);
			}
			PortalScene.centeredLabel(card, state.text(entry.title()), hit.x() + 5, hit.y() + 46, hit.w() - 10, 28, 9, 2, selected ? theme.text() : 0xffccd7df);
		}
	}

	private static void inspector(GachaScene.Canvas canvas, PortalState state, boolean reduced) {
		PortalModel model = state.model();
		GachaTheme theme = model.theme();
		PortalModel.Entry entry = state.entry();
		ChampionsPortalStyle.panel(canvas, INSPECTOR_X, INSPECTOR_Y, INSPECTOR_W, INSPECTOR_H, 0xff101b27, theme.accent());
		canvas.icon(BRAND_ICON, CONTENT_X, 108, 18);
		canvas.text(state.text("@rewards_panel_title"), CONTENT_X + 26, 110, 10, theme.accent(), false, 153);
		String count = Integer.toString(model.entries().size());
		canvas.text(count, CONTENT_X + CONTENT_W - canvas.textWidth(count, 10), 110, 10, theme.text(), false, 40);
		GachaScene.rect(canvas, CONTENT_X, 134, CONTENT_W, 1, 0xff2d4149);
		// The inspector body fades in over 0.18 of detailAge after a selection change.
		OpacityCanvas body = new OpacityCanvas(canvas, reduced ? 1 : PresentationMotion.ease(state.detailAge / .18));
		if (entry == null) {
			int y;
			if (model.entries().isEmpty()) {
				body.text(state.text("@rewards_how"), CONTENT_X, 154, 12, theme.text(), false, CONTENT_W);
				y = 184;
			} else {
				// An offset of 88.5 centres the 46px icon in the 223px content column: (223 - 46)
				// / 2.
				body.icon("dragonminez:textures/item/champions/gift01.png", CONTENT_X + 88.5, 176, 46);
				PortalScene.centeredLabel(body, state.text("@rewards_pick"), CONTENT_X, 234, CONTENT_W, 44, 15, 2, theme.text());
				y = 298;
			}
			// Each guidance bullet shows at most two wrapped lines, and y advances by 15 per line
			// plus 12.
			for (String key : new String[] { "@rewards_panel_line1", "@rewards_panel_line2", "@rewards_panel_line3" }) {
				List<String> lines = body.lines(state.text(key), 11, CONTENT_W - 14); GachaScene.rect(body, CONTENT_X, y + 5, 3, 3, theme.accent());
				for (int i = 0; i < Math.min(2, lines.size()); i++) body.text(lines.get(i), CONTENT_X + 12, y + i * 15, 11, theme.mutedText(), false, CONTENT_W - 12);
				y += Math.min(2, lines.size()) * 15 + 12;
			}
			return;
		}
		int rarity = theme.tiers().get(entry.tier()).color();
		// The 92px plate sits about centred in the 223px column, and the 64px item at offset 79.5
		// is exactly centred.
		ChampionsPortalStyle.plate(body, CONTENT_X + 65, 146, 92, 86, 6, 0xff0b151f);
		GachaScene.rect(body, CONTENT_X + 75, 146, 26, 1, rarity);
		StoragePortalScene.item(body, entry, CONTENT_X + 79.5, 157, 64, BRAND_ICON);
		PortalScene.centeredLabel(body, state.text(entry.title()), CONTENT_X, 240, CONTENT_W, 40, 15, 2, theme.text());
		body.text(state.text(entry.subtitle()), CONTENT_X + CONTENT_W / 2.0, 284, 11, theme.accent(), true, CONTENT_W);
		GachaScene.rect(body, CONTENT_X, 304, CONTENT_W, 1, 0xff2d4149);
		// The description is cut to five lines, and the facts list starts 10px below it.
		List<String> lines = body.lines(state.text(entry.description()), 11, CONTENT_W); for (int i = 0; i < Math.min(5, lines.size()); i++) body.text(lines.get(i), CONTENT_X, 316 + i * 15, 11, theme.mutedText(), false, CONTENT_W);
		int y = 316 + Math.min(5, lines.size()) * 15 + 10;
		for (String fact : entry.facts()) {
			// Stops listing facts once y passes 436, and skips facts that are blank or that repeat
			// the subtitle.
			if (y > 436) break; String value = state.text(fact); if (value.isBlank() || value.equals(state.text(entry.subtitle()))) continue;
			GachaScene.rect(body, CONTENT_X, y + 5, 3, 3, theme.secondary()); body.text(value, CONTENT_X + 10, y, 10, theme.mutedText(), false, CONTENT_W - 10); y += 15;
		}
	}
}
