// Stand-in for brigadier, written from this project's calls.
package com.mojang.brigadier;

public class LiteralMessage implements Message {
    private final String string;
    public LiteralMessage(String string) { this.string = string; }
    public String getString() { return string; }
    public String toString() { return string; }
}
