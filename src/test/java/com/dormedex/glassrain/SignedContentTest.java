/*
 * Feeds manifests to parseAndVerify and checks the reason each is rejected with. The bundled
 * manifest must pass and edits to it must fail the signature check, while hand-built unsigned
 * manifests must fail on their file list.
 */
package com.dormedex.glassrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest rules of parseAndVerify, under the development key. */
@RunWith(RobolectricTestRunner.class)
public class SignedContentTest {
    /**
     * A file entry whose 64-hex-digit digest and size of 10 belong to no real file.
     */
    private static final String INDEX =
            "{\"path\":\"index.html\",\"sha256\":\"" + "ab".repeat(32) + "\",\"size\":10}";

    private final SignedContent content = new SignedContent(RuntimeEnvironment.getApplication(),
            MainActivity.HOST, MainActivity.PUBLIC_KEY, new HashMap<>());

    /**
     * The placeholder signature AAAA cannot verify, so when one of these manifests gets a
     * file-list reason, that rule was checked before the signature.
     */
    private static String unsigned(String... entries) {
        return "{\"build\":1,\"version\":\"1.0\",\"signature\":\"AAAA\",\"files\":["
                + String.join(",", entries) + "]}";
    }

    private void assertRejected(String reason, String manifest) {
        try {
            content.parseAndVerify(manifest.getBytes(StandardCharsets.UTF_8));
            fail("accepted, expected " + reason);
        } catch (SignedContent.Rejected r) {
            assertEquals(reason, r.getMessage());
        }
    }

    @Test
    public void manifestRules() throws Exception {
        String bundled = new String(MainActivityTest.read(RuntimeEnvironment.getApplication().getAssets()
                .open("web/updates/manifest.json")), StandardCharsets.UTF_8);
        SignedContent.Manifest m = content.parseAndVerify(bundled.getBytes(StandardCharsets.UTF_8));
        assertEquals(1, m.build);
        assertEquals("1.0", m.version);

        assertRejected("bad-signature", bundled.replace("\"1.0\"", "\"1.1\""));
        // The pattern needs the bundled file's spacing, "signature": "...". If it matched nothing,
        // the unchanged manifest would be accepted and the test would fail.
        assertRejected("bad-signature", bundled.replaceAll("\"signature\": \"[^\"]*\"", "\"signature\": \"AAAA\""));
        // Removes the field together with the comma before it, so the JSON stays well formed.
        assertRejected("missing-signature", bundled.replaceAll(",\\s*\"signature\": \"[^\"]*\"", ""));
        assertRejected("bad-path", unsigned(INDEX, INDEX.replace("index.html", "a..b.html")));
        // The reason carries the offending path after a space.
        assertRejected("not-web-content lib/x.so", unsigned(INDEX, INDEX.replace("index.html", "lib/x.so")));
        assertRejected("no-index", unsigned(INDEX.replace("index.html", "page.html")));
        assertRejected("duplicate-path", unsigned(INDEX, INDEX));
    }
}
