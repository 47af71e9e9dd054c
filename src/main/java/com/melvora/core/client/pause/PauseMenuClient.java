package com.melvora.core.client.pause;

import com.melvora.core.api.hud.ResourceCompassModel;
import com.melvora.core.client.chat.ChampionsLanguageBridge;
import com.melvora.core.client.mixin.PauseScreenAccessor;
import com.melvora.core.client.ui.ClientNamedHuds;
import com.melvora.core.client.ui.DeclarativeUiFactory;
import com.melvora.core.client.ui.UiNode;
import com.melvora.core.client.ui.UiResourceCompass;
import com.melvora.core.network.PauseMenuNetwork;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client side of the Champions pause menu: holds the server model, the optimistic
 * toggle feedback and the helpers the screen uses for text, wallet and sounds.
 */
@Mod.EventBusSubscriber(modid = "championscore", value = Dist.CLIENT)
public final class PauseMenuClient {
    private static final Logger LOGGER = LoggerFactory.getLogger("ChampionsCore/PauseMenu");

    /** Lang prefix for the fixed chrome (one of the four supported languages). */
    static final String LANG = "screen.championscore.pause.";
    /** Supported languages; anything else falls back to en_us. */
    static final Set<String> LANGUAGES = Set.of("pt_br", "en_us", "es_es", "fr_fr");

    private static final Pattern KEY = Pattern.compile("\\{key:([^}]{1,128})\\}");
    private static final String LANGUAGE_SCREEN = "com.dragonminez.champions.client.ChampionsLanguageScreen";
    private static final long TOGGLE_GRACE_MILLIS = 3_000L;

    /** Last model received; EMPTY until the first push. */
    private static PauseMenuView view = PauseMenuView.EMPTY;
    /** True once a real model arrived. */
    private static boolean received;
    static String lastTab;
    static int lastNews;
    /** Optimistic toggle state per entry id, with the time it was set. */
    private static final Map<String, Toggle> TOGGLES = new HashMap<>();
    /** Time combat ends, in Util millis, or 0 when not fighting. */
    private static long combatUntil;
    /** Login time of this session (gameplay timer origin). */
    private static long sessionStart;
    private static Constructor<?> languageScreen;
    private static boolean languageSearched;

    private record Toggle(boolean value, long at) {
    }

    private PauseMenuClient() {
    }

    /** Server pushed a new model: adopt it, clear finished toggles and refresh any open screen. */
    public static void receive(String json) {
        PauseMenuView parsed;
        try {
            parsed = PauseMenuView.parse(json);
        } catch (RuntimeException invalid) {
            LOGGER.warn("Ignored an invalid pause menu model", invalid);
            return;
        }
        // Parsing happens on the network thread, but all state is written on the client thread, so
        // the static fields need no locking.
        Minecraft.m_91087_().execute(() -> apply(parsed));
    }

    private static void apply(PauseMenuView next) {
        long now = Util.m_137550_();
        view = next;
        received = true;
        // The server sends remaining seconds; they are turned into an absolute deadline so the
        // countdown keeps running between pushes.
        combatUntil = next.combatSeconds() > 0 ? now + next.combatSeconds() * 1_000L : 0L;
        // A pending toggle is dropped once its entry disappears, once the server reports the
        // requested state, or once it is older than the grace time.
        TOGGLES.entrySet().removeIf(e -> {
            PauseMenuView.Entry entry = next.entry(e.getKey());
            return entry == null || entry.state() == e.getValue().value() || now - e.getValue().at() > TOGGLE_GRACE_MILLIS;
        });
        if (Minecraft.m_91087_().f_91080_ instanceof ChampionsPauseScreen screen) {
            screen.modelChanged();
        }
    }

    static PauseMenuView view() {
        return view;
    }

    static boolean received() {
        return received;
    }

    /** Combat seconds remaining right now (0 = not fighting). */
    static int combatSecondsLeft() {
        long left = combatUntil - Util.m_137550_();
        // Rounds up, so 1 ms left still shows 1 second and 1001 ms shows 2.
        return left <= 0 ? 0 : (int) ((left + 999) / 1000);
    }

    /** Millis of this session's login (gameplay timer origin). */
    static long sessionStart() {
        return sessionStart;
    }

    /** A toggle shows its requested state until the server confirms it (or the grace time ends). */
    static boolean toggleState(PauseMenuView.Entry entry) {
        Toggle t = TOGGLES.get(entry.id());
        // Past the grace time an unconfirmed flip is ignored, and the server's state shows again.
        if (t != null && Util.m_137550_() - t.at() <= TOGGLE_GRACE_MILLIS) {
            return t.value();
        }
        return entry.state();
    }

