// Stand-in for Minecraft, written from this project's calls.
package com.mojang.logging;

public class LogUtils {}
