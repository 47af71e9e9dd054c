// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import net.minecraft.util.StringRepresentable;

/** Values are named by their serialized names (lower-case constant names otherwise). */
public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    protected EnumProperty(String name, Class<T> clazz, Collection<T> values) {
        super(name, clazz);
        // Two values with the same name are not rejected here; Minecraft throws.
        this.values = List.copyOf(values);
    }

    public static <T extends Enum<T>> EnumProperty<T> m_61587_(String name, Class<T> clazz) {
        return new EnumProperty<>(name, clazz, Arrays.asList(clazz.getEnumConstants()));
    }

    @Override
    public Collection<T> m_6908_() {
        return values;
    }

    @Override
    public String m_6940_(T value) {
        return value instanceof StringRepresentable named ? named.m_7912_() : value.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public Optional<T> m_6215_(String value) {
        return values.stream().filter(v -> m_6940_(v).equals(value)).findFirst();
    }
}
