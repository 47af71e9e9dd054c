// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    public static class ItemDisplay extends Display {
        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }
    }

    public static class TextDisplay extends Display {
        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }
    }
}