    /** Optimistic click feedback: flip now, the server push normalizes. */
    static void flip(PauseMenuView.Entry entry) {
        // Flips what is currently shown, so two quick clicks go back to the first state.
        TOGGLES.put(entry.id(), new Toggle(!toggleState(entry), Util.m_137550_()));
    }

    /** Replaces vanilla's pause screen with ours while connected. */
    @SubscribeEvent
    public static void opening(ScreenEvent.Opening event) {
        Screen next = event.getNewScreen();
        // An exact class match, so subclasses of the vanilla pause screen and our own screen are
        // never replaced.
        if (next == null || next.getClass() != PauseScreen.class) {
            return;
        }
        // A pause without menu keeps the vanilla screen untouched.
        if (next instanceof PauseScreenAccessor accessor && !accessor.championscore$showPauseMenu()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Only replaced while a player and a connection exist; on the title screen the vanilla
        // flow stays.
        if (minecraft.f_91074_ != null && minecraft.m_91403_() != null) {
            event.setNewScreen(new ChampionsPauseScreen());
            // Ask the server for a fresh model.
            try {
                // A send failure must not stop the screen from opening.
                PauseMenuNetwork.open();
            } catch (RuntimeException ignored) {
                // The screen stays open with the model it already has.
            }
        }
    }

    /** Fresh world/server: forget the previous one. */
    @SubscribeEvent
    public static void login(ClientPlayerNetworkEvent.LoggingIn event) {
        reset();
        // Set after reset, because reset zeroes it.
        sessionStart = Util.m_137550_();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
    }

    private static void reset() {
        view = PauseMenuView.EMPTY;
        received = false;
        combatUntil = 0L;
        sessionStart = 0L;
        TOGGLES.clear();
        lastWallet = List.of();
        lastTab = null;
        lastNews = 0;
    }

    // --- Fixed chrome strings (screen.championscore.pause.* in the four languages) -----

    /** The active language mapped to one of the supported languages. */
    static String language() {
        Minecraft minecraft = Minecraft.m_91087_();
        String code;
        // With dragonminez loaded, its own language choice wins over the game option.
        if (ModList.get() != null && ModList.get().isLoaded("dragonminez")) {
            code = ChampionsLanguageBridge.selectedLanguage(minecraft);
        } else {
            code = minecraft.f_91066_ == null ? "" : minecraft.f_91066_.f_92075_;
        }
        code = code == null ? "" : code.toLowerCase(Locale.ROOT);
        // Codes are lowercased before the check, so "EN_US" still matches.
        return LANGUAGES.contains(code) ? code : "en_us";
    }

    /** Localize a value from the model: an {@code @key} reference resolved in the active
     *  language (fallback en_us → pt_br), and any {@code {key:...}} marker replaced by
     *  the player's bound key. Anything else is a literal string of the server. */
    static String tr(PauseMenuView model, String value, String language) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        String text = value;
        // Only values starting with "@" are looked up; an unknown key or a missing translation
        // keeps the raw "@..." text.
        if (text.startsWith("@")) {
            Map<String, String> languages = model.translations().get(text);
            if (languages != null) {
                String found = languages.get(language);
                if (found == null) {
                    found = languages.get("en_us");
                }
                if (found == null) {
                    found = languages.get("pt_br");
                }
                if (found != null) {
                    text = found;
                }
            }
        }
        return keys(text);
    }

