/*
 * Stand-in for AmneziaWG's tunnel library (not served): an X25519 key pair. The public key is
 * the private scalar times the base point 9, worked out with the JDK's X25519.
 */
package org.amnezia.awg.crypto;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;

import javax.crypto.KeyAgreement;

public final class KeyPair {
    private final Key privateKey;
    private final Key publicKey;

    /** A fresh random private key, clamped as X25519 asks. */
    public KeyPair() {
        this(random());
    }

    public KeyPair(Key privateKey) {
        this.privateKey = privateKey;
        try {
            KeyFactory factory = KeyFactory.getInstance("X25519");
            KeyAgreement agreement = KeyAgreement.getInstance("X25519");
            agreement.init(factory.generatePrivate(
                    new XECPrivateKeySpec(NamedParameterSpec.X25519, privateKey.getBytes())));
            agreement.doPhase(factory.generatePublic(
                    new XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9))), true);
            publicKey = Key.fromBytes(agreement.generateSecret());
        } catch (GeneralSecurityException error) {
            throw new IllegalArgumentException(error);
        }
    }

    private static Key random() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        bytes[0] &= (byte) 248;
        bytes[31] &= (byte) 127;
        bytes[31] |= (byte) 64;
        return Key.fromBytes(bytes);
    }

    public Key getPrivateKey() {
        return privateKey;
    }

    public Key getPublicKey() {
        return publicKey;
    }
}
