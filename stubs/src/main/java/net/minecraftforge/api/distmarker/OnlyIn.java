// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.api.distmarker;

public @interface OnlyIn {}
