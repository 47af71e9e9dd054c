// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Block states as text: {@code namespace:id[name=value,...]}. */
public class BlockStateParser {
    private BlockStateParser() {}

    private static CommandSyntaxException error(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text)).create();
    }

    /** serialize(BlockState). */
    public static String m_116769_(BlockState state) {
        StringBuilder b = new StringBuilder(String.valueOf(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_())));
        if (!state.m_61147_().isEmpty()) {
            b.append('[');
            boolean first = true;
            for (Property<?> p : state.m_61147_()) {
                if (!first) b.append(',');
                first = false;
                b.append(p.m_61708_()).append('=').append(valueName(state, p));
            }
            b.append(']');
        }
        return b.toString();
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> p) {
        return p.m_6940_(state.m_61143_(p));
    }

    /** parseForBlock(lookup, text, allowNbt). */
    public static BlockResult m_245437_(HolderLookup<Block> blocks, String text, boolean allowNbt) throws CommandSyntaxException {
        // allowNbt is never read, so this stub parses no {nbt} part, whereas Minecraft reads one
        // when it is allowed and keeps it in the result.
        String s = text.trim();
        int bracket = s.indexOf('[');
        String id = bracket < 0 ? s : s.substring(0, bracket);
        ResourceLocation location = ResourceLocation.m_135820_(id);
        if (location == null) throw error("Invalid ID: " + id);
        Block block = blocks.get(location).orElseThrow(() -> error("Unknown block type '" + location + "'"));
        BlockState state = block.m_49966_();
        if (bracket >= 0) {
            if (!s.endsWith("]")) throw error("Expected closing ] for block state properties");
            String inside = s.substring(bracket + 1, s.length() - 1).trim();
            if (!inside.isEmpty()) {
                for (String pair : inside.split(",")) {
                    int eq = pair.indexOf('=');
                    if (eq < 0) throw error("Expected value for property '" + pair.trim() + "' on block " + location);
                    String name = pair.substring(0, eq).trim(), value = pair.substring(eq + 1).trim();
                    Property<?> property = null;
                    for (Property<?> p : state.m_61147_()) if (p.m_61708_().equals(name)) property = p;
                    if (property == null) throw error("Block " + location + " does not have property '" + name + "'");
                    // A property named twice just takes its last value here, whereas Minecraft
                    // rejects the repeat with a syntax error.
                    state = with(state, property, value, location);
                }
            }
        }
        return new BlockResult(state);
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> p, String value, ResourceLocation block) throws CommandSyntaxException {
        Optional<T> parsed = p.m_6215_(value);
        if (parsed.isEmpty()) throw error("Block " + block + " does not accept '" + value + "' for " + p.m_61708_() + " property");
        return state.m_61124_(p, parsed.get());
    }

    /** The parse result; f_234748_ is the block state. */
    public record BlockResult(BlockState f_234748_) {}
}
