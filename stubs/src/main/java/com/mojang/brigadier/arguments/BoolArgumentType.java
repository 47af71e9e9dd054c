// Stand-in for brigadier, written from this project's calls.
package com.mojang.brigadier.arguments;

public class BoolArgumentType {}
