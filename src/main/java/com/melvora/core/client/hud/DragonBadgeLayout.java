/*
 * Decides whether badges from a mask's low seven bits fit in the available width: none set gives
 * an empty layout, one needs 10, more need COMPACTA, and otherwise all are hidden.
 */
package com.melvora.core.client.hud;

public record DragonBadgeLayout(int visibleMask, int hidden, int width) {
    public static final int COMPACTA = 22;

    public static DragonBadgeLayout of(int mask, int available) {
        mask &= 0x7f;
        available = Math.max(0, available);
        int count = Integer.bitCount(mask);
        if (count == 0) {
            return new DragonBadgeLayout(0, 0, 0);
        }
        int slotWidth = count == 1 ? 10 : COMPACTA;
        if (slotWidth > available) {
            return new DragonBadgeLayout(0, count, 0);
        }
        return new DragonBadgeLayout(mask, 0, slotWidth);
    }
}
