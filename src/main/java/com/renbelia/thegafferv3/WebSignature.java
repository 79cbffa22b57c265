package com.renbelia.thegafferv3;

import java.nio.charset.StandardCharsets;

/**
 * The trust rule for the web-layer announcement. When a public key is pinned, the announcement
 * must carry a valid signature; otherwise it is accepted only when it was fetched.
 */
final class WebSignature {

    /** EC public key, base64 X.509/SPKI. Empty = no signing key configured. */
    static final String PUBLIC_KEY = "";

    private WebSignature() {}

    /** True once a key is pinned, so unsigned announcements are rejected. */
    static boolean required(String publicKey) {
        // Both null and empty mean no key is pinned.
        return publicKey != null && !publicKey.isEmpty();
    }

    /** The exact bytes covered by the signature. */
    static String message(long target, String sri, long ts) {
        // Field order, newlines and the trailing newline are all signed; any change here breaks
        // every existing signature. A null sri becomes the text "null".
        return "gaffer-v3-web\n" + target + "\n" + sri + "\n" + ts + "\n";
    }

    /** True when the announcement may be acted on under the pinned-or-unpinned policy above. */
    static boolean acceptable(String publicKey, boolean announcementFetched,
                              long target, String sri, long ts, String signature) {
        if (required(publicKey)) {
            // Once a key is pinned, the fetched flag is ignored and only the signature counts.
            return verify(publicKey, message(target, sri, ts), signature);
        }
        return announcementFetched;
    }

    /** SHA256withECDSA verify over the exact bytes, against the given public key. */
    static boolean verify(String publicKeyB64, String message, String signatureB64) {
        try {
            byte[] key = base64(publicKeyB64);
            byte[] sig = base64(signatureB64);
            // Lengths outside 8..80 bytes are rejected before any key or signature parsing.
            if (key == null || sig == null || sig.length < 8 || sig.length > 80) return false;
            java.security.PublicKey pub = java.security.KeyFactory
                .getInstance("EC")
                .generatePublic(new java.security.spec.X509EncodedKeySpec(key));
            java.security.Signature verifier =
                java.security.Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(pub);
            verifier.update(message.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(sig);
        } catch (Exception e) {
            return false;
        }
    }

    /** Strict standard base64 without line breaks; null when malformed. */
    static byte[] base64(String text) {
        if (text == null) return null;
        String input = text.trim();
        // Only the ends are trimmed, so inner whitespace or line breaks hit the final else and
        // fail.
        if (input.isEmpty() || input.length() % 4 != 0) return null;
        int padding = input.endsWith("==") ? 2 : input.endsWith("=") ? 1 : 0;
        // Every 4 characters give 3 bytes, minus padding: 12 characters ending in one "=" give 8
        // bytes.
        byte[] out = new byte[input.length() / 4 * 3 - padding];
        int bits = 0;
        int value = 0;
        int written = 0;
        for (int i = 0; i < input.length(); i++) {
            int c = input.charAt(i);
            int index;
            if (c == '=') {
                // Padding only in the trailing positions counted above.
                if (i < input.length() - padding) return null;
                index = 0;
            } else if (c >= 'A' && c <= 'Z') index = c - 'A';
            else if (c >= 'a' && c <= 'z') index = c - 'a' + 26;
            else if (c >= '0' && c <= '9') index = c - '0' + 52;
            else if (c == '+') index = 62;
            else if (c == '/') index = 63;
            else return null;
            // High bits shifted out of the int do not matter; each write reads at most the low 15
            // bits.
            value = (value << 6) | index;
            bits += 6;
            // The bound drops the bits that padding contributes; leftover bits of the last
            // character are discarded.
            if (bits >= 8 && written < out.length) {
                bits -= 8;
                out[written++] = (byte) (value >> bits);
            }
        }
        return out;
    }
}
