/*
 * Runs SignedContent's update check against a MockWebServer over HTTPS on localhost. build makes a
 * signed manifest for build n out of the bundled index.html plus page.html. The dispatcher serves
 * that manifest and the page bytes, records each request target and can hold the page download on
 * a latch. checked starts a check on a fresh SignedContent and polls until it reports, and tests
 * then assert the result, the requests made, and applyPending and activeBuild.
 */
package com.dormedex.glassrain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Update check, staging and apply-on-reopen against an HTTPS content server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /** The development key's private half (seed) for MainActivity.PUBLIC_KEY. */
    static final String DEV_KEY_SEED = "RG2FG6R+LEBlIRPpP0trBWLAAcrjHOvIzs1I1UQ2OLM=";

    private static final byte[] PAGE = "<p>page of build 2</p>".getBytes(StandardCharsets.UTF_8);

    private final Context app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * The dispatcher adds to it on server threads while the test thread reads it, hence a
     * copy-on-write list.
     */
    private final List<String> requested = new CopyOnWriteArrayList<>();
    /**
     * Set by the test thread and read by the dispatcher; while null, a manifest request gets a
     * 404.
     */
    private volatile byte[] manifest;
    private volatile byte[] page = PAGE;
    /**
     * A count of zero lets await return at once; a test swaps in a count of 1 to stall the page
     * download until countDown.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);

    @Before
    public void startServer() throws Exception {
        HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory());
        // This sets the process-wide default for HttpsURLConnection, so connections without their
        // own factory trust only this certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(localhost.certificate()).build().sslSocketFactory());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                requested.add(request.getTarget());
                // encodedPath drops the query, so "/page?b=2" is served as "/page", while
                // requested keeps the full target.
                String path = request.getUrl().encodedPath();
                byte[] body = path.equals("/updates/manifest.json") ? manifest : path.equals("/page") ? page : null;
                // This is a reference comparison, so only the page body waits on the current
                // latch, for at most 30 s.
                if (body == page) hold.await(30, TimeUnit.SECONDS);
                if (body == null) return new MockResponse.Builder().code(404).build();
                return new MockResponse.Builder().body(new Buffer().write(body)).build();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Build n: the bundled index.html unchanged, plus page.html, signed with the given seed. */
    private byte[] build(long n, byte[] seed) throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("index.html", MainActivityTest.read(app.getAssets().open("web/index.html")));
        files.put("page.html", PAGE);
        List<SignedContent.Entry> entries = new ArrayList<>();
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            StringBuilder hex = new StringBuilder();
            // Two lowercase hex digits per byte, 64 characters for a SHA-256 digest.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(f.getValue())) hex.append(String.format("%02x", b));
            entries.add(new SignedContent.Entry(f.getKey(), hex.toString(), f.getValue().length));
        }
        // The version is n plus ".0", e.g. "2.0" for build 2; the signature covers exactly this
        // payload's UTF-8 bytes.
        String payload = SignedContent.payload(n, n + ".0", entries);
        byte[] msg = payload.getBytes(StandardCharsets.UTF_8);
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, new Ed25519PrivateKeyParameters(seed, 0));
        signer.update(msg, 0, msg.length);
        String sig = Base64.encodeToString(signer.generateSignature(), Base64.NO_WRAP);
        // Swaps the payload's final character, its closing brace, for a signature field, so the
        // signed bytes are the manifest without that field.
        return (payload.substring(0, payload.length() - 1) + ",\"signature\":\"" + sig + "\"}")
                .getBytes(StandardCharsets.UTF_8);
    }

    /** A SignedContent for the test server, after one finished update check. */
    private SignedContent checked() throws Exception {
        // The host carries the server's port, and the development public key means a seed other
        // than DEV_KEY_SEED fails verification.
        SignedContent c = new SignedContent(app, "localhost:" + server.getPort(), MainActivity.PUBLIC_KEY, new HashMap<>());
        c.checkForUpdate();
        // Waits up to 300 × 100 ms = 30 s for the check to leave "none".
        for (int i = 0; i < 300 && c.lastResult().equals("none"); i++) Thread.sleep(100);
        return c;
    }

    @Test
    public void updateIsStagedAndServedAfterReopen() throws Exception {
        manifest = build(2, Base64.decode(DEV_KEY_SEED, Base64.DEFAULT));
        SignedContent c = checked();
        assertEquals("staged 2", c.lastResult());
        // page.html is fetched at its URL path with the build number as the query.
        assertTrue(requested.contains("/page?b=2"));
        // The test asserts that no request with a query went to the root path; index.html's bytes
        // equal the bundled copy.
        assertFalse(requested.stream().anyMatch(t -> t.startsWith("/?")));

        assertTrue(c.applyPending());
        assertEquals(2, c.activeBuild());

        // The restart: a new MainActivity serves the staged build.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh MainActivity with its own SignedContent still serves build 2, so the applied
        // build outlasts the instance that staged it.
        WebResourceResponse r = MainActivityTest.load(activity, "GET", "https://localhost/page.html");
        assertEquals("2", r.getResponseHeaders().get("X-DormeDex-Content-Build"));
        assertArrayEquals(PAGE, MainActivityTest.read(r.getData()));
        // The page's own URL, as urlPath() gives it.
        r = MainActivityTest.load(activity, "GET", "https://localhost/page");
        assertEquals("text/html", r.getMimeType());
        assertArrayEquals(PAGE, MainActivityTest.read(r.getData()));
    }

    @Test
    public void stagedBuildWaitsForRunningCheck() throws Exception {
        byte[] devKey = Base64.decode(DEV_KEY_SEED, Base64.DEFAULT);
        manifest = build(2, devKey);
        SignedContent c = checked();
        assertEquals("staged 2", c.lastResult());

        // A second check, for build 3, held while it downloads page.html.
        Thread.sleep(5_000);
        manifest = build(3, devKey);
        // From here the page download blocks until countDown.
        hold = new CountDownLatch(1);
        c.checkForUpdate();
        // Polls for the build-3 page request, so the check is known to be mid-download.
        for (int i = 0; i < 300 && !requested.contains("/page?b=3"); i++) Thread.sleep(100);
        // While that check runs, the staged build 2 is not applied.
        assertFalse(c.applyPending());
        hold.countDown();
        for (int i = 0; i < 300 && c.lastResult().equals("staged 2"); i++) Thread.sleep(100);
        assertEquals("staged 3", c.lastResult());
        assertTrue(c.applyPending());
        // Build 3 replaced the staged build 2, so the active build goes from 1 straight to 3.
        assertEquals(3, c.activeBuild());
    }

    @Test
    public void refusedUpdatesKeepActiveBuild() throws Exception {
        // A random 32-byte seed gives a key other than the development one, so that manifest fails
        // its signature.
        byte[] otherKey = new byte[32];
        new SecureRandom().nextBytes(otherKey);
        byte[] tampered = PAGE.clone();
        // Changes one byte but not the length, so the size still matches and only the hash
        // differs.
        tampered[3] = 'P';
        byte[] devKey = Base64.decode(DEV_KEY_SEED, Base64.DEFAULT);
        Object[][] cases = {
                {build(2, otherKey), PAGE, "rejected bad-signature"},
                {build(2, devKey), tampered, "rejected bad-hash page.html"},
        };
        for (Object[] refused : cases) {
            manifest = (byte[]) refused[0];
            page = (byte[]) refused[1];
            SignedContent c = checked();
            assertEquals(refused[2], c.lastResult());
            assertEquals(1, c.activeBuild());
            // A refused build leaves nothing at signed-content/b2 in the files directory.
            assertFalse(new File(app.getFilesDir(), "signed-content/b2").exists());
            assertFalse(c.applyPending());
        }
    }

    @Test
    public void notNewerBuildKeepsCurrent() throws Exception {
        // The bundled manifest is build 1, equal to the active build, so the check reports it as
        // current instead of staging it.
        manifest = MainActivityTest.read(app.getAssets().open("web/updates/manifest.json"));
        assertEquals("current 1", checked().lastResult());
    }
}
