/*
 * Fixes the wire contract of the consolidated core menu: a protocol version, limits for session,
 * action and editor payloads, a field separator, and one identifier per menu action. All
 * identifiers share one namespace and differ only by path. requiresPhysicalAccess classifies those
 * identifiers, answering false only for a fixed exempt set and true for everything else.
 */
package com.melvora.core.api.ui;

import net.minecraft.resources.ResourceLocation;

/**
 * Compact versioned protocol for the consolidated Core menu.
 */
public final class CoreMenuProtocol {
    public static final int VERSION = 14;
    /**
     * The limits are written as products of 1024: the session cap is 61,440 (the same value as
     * DeclarativeUiDocument.MAX_BYTES), the action cap 1,024 and the editor cap 8,192.
     */
    public static final int MAX_SESSION_PAYLOAD = 60 * 1024;
    public static final int MAX_ACTION_PAYLOAD = 1024;
    public static final int MAX_EDITOR_PAYLOAD = 8 * 1024;
    /**
     * U+001F is the ASCII unit separator, a control character that ordinary typed text does not
     * contain, which is why it can join several fields into one string.
     */
    public static final String FIELD_SEPARATOR = "\u001F";

    /**
     * Every identifier below is built by id in the championscore namespace, for example CLAN_KICK
     * is championscore:clan_kick; paths must stay distinct across the list, or two actions would
     * compare equal.
     */
    public static final ResourceLocation OVERVIEW = id("core_overview");
    public static final ResourceLocation REFRESH = id("refresh");
    public static final ResourceLocation CLOSE = id("close");
    public static final ResourceLocation CLAN_CREATE = id("clan_create");
    public static final ResourceLocation CLAN_CUSTOMIZE = id("clan_customize");
    public static final ResourceLocation CLAN_INVITE = id("clan_invite");
    public static final ResourceLocation CLAN_ACCEPT = id("clan_accept");
    public static final ResourceLocation CLAN_DECLINE = id("clan_decline");
    public static final ResourceLocation CLAN_KICK = id("clan_kick");
    public static final ResourceLocation CLAN_ROLE = id("clan_role");
    public static final ResourceLocation CLAN_CUSTOM_ROLE = id("clan_custom_role");
    public static final ResourceLocation CLAN_DELETE_ROLE = id("clan_delete_role");
    public static final ResourceLocation CLAN_ROLE_TAG = id("clan_role_tag");
    public static final ResourceLocation CLAN_ASSIGN_CUSTOM_ROLE = id("clan_assign_custom_role");
    public static final ResourceLocation CLAN_PERMISSION = id("clan_permission");
    public static final ResourceLocation CLAN_MEMBER_DENIED = id("clan_member_denied");
    public static final ResourceLocation CLAN_TRANSFER = id("clan_transfer");
    public static final ResourceLocation CLAN_LEAVE = id("clan_leave");
    public static final ResourceLocation CLAN_DISSOLVE = id("clan_dissolve");
    public static final ResourceLocation CORE_UPGRADE = id("core_upgrade");
    public static final ResourceLocation CORE_RAID_WINDOWS = id("core_raid_windows");
    public static final ResourceLocation CORE_POWER = id("core_power");
    public static final ResourceLocation CORE_DISMANTLE = id("core_dismantle");
    public static final ResourceLocation CORE_TRAVEL = id("core_travel");
    public static final ResourceLocation CORE_TRAVEL_CANCEL = id("core_travel_cancel");
    public static final ResourceLocation CORE_REFILL = id("core_refill");
    public static final ResourceLocation CORE_STORAGE = id("core_storage");
    public static final ResourceLocation CORE_MINING_COLLECT = id("core_mining_collect");
    public static final ResourceLocation SIEGE_DECLARE = id("siege_declare");
    public static final ResourceLocation SOUL_EQUIP = id("soul_equip");
    public static final ResourceLocation SOUL_RELEASE = id("soul_release");
    public static final ResourceLocation SOUL_FUNCTION = id("soul_function");
    public static final ResourceLocation SOUL_EVOLVE = id("soul_evolve");
    public static final ResourceLocation SOUL_PAGE = id("soul_page");
    public static final ResourceLocation SOUL_IMPROVE = id("soul_improve");
    public static final ResourceLocation SOUL_ATTRIBUTE = id("soul_attribute");
    public static final ResourceLocation SOUL_ROLE = id("soul_role");
    public static final ResourceLocation SOUL_SENZU = id("soul_senzu");
    public static final ResourceLocation SOUL_CARE = id("soul_care");
    public static final ResourceLocation SOUL_LEARN = id("soul_learn");
    public static final ResourceLocation SOUL_TECHNIQUE = id("soul_technique");
    public static final ResourceLocation SOUL_TRANSFER_OFFER = id("soul_transfer_offer");
    public static final ResourceLocation SOUL_TRANSFER_ACCEPT = id("soul_transfer_accept");
    public static final ResourceLocation SOUL_TRANSFER_CANCEL = id("soul_transfer_cancel");
    public static final ResourceLocation SOUL_EDIT_BEGIN = id("soul_edit_begin");
    public static final ResourceLocation SOUL_EDIT_SELECT = id("soul_edit_select");
    public static final ResourceLocation SOUL_EDIT_LOCK = id("soul_edit_lock");
    public static final ResourceLocation SOUL_EDIT_RENEW = id("soul_edit_renew");
    public static final ResourceLocation SOUL_EDIT_UNLOCK = id("soul_edit_unlock");
    public static final ResourceLocation SOUL_EDIT_SAVE = id("soul_edit_save");
    public static final ResourceLocation SOUL_EDIT_CANCEL = id("soul_edit_cancel");
    public static final ResourceLocation CLAN_MEMBER_RECRUIT = id("clan_member_recruit");
    /**
     * Its path is clan_finder_open, so it does not compare equal to ClanFinderProtocol.TYPE
     * (championscore:clan_finder).
     */
    public static final ResourceLocation CLAN_FINDER = id("clan_finder_open");

    private CoreMenuProtocol() {}

    /**
     * Returns true unless the action equals one of sixteen exempt identifiers. Because the test is
     * a chain of negated equals calls, a null or unknown action also returns true, and any newly
     * added constant counts as requiring access until it is listed here. Example: SOUL_PAGE gives
     * false, CORE_UPGRADE gives true.
     */
    public static boolean requiresPhysicalAccess(ResourceLocation action) {
        // The exemptions are refresh and close, cancelling a soul edit, paging souls, the clan
        // membership actions (create, invite, accept, decline, leave, customize, dissolve), core
        // dismantle, travel and its cancel, member recruiting and opening the clan finder.
        return !REFRESH.equals(action) && !CLOSE.equals(action)
                && !SOUL_EDIT_CANCEL.equals(action) && !SOUL_PAGE.equals(action)
                && !CLAN_CREATE.equals(action) && !CLAN_INVITE.equals(action) && !CLAN_ACCEPT.equals(action)
                && !CLAN_DECLINE.equals(action) && !CLAN_LEAVE.equals(action) && !CLAN_CUSTOMIZE.equals(action)
                && !CLAN_DISSOLVE.equals(action) && !CORE_DISMANTLE.equals(action)
                && !CORE_TRAVEL.equals(action) && !CORE_TRAVEL_CANCEL.equals(action)
                && !CLAN_MEMBER_RECRUIT.equals(action) && !CLAN_FINDER.equals(action);
    }

    private static ResourceLocation id(String path) {
        return new ResourceLocation("championscore", path);
    }
}
