// Stand-in for brigadier, written from this project's calls.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();
    int getCursor();
}
