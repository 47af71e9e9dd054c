// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.item;

public interface TooltipFlag {
    boolean m_7050_();

    record Default(boolean advanced, boolean creative) implements TooltipFlag {
        /** NORMAL */
        public static final Default f_256752_ = new Default(false, false);
        /** ADVANCED */
        public static final Default f_256730_ = new Default(true, false);

        @Override
        public boolean m_7050_() {
            return advanced;
        }
    }
}
