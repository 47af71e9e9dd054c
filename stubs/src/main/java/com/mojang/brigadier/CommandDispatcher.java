// Stand-in for brigadier, written from this project's calls.
package com.mojang.brigadier;

public class CommandDispatcher<S> {}
