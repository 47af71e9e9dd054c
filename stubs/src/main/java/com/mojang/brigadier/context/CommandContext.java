// Stand-in for brigadier, written from this project's calls.
package com.mojang.brigadier.context;

public class CommandContext<S> {}
