package com.melvora.core.cosmetics.client;

import com.melvora.core.api.ChampionsResourceCompassApi;

import java.math.BigInteger;
import java.util.Locale;

/**
 * Response-width policy for the shared cosmetic wallet header.
 *
 * <p>The wallet is rendered beside the action buttons. On a narrow GUI the complete header
 * wraps into two rows instead of truncating values.
 */
final class CosmeticWalletPresentation {
    static final int ESSENCE_GLYPH = 0x2394;

    private CosmeticWalletPresentation() {}

    record Header(int x, int width, int titleWidth, int actionsX, int actionsY, int dividerY) {
        boolean hovered(double mouseX, double mouseY) {
            // The hover band matches the single-row wallet position, spanning y 6 to 31.
            return mouseX >= x && mouseX < x + width && mouseY >= 6 && mouseY < 32;
        }
    }

    static Header header(int screenWidth) {
        // 12 px margins on each side of the screen.
        int contentWidth = Math.max(0, screenWidth - 24);
        /* Width reserved for the navigation action buttons. */
        int navigationWidth = 178, trailingPadding = 24;
        // The wallet needs 288 px beside the navigation buttons plus padding; below 490 px of
        // content it moves to a second row.
        boolean wrap = contentWidth < 288 + navigationWidth + trailingPadding;
        // Half the content minus a 12 px gap, capped at 160 px; e.g. a 300 px screen gives (276 -
        // 12) / 2 = 132.
        int width = Math.min(160, Math.max(0, (contentWidth - 12) / 2));
        int actionsX = screenWidth - 12 - navigationWidth;
        int walletRight = wrap ? screenWidth - 12 : actionsX - 12;
        int x = walletRight - width;
        // The title may use the space left of the wallet minus 24 px; wrapping moves the actions
        // and divider down by 28 px.
        return new Header(x, width, Math.max(0, x - 24), actionsX, wrap ? 39 : 11, wrap ? 62 : 34);
    }

    static String compact(String exactDigits, String unavailable) {
        // An empty digit string means the balance is unknown and shows the given placeholder.
        return exactDigits.isEmpty() ? unavailable : ChampionsResourceCompassApi.compact(exactDigits);
    }

    static String exact(String exactDigits, Locale locale, String unavailable) {
        // BigInteger allows balances beyond long range; locale grouping gives e.g. 1,234,567 in
        // English.
        return exactDigits.isEmpty() ? unavailable
                : String.format(locale, "%,d", new BigInteger(exactDigits));
    }
}
