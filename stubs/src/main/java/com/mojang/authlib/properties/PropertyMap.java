// Stand-in for authlib, written from this project's calls.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Properties by name; a name may hold several. */
public class PropertyMap {
    private final Map<String, List<Property>> map = new LinkedHashMap<>();

    public boolean put(String name, Property property) {
        return map.computeIfAbsent(name, k -> new ArrayList<>()).add(property);
    }

    public Collection<Property> get(String name) { return map.getOrDefault(name, List.of()); }
}
