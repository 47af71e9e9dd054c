// Stand-in for authlib, written from this project's calls.
package com.mojang.authlib.properties;

public class Property {
    private final String name;
    private final String value;
    private final String signature;

    /**
     * Unsigned only; authlib also takes a signature.
     */
    public Property(String name, String value) {
        this.name = name;
        this.value = value;
        this.signature = null;
    }

    public String getValue() { return value; }
    public String getSignature() { return signature; }
}