    /** {@code {key:<mapping>}} → the player's currently bound key name, read live
     *  from the options so rebinds show ("?" when the mapping is unknown). */
    static String keys(String text) {
        // Quick exit keeps plain strings from running through the regex.
        if (text.indexOf("{key:") < 0) {
            return text;
        }
        Matcher matcher = KEY.matcher(text);
        StringBuilder out = new StringBuilder(text.length());
        while (matcher.find()) {
            KeyMapping mapping = keyMapping(matcher.group(1));
            // quoteReplacement keeps a "$" or "\" in a key name from being read as a group
            // reference.
            matcher.appendReplacement(out, Matcher.quoteReplacement(mapping == null ? "?" : mapping.m_90863_().getString()));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    static KeyMapping keyMapping(String name) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (name == null || minecraft.f_91066_ == null) {
            return null;
        }
        for (KeyMapping mapping : minecraft.f_91066_.f_92059_) {
            // Matches the mapping's internal name, not its display text.
            if (mapping.m_90860_().equals(name)) {
                return mapping;
            }
        }
        return null;
    }

    /** A fixed-chrome string in the active language, with %s arguments. */
    static String L(String key, Object... args) {
        return Component.m_237110_(LANG + key, args).getString();
    }

    /** The wallet: the resources the server listed (model {@code walletResources}) or,
     *  when it only names an instance, up to three from that HUD's Resource Compass.
     *  The latest resolved list is kept when nothing new resolves. */
    private static List<ResourceCompassModel.Resource> lastWallet = List.of();
    private static Field namedHuds;
    private static Field compassModel;
    private static Method activeDocument;
    private static boolean walletSearched;
    private static boolean walletBroken;

    static List<ResourceCompassModel.Resource> wallet(PauseMenuView model) {
        // A server-listed wallet always wins and also becomes the fallback for later models.
        if (!model.walletResources().isEmpty()) {
            return lastWallet = model.walletResources();
        }
        if (model.walletInstance() == null || model.walletInstance().isBlank()) {
            return lastWallet;
        }
        ResourceLocation id = ResourceLocation.m_135820_(model.walletInstance());
        ResourceCompassModel compass = id == null ? null : resourceCompass(id);
        if (compass == null || compass.resources().isEmpty()) {
            return lastWallet;
        }
        // Keeps at most the first three resources; for example, five resources give entries 0 to
        // 2.
        return lastWallet = List.copyOf(compass.resources().subList(0, Math.min(3, compass.resources().size())));
    }

    /** Reflective read of the Resource Compass model a named HUD instance shows.
     *  Disabled after the first failure. */
    static ResourceCompassModel resourceCompass(ResourceLocation id) {
        // After one failure the wallet never reads the HUD again this game run; reset does not
        // clear this flag.
        if (walletBroken) {
            return null;
        }
        try {
            if (!walletSearched) {
                walletSearched = true;
                namedHuds = ClientNamedHuds.class.getDeclaredField("ACTIVE");
                namedHuds.setAccessible(true);
                compassModel = UiResourceCompass.class.getDeclaredField("model");
                compassModel.setAccessible(true);
            }
            Object active = ((Map<?, ?>) namedHuds.get(null)).get(id);
            if (active == null) {
                return null;
            }
            // The method is looked up again if the active object's class changes, since the cached
            // Method is tied to one class.
            if (activeDocument == null || activeDocument.getDeclaringClass() != active.getClass()) {
                activeDocument = active.getClass().getDeclaredMethod("document");
                activeDocument.setAccessible(true);
            }
            UiNode root = activeDocument.invoke(active) instanceof DeclarativeUiFactory.RetainedDocument document
                    ? document.root() : null;
            return root instanceof UiResourceCompass compass
                    && compassModel.get(compass) instanceof ResourceCompassModel model ? model : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            walletBroken = true;
            LOGGER.warn("The pause menu wallet could not read the Resource Compass HUD {}; the wallet stays hidden", id, failure);
            return null;
        }
    }

    /** True when DMZ's language screen is present. */
    static boolean hasLanguageScreen() {
        return languageConstructor() != null;
    }

    /** Creates DMZ's language screen over {@code parent}, or null when it is unavailable. */
    static Screen languageScreen(Screen parent) {
        Constructor<?> constructor = languageConstructor();
        if (constructor == null) {
            return null;
        }
        try {
            return (Screen) constructor.newInstance(parent, false);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            LOGGER.warn("Could not open the DMZ language screen", failure);
            return null;
        }
    }

    private static Constructor<?> languageConstructor() {
        // The lookup runs once; a missing class is remembered as null and never retried.
        if (!languageSearched) {
            languageSearched = true;
            try {
                // The class is loaded without initialization, so probing for it has no side
                // effects.
                Class<?> type = Class.forName(LANGUAGE_SCREEN, false, PauseMenuClient.class.getClassLoader());
                if (Screen.class.isAssignableFrom(type)) {
                    languageScreen = type.getConstructor(Screen.class, boolean.class);
                }
            } catch (ReflectiveOperationException | LinkageError absent) {
                languageScreen = null;
            }
        }
        return languageScreen;
    }

    static void sound(String path) {
        // An unregistered id gives null and then plays nothing.
        SoundEvent event = BuiltInRegistries.f_256894_.m_7745_(new ResourceLocation("dragonminez", path));
        if (event != null) {
            // Pitch 1.0 at volume 0.5.
            Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(event, 1.0f, 0.5f));
        }
    }

    /** Dragonminez sound ids used by the menu's interactions. */
    static final String PIP = "pip_menu";
    static final String SWITCH = "ui_menu_switch";
    static final String CONFIRM = "confirm_menu";
}
