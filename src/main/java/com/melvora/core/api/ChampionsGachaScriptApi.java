/*
 * Scalar, string-only entry points for scripts that mostly forward to the Java gacha, weighting
 * and UI APIs. The two preview methods reach the Bukkit server only by reflection and turn a
 * Bukkit or Skript item into a Base64 string of the native item encoded by UiItemStackCodec. Any
 * reflective, runtime or linkage failure yields an empty string rather than an exception, so
 * scripts check for "" instead of catching errors.
 */
package com.melvora.core.api;

import com.melvora.core.api.gacha.GachaWeights;
import com.melvora.core.api.ui.UiItemStackCodec;

import java.lang.reflect.Method;
import java.util.Base64;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** String ABI for scripts; use {@link ChampionsGachaApi} for Java sources. */
public final class ChampionsGachaScriptApi {
    private ChampionsGachaScriptApi(){}
    /** Returns a compact Base64 display preview for a Bukkit or Skript item, or an empty string. */
    public static String itemPreview(@org.jetbrains.annotations.Nullable Object value) {
        // A null input short-circuits to the empty string that also marks every other failure.
        if (value == null) return "";
        try {
            Object item = value;
            // Skript values are reduced to one concrete item by reflectively calling their
            // getRandom method before conversion.
            if (item.getClass().getName().startsWith("ch.njol.skript.")) item = item.getClass().getMethod("getRandom").invoke(item);
            // The CraftItemStack class is located in the same package as the running server
            // implementation, so no Bukkit class is needed at compile time.
            Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
            Object server = bukkit.getMethod("getServer").invoke(null);
            Class<?> craft = Class.forName(server.getClass().getPackageName() + ".inventory.CraftItemStack");
            // The first public asNMSCopy overload whose single parameter accepts the item does the
            // conversion; later overloads are never tried.
            for (Method method : craft.getMethods()) if (method.getName().equals("asNMSCopy") && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(item)) {
                Object converted = method.invoke(null, item);
                // A non-ItemStack result or an empty stack gives "".
                if (!(converted instanceof ItemStack stack) || stack.m_41619_()) return "";
                byte[] encoded = UiItemStackCodec.encode(stack);
                // The 2400-byte cap applies to the codec output before Base64, so a returned
                // string is at most 3200 characters; larger items give "".
                return encoded.length <= 2400 ? Base64.getEncoder().encodeToString(encoded) : "";
            }
            // Reached when no asNMSCopy overload accepts the item.
            return "";
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) { return ""; }
    }

    /**
     * Byte cap on the encoded icon before Base64, so icons are at most 684 characters.
     */
    private static final int MAX_ICON_BYTES = 512;

    /** Returns a single-item icon snapshot without name, lore or gameplay tags. */
    public static String itemIconPreview(@org.jetbrains.annotations.Nullable Object value){
        if(value==null) return "";
        // Same Skript unwrapping and CraftItemStack lookup as itemPreview.
        try{Object item=value;if(item.getClass().getName().startsWith("ch.njol.skript.")) item=item.getClass().getMethod("getRandom").invoke(item);Object server=Class.forName("org.bukkit.Bukkit").getMethod("getServer").invoke(null);Class<?> craft=Class.forName(server.getClass().getPackageName()+".inventory.CraftItemStack");
            // The converted stack is copied with count 1 and its tag copied before
            // AttributeModifiers, CanDestroy, CanPlaceOn and RepairCost are removed; a compound
            // "display" (tag type 10) loses Name and Lore and is dropped if that leaves it empty,
            // and an empty tag is replaced by null.
            for(Method method:craft.getMethods()) if(method.getName().equals("asNMSCopy")&&method.getParameterCount()==1&&method.getParameterTypes()[0].isInstance(item)){Object converted=method.invoke(null,item);if(!(converted instanceof ItemStack stack)||stack.m_41619_())return "";ItemStack icon=stack.m_41777_();icon.m_41764_(1);CompoundTag original=icon.m_41783_();if(original!=null){CompoundTag cleaned=original.m_6426_();cleaned.m_128473_("AttributeModifiers");cleaned.m_128473_("CanDestroy");cleaned.m_128473_("CanPlaceOn");cleaned.m_128473_("RepairCost");if(cleaned.m_128425_("display",10)){CompoundTag display=cleaned.m_128469_("display");display.m_128473_("Name");display.m_128473_("Lore");if(display.m_128456_())cleaned.m_128473_("display");}icon.m_41751_(cleaned.m_128456_()?null:cleaned);}byte[] encoded=UiItemStackCodec.encode(icon);return encoded.length<=MAX_ICON_BYTES?Base64.getEncoder().encodeToString(encoded):"";}return "";}
        catch(ReflectiveOperationException|RuntimeException|LinkageError unavailable){return "";}
    }

    /** Adds playback controls to a presentation. */
    public static String withPlaybackControls(String presentation, boolean allowSkip, boolean allowNext,
            boolean clickToAdvance, double transitionSeconds){
        // Pure delegation; argument checks happen in ChampionsGachaApi.
        return ChampionsGachaApi.withPlaybackControls(presentation,allowSkip,allowNext,clickToAdvance,
                transitionSeconds);
    }

    public static String withFont(String presentation,String fontId){return ChampionsGachaApi.withFont(presentation,fontId);}

    public static String browserDocument(String catalog,String action){return ChampionsGachaApi.browserDocument(catalog,action);}
    public static String cinematicDocument(String presentation,String returnAction){return ChampionsGachaApi.cinematicDocument(presentation,returnAction);}

    /** Picks a weighted entry from the pool. */
    public static String pickWeighted(String poolJson,boolean pityOnly){return GachaWeights.pick(poolJson,pityOnly);}
    public static String odds(String poolJson,boolean pityOnly){return GachaWeights.odds(poolJson,pityOnly);}

    /**
     * The staged node is returned through its toString form so scripts only ever receive strings.
     */
    public static String stage(String nodeId,String presentationJson){return ChampionsGachaApi.stage(nodeId,presentationJson).toString();}
    public static String withPresentation(String document,String nodeId,String presentationJson){return ChampionsGachaApi.withPresentation(document,nodeId,presentationJson);}

    // Generic UI delegation.
    public static String register(String id,String document,String actions,ChampionsUiScriptApi.Callback callback){
        return ChampionsUiScriptApi.register(id,document,actions,callback);
    }
    public static String unregister(String token){return ChampionsUiScriptApi.unregister(token);}
    public static String open(String player,String definition){return ChampionsUiScriptApi.open(player,definition);}
    public static String update(String player,String session,String document){return ChampionsUiScriptApi.update(player,session,document);}
    /**
     * Overlay calls map onto the UI script HUD calls, with the slot passed through unchanged.
     */
    public static String overlay(String player,int slot,String definition,String document){
        return ChampionsUiScriptApi.showHud(player,slot,definition,document);
    }
    public static String hideOverlay(String player,int slot){return ChampionsUiScriptApi.hideHud(player,slot);}
}
