/*
 * Tests rebuilding a JWS whose payload was sent apart from it. It signs a JSON body with a fresh
 * RSA key and splits the compact token into its header, payload and signature. A fake
 * CacheResponse then returns the body together with a jws-signature header that has an empty
 * middle part. The rebuilt token must match the original and verify against the public key, which
 * is given as MIME Base64 text.
 */
package com.ralnotor.troposphere.utils.auth;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ralnotor.troposphere.cache.CacheResponse;

import io.jsonwebtoken.Jwts;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    @Test
    public void aDetachedSignatureIsRebuiltIntoATokenThatTheBase64PublicKeyVerifies() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        String body = "{\"status\":\"valid\",\"order\":\"A-7\"}";
        // The split gives three parts: header, payload and signature.
        String[] token = Jwts.builder().content(body).signWith(keys.getPrivate()).compact().split("\\.");
        CacheResponse response = new CacheResponse(null, body.getBytes(UTF_8), 200) {
            @Override
            public String getHeader(String name) {
                // The header name is matched case-insensitively, and the value is the detached
                // form "header..signature".
                return "jws-signature".equalsIgnoreCase(name) ? token[0] + ".." + token[2] : null;
            }
        };

        // The MIME encoder wraps its output into lines, so toPublicKey must accept line-broken
        // Base64 of the X.509 key bytes.
        PublicKey key = AuthKt.toPublicKey(Base64.getMimeEncoder().encodeToString(keys.getPublic().getEncoded()));
        String rebuilt = AuthKt.createTokenFromDetached(response);
        assertEquals(String.join(".", token), rebuilt);
        assertEquals("A-7", Jwts.parser().verifyWith(key).build().parseSignedClaims(rebuilt).getPayload().get("order"));
        // A string with a single dot lacks the empty payload part and is refused.
        assertThrows(IllegalArgumentException.class, () -> AuthKt.createTokenFromDetached(token[0] + "." + token[2], body));
    }
}
