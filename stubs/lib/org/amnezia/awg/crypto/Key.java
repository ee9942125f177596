/*
 * Stand-in for AmneziaWG's tunnel library (not served): a 32-byte Curve25519 key with its Base64
 * form.
 */
package org.amnezia.awg.crypto;

import java.util.Arrays;
import java.util.Base64;

public final class Key {
    private final byte[] key;

    private Key(byte[] key) {
        this.key = key.clone();
    }

    public static Key fromBytes(byte[] bytes) {
        if (bytes.length != 32) throw new IllegalArgumentException("A key has 32 bytes");
        return new Key(bytes);
    }

    /**
     * Bad Base64 or a wrong length throws IllegalArgumentException here, where the library throws
     * its checked KeyFormatException.
     */
    public static Key fromBase64(String text) {
        return fromBytes(Base64.getDecoder().decode(text));
    }

    public byte[] getBytes() {
        return key.clone();
    }

    public String toBase64() {
        return Base64.getEncoder().encodeToString(key);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Key && Arrays.equals(key, ((Key) other).key);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(key);
    }
}
