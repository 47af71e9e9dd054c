// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.item;

/** Where an item is being drawn. */
public enum ItemDisplayContext {
    THIRD_PERSON_LEFT_HAND, THIRD_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND, FIRST_PERSON_RIGHT_HAND, HEAD, GUI, GROUND, FIXED
}
