// Stand-in for brigadier, written from this project's calls.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** The texts offered for the word being typed. */
public class Suggestions {
    private final List<String> list;
    public Suggestions(List<String> list) { this.list = List.copyOf(list); }}
