/*
 * Tests `WebSignature` against real ECDSA signatures made with a freshly generated P-256 key. The
 * public key is passed as Base64 of its X.509 encoding. The signed text is `WebSignature.message`
 * over the build, integrity string and third field, so `acceptable` must rebuild that same text.
 * It also checks `WebSignature`'s strict Base64 decoder against the JDK's.
 */
package com.renbelia.thegafferv3;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

import org.junit.Test;

public class WebSignatureTest {
    @Test
    public void pinnedKeyNeedsAValidSignatureOverEveryField() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        String key = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate());
        signer.update(WebSignature.message(42, "sha384-abc", 1000).getBytes(UTF_8));
        byte[] raw = signer.sign();
        String sig = Base64.getEncoder().encodeToString(raw);

        assertTrue(WebSignature.acceptable(key, false, 42, "sha384-abc", 1000, sig));
        // The fetched flag is true in these cases, yet changing any one field still fails, so a
        // pinned key overrides the flag.
        assertFalse(WebSignature.acceptable(key, true, 43, "sha384-abc", 1000, sig));
        assertFalse(WebSignature.acceptable(key, true, 42, "sha384-abd", 1000, sig));
        assertFalse(WebSignature.acceptable(key, true, 42, "sha384-abc", 1001, sig));
        // Flipping the lowest bit of the last signature byte must break verification.
        raw[raw.length - 1] ^= 1;
        assertFalse(WebSignature.acceptable(key, true, 42, "sha384-abc", 1000,
            Base64.getEncoder().encodeToString(raw)));
        assertFalse(WebSignature.acceptable(key, true, 42, "sha384-abc", 1000, null));

        // Unpinned, the fetched flag decides.
        assertTrue(WebSignature.acceptable("", true, 42, "sha384-abc", 1000, null));
        // Without a pinned key, even a valid signature is refused when the flag is false.
        assertFalse(WebSignature.acceptable(null, false, 42, "sha384-abc", 1000, sig));
    }

    @Test
    public void base64IsStrictStandardBase64() {
        for (String text : new String[] {"QQ==", "QUI=", "QUJD", "+/+/"}) {
            // For well-formed input the result must match the JDK decoder byte for byte, including
            // padding and "+/".
            assertArrayEquals(text, Base64.getDecoder().decode(text), WebSignature.base64(text));
        }
        // Outer whitespace is trimmed. An inner newline, padding in the middle, a length that is
        // not a multiple of four, URL-safe "-_" and the empty string all return null.
        assertArrayEquals("ABC".getBytes(UTF_8), WebSignature.base64(" QUJD\n"));
        assertNull(WebSignature.base64("QU\nJRA=="));
        assertNull(WebSignature.base64("QU=D"));
        assertNull(WebSignature.base64("QUJ"));
        assertNull(WebSignature.base64("QU-_"));
        assertNull(WebSignature.base64(""));
    }
}
