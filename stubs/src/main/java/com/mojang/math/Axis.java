// Stand-in for Minecraft, written from this project's calls.
package com.mojang.math;

public interface Axis {}
