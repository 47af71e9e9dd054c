// Stand-in for Minecraft, written from this project's calls.
package com.mojang.blaze3d.platform;

public class InputConstants {}
