/*
 * Reads the UI language chosen in the Champions language manager through reflection and hooks the
 * chat translator into it, falling back to the game's own language setting when that manager
 * cannot be reached. The first call to invokeSelectedCode resolves three methods once under the
 * class lock, registers a language listener and a pause accessory, and records that the search
 * happened. Later calls only invoke the cached selectedCode method. invalidate resets that state,
 * so the next call searches and registers again.
 */
package com.melvora.core.client.chat;

import com.melvora.core.client.ChatTranslatorPauseAccessory;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

public final class ChampionsLanguageBridge {
    private static final String MANAGER = "com.dragonminez.champions.client.ChampionsLanguageManager";
    private static volatile Method selectedCode;
    private static volatile Method registerListener;
    private static volatile Method registerAccessory;
    private static volatile boolean searched;

    private ChampionsLanguageBridge() {}

    /**
     * Order of preference is a non-blank code from the manager, then minecraft.f_91066_.f_92075_,
     * then "en_us"; each value that is found goes through normalizeTargetLanguage.
     */
    public static String selectedLanguage(Minecraft minecraft) {
        String bridged = invokeSelectedCode();
        if (bridged != null && !bridged.isBlank()) return ChatTranslatorConfig.normalizeTargetLanguage(bridged);
        if (minecraft != null && minecraft.f_91066_ != null) {
            return ChatTranslatorConfig.normalizeTargetLanguage(minecraft.f_91066_.f_92075_);
        }
        return "en_us";
    }

    /**
     * Forces the one-time lookup, so the listener and pause accessory are registered before any
     * language is asked for.
     */
    public static void initialize() {
        invokeSelectedCode();
    }

    public static void invalidate() {
        synchronized (ChampionsLanguageBridge.class) {
            selectedCode = null;
            registerListener = null;
            registerAccessory = null;
            searched = false;
        }
    }

    private static String invokeSelectedCode() {
        // Double-checked on a volatile flag so only the first caller pays for the class lookup;
        // searched is set even after a failure, so an absent manager is not looked up again.
        if (!searched) {
            synchronized (ChampionsLanguageBridge.class) {
                if (!searched) {
                    try {
                        Class<?> type = Class.forName(MANAGER, false, ChampionsLanguageBridge.class.getClassLoader());
                        selectedCode = type.getMethod("selectedCode");
                        Class<?> extensions = Class.forName("com.dragonminez.champions.api.language.ChampionsLanguageClientExtensions",
                                false, ChampionsLanguageBridge.class.getClassLoader());
                        registerListener = extensions.getMethod("registerLanguageListener", String.class, Consumer.class);
                        registerAccessory = extensions.getMethod("registerPauseAccessory", String.class, Consumer.class);
                        // Optional integration: resolved reflectively so the Champions mod is not a hard dependency.
                        registerListener.invoke(null, "championscore", (Consumer<String>) ignored -> {
                            if (ChatTranslatorFeature.enabled()) ChatTranslatorEngine.instance().languageChanged();
                        });
                        registerAccessory.invoke(null, "championscore", (Consumer<Object>) ChatTranslatorPauseAccessory::attach);
                    } catch (ReflectiveOperationException | LinkageError ignored) {
                        // Any failure leaves all three handles null, which makes selectedLanguage
                        // fall back to the game setting.
                        selectedCode = null;
                        registerListener = null;
                        registerAccessory = null;
                    }
                    searched = true;
                }
            }
        }
        try {
            // A non-String result or an exception thrown by the manager yields null instead of
            // propagating.
            Object value = selectedCode == null ? null : selectedCode.invoke(null);
            return value instanceof String string ? string : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }
}
