/*
 * Four prompt directions, each carrying a fixed integer id: FORWARD 0, LEFT 1, BACK 2, RIGHT 3.
 */
package com.melvora.core.api.model;

public enum PromptDirection {
    FORWARD(0), LEFT(1), BACK(2), RIGHT(3);

    private final int id;

    PromptDirection(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }

    public static PromptDirection fromId(int id) {
        for (PromptDirection value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        // Any id outside 0 to 3 falls through the scan and yields null.
        return null;
    }
}
