// Stand-in for conceal's Entity (a name the data is bound to); part of the javax.crypto stand-in.
package com.facebook.crypto;

import java.nio.charset.StandardCharsets;

public class Entity {
    private final byte[] bytes;

    private Entity(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Entity create(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Entity name must not be null");
        }
        return new Entity(name.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
