/*
 * Wraps Sha1Hasher.sha1 and turns its checked encoding and algorithm exceptions into
 * IllegalStateException with the cause kept, so callers need no try block and either failure
 * surfaces unchecked.
 */
package com.renralia.companion.account.util;

import com.renralia.companion.common.Sha1Hasher;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * Turns a password into the form sent to the account server: its SHA-1 in lowercase hex.
 */
public class PasswordHasher {

    public static String hash(String password) {
        try {
            return Sha1Hasher.sha1(password);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
