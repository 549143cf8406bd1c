/*
 * Serves a web app to an Android WebView from a file set described by an Ed25519-signed manifest.
 * Content comes either from app assets or from a downloaded build directory. The constructor picks
 * the newer verified source with loadBest, and intercept answers same-host requests from it.
 * checkForUpdate runs update on a background thread, which fetches and verifies a newer manifest,
 * copies each file with hash checks into a new directory, and stores it in pending. applyPending
 * then swaps pending into active and deletes the other build directories.
 */
package com.dormedex.glassrain;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves web content described by a manifest carrying an Ed25519 signature,
 * verified against the public key given to this class. Only files listed in a
 * verified manifest, with matching size and SHA-256, are ever rendered.
 *
 *  - bundled manifest.json + assets (shipped with the app) are always the floor,
 *  - a downloaded bundle only replaces it if its manifest verifies AND its build
 *    number is strictly higher,
 *  - a staged build only becomes active through applyPending(), never while a
 *    check is running.
 */
public final class SignedContent {
    public static final String TAG = "GootchContent";

    /**
     * Byte caps enforced by readAll on manifest downloads and reads.
     */
    private static final int MAX_MANIFEST = 512 * 1024;
    private static final int MAX_FILES = 400;
    /**
     * Per-entry and summed declared-size limits, 8 MiB and 24 MiB, checked in parseAndVerify
     * before any file is fetched.
     */
    private static final long MAX_FILE = 8L * 1024 * 1024;
    private static final long MAX_TOTAL = 24L * 1024 * 1024;

    /**
     * Relative path of slash-separated segments, each starting with a letter or digit. A leading
     * slash, empty segments and names like ".x" all fail. For example "css/app.css" matches but
     * "/app.css" and "a//b" do not.
     */
    private static final Pattern PATH = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._-]*(/[A-Za-z0-9][A-Za-z0-9._-]*)*$");
    /**
     * None of the allowed characters needs escaping, so the version can be pasted into payload()
     * verbatim.
     */
    private static final Pattern VERSION = Pattern.compile("^[A-Za-z0-9._+ -]{1,40}$");
    /**
     * Lowercase only, matching the hex that copyVerified builds, so an uppercase hash is rejected
     * at parse time rather than failing every comparison later.
     */
    private static final Pattern HEX64 = Pattern.compile("^[0-9a-f]{64}$");
    /** Only web content is ever accepted — never native binaries. */
    private static final Pattern WEB_TYPES = Pattern.compile("(?i)^.*\\.(html|js|mjs|css|json|webmanifest|svg|png|webp|jpe?g|gif|ico|txt|xml|wav|mp3|ogg|m4a|woff2?|ttf)$");

    /**
     * The message is a short reason code that ends up in lastResult as "rejected <code>".
     */
    public static final class Rejected extends Exception {
        Rejected(String msg) { super(msg); }
    }

    public static final class Entry {
        public final String path; public final String sha256; public final long size;
        Entry(String p, String s, long sz) { path = p; sha256 = s; size = sz; }
    }

    /**
     * byPath is filled once here for the lookups in intercept and update. Keys are unique because
     * parseAndVerify rejects duplicate paths.
     */
    public static final class Manifest {
        public final long build; public final String version;
        public final List<Entry> files;
        public final Map<String, Entry> byPath;
        Manifest(long build, String version, List<Entry> files) {
            this.build = build; this.version = version; this.files = files;
            Map<String, Entry> m = new HashMap<>();
            for (Entry e : files) m.put(e.path, e);
            this.byPath = m;
        }
    }

    /** What is currently being served. dir == null ⇒ the bundled APK floor. */
    private static final class Active {
        final Manifest m; final File dir;
        Active(Manifest m, File dir) { this.m = m; this.dir = dir; }
    }

    private final Context ctx;
    private final String host;
    /**
     * Raw public key bytes. root holds build directories named "b<build>", the "b<build>.part"
     * staging directories and the "current" pointer file.
     */
    private final byte[] pub;
    private final Map<String, String> extraHeaders;
    private final File root;

    private volatile Active active;   // serving now
    private volatile Active pending;  // downloaded+verified, waiting for next reopen
    private volatile String lastResult = "none";
    /**
     * checking is set while a background update runs. lastCheck is its start time in milliseconds,
     * used for the 5 s throttle.
     */
    private volatile boolean checking;
    private volatile long lastCheck;

    public SignedContent(Context ctx, String host, String pubKeyBase64, Map<String, String> extraHeaders) {
        this.ctx = ctx.getApplicationContext();
        this.host = host;
        this.pub = Base64.decode(pubKeyBase64, Base64.NO_WRAP);
        this.extraHeaders = extraHeaders;
        this.root = new File(this.ctx.getFilesDir(), "signed-content");
        this.root.mkdirs();
        // loadBest throws IllegalStateException when no verified content exists, so construction
        // fails rather than serving nothing.
        this.active = loadBest();
        Log.i(TAG, "ACTIVE build=" + active.m.build + " version=" + active.m.version
                + " source=" + (active.dir == null ? "bundled" : active.dir.getName()));
    }

    public long activeBuild() { return active.m.build; }
    public String activeVersion() { return active.m.version; }
    public String lastResult() { return lastResult; }

    /** Canonical bytes being signed. */
    static String payload(long build, String version, List<Entry> files) {
        // Sorts a copy, so Manifest.files keeps the order the manifest listed.
        List<Entry> sorted = new ArrayList<>(files);
        Collections.sort(sorted, (a, b) -> a.path.compareTo(b.path));
        StringBuilder sb = new StringBuilder();
        sb.append("{\"build\":").append(build).append(",\"files\":[");
        for (int i = 0; i < sorted.size(); i++) {
            Entry e = sorted.get(i);
            if (i > 0) sb.append(',');
            sb.append("{\"path\":\"").append(e.path)
              .append("\",\"sha256\":\"").append(e.sha256)
              .append("\",\"size\":").append(e.size).append('}');
        }
        sb.append("],\"version\":\"").append(version).append("\"}");
        return sb.toString();
    }

    /** Parse a manifest, enforce all constraints, verify the Ed25519 signature. */
    Manifest parseAndVerify(byte[] data) throws Rejected {
        final JSONObject o;
        try {
            o = new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new Rejected("bad-json");
        }

        String sigB64 = o.optString("signature", "");
        if (sigB64.isEmpty()) throw new Rejected("missing-signature");
        final byte[] sig;
        // Base64.decode throws IllegalArgumentException on malformed input, which is turned into a
        // rejection here.
        try { sig = Base64.decode(sigB64, Base64.DEFAULT); }
        catch (Exception e) { throw new Rejected("signature-encoding"); }

        // A missing or non-numeric build becomes -1 and fails the check below.
        long build = o.optLong("build", -1);
        String version = o.optString("version", "");
        if (build < 1) throw new Rejected("bad-build");
        if (!VERSION.matcher(version).matches()) throw new Rejected("bad-version");

        JSONArray arr = o.optJSONArray("files");
        if (arr == null || arr.length() == 0) throw new Rejected("no-files");
        if (arr.length() > MAX_FILES) throw new Rejected("too-many-files");

        List<Entry> files = new ArrayList<>();
        Map<String, Boolean> seen = new HashMap<>();
        long total = 0;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject fo = arr.optJSONObject(i);
            if (fo == null) throw new Rejected("bad-entry");
            String path = fo.optString("path", "");
            String sha = fo.optString("sha256", "");
            long size = fo.optLong("size", -1);
            // Besides the pattern, the contains check also rejects names such as "a..b".
            if (!PATH.matcher(path).matches() || path.contains("..")) throw new Rejected("bad-path");
            // These prefixes are where the manifest and version.json live on the server, so no
            // listed file may sit there.
            if (path.startsWith("download/") || path.startsWith("updates/"))
                throw new Rejected("bad-path");
            if (!WEB_TYPES.matcher(path).matches()) throw new Rejected("not-web-content " + path);
            if (!HEX64.matcher(sha).matches()) throw new Rejected("bad-hash-format");
            // Zero-length files are allowed.
            if (size < 0 || size > MAX_FILE) throw new Rejected("bad-size");
            // put returns the previous value, so a non-null result means the path was already
            // listed.
            if (seen.put(path, true) != null) throw new Rejected("duplicate-path");
            // At most 400 entries of 8 MiB each, so the sum cannot overflow a long.
            total += size;
            files.add(new Entry(path, sha, size));
        }
        if (total > MAX_TOTAL) throw new Rejected("bundle-too-large");
        // Required because "/" resolves to index.html in intercept.
        if (seen.get("index.html") == null) throw new Rejected("no-index");

        byte[] msg = payload(build, version, files).getBytes(StandardCharsets.UTF_8);
        if (!Ed25519Verify.verify(pub, msg, sig)) throw new Rejected("bad-signature");

        return new Manifest(build, version, files);
    }

    /** Validly-signed content at startup: the newer of the downloaded and the bundled build. */
    private Active loadBest() {
        Active bundled = null;
        Active downloaded = null;
        try {
            Manifest m = parseAndVerify(readAll(ctx.getAssets().open("web/updates/manifest.json"), MAX_MANIFEST));
            bundled = new Active(m, null);
        } catch (Exception e) {
            Log.e(TAG, "bundled manifest invalid: " + e.getMessage());
        }
        try {
            File cur = new File(root, "current");
            // The pointer holds just a directory name. readAll throws if it is longer than 64
            // bytes.
            String name = new String(readAll(new FileInputStream(cur), 64), StandardCharsets.UTF_8).trim();
            File d = new File(root, name);
            Manifest m = parseAndVerify(readAll(new FileInputStream(new File(d, ".manifest.json")), MAX_MANIFEST));
            for (Entry e : m.files) {
                File f = new File(d, e.path);
                // Only lengths are compared at startup, since hashes were checked when update
                // copied the files in. File.length() is 0 for a missing file, so a missing entry
                // with a nonzero size fails here.
                if (f.length() != e.size) throw new Rejected("missing-file " + e.path);
            }
            downloaded = new Active(m, d);
        } catch (Exception e) {
            // No pointer file yet is the normal state before any update has been staged, so it is
            // not logged.
            if (!(e instanceof FileNotFoundException))
                Log.w(TAG, "downloaded content not usable: " + e.getMessage());
        }
        // On equal builds the bundled content wins: with bundled 5 and downloaded 5 the assets are
        // served, and with downloaded 6 the download is.
        if (downloaded != null && (bundled == null || downloaded.m.build > bundled.m.build)) return downloaded;
        if (bundled != null) return bundled;
        throw new IllegalStateException("no valid content (bundled manifest missing)");
    }

    /** Promote a staged build if it is still newer than the active one. */
    public boolean applyPending() {
        Active p = pending;
        // Not while a check runs: cleanup() would delete the directory that check is writing.
        if (p == null || checking) return false;
        pending = null;
        if (p.m.build > active.m.build) {
            active = p;
            Log.i(TAG, "APPLIED build=" + p.m.build + " version=" + p.m.version + " on reopen");
            cleanup();
            return true;
        }
        return false;
    }

    /** Serve a request for a host asset from the active content (same-origin only). */
    public WebResourceResponse intercept(WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (!"https".equals(uri.getScheme()) || !host.equals(uri.getHost())) return null;
        String path = uri.getPath();
        if (path == null || path.isEmpty()) path = "/";
        // version.json is left to the network.
        if (path.equals("/download/version.json")) return null;
        if (!"GET".equals(request.getMethod()) && !"HEAD".equals(request.getMethod())) return null;
        // Directory URLs resolve to their index, e.g. "/section/" becomes "section/index.html",
        // and page URLs to their .html file below, e.g. "/page" becomes "page.html". This is the
        // inverse of urlPath().
        if (path.endsWith("/")) path += "index.html";
        String rel = path.substring(1);

        Active a = active;
        Entry e = a.m.byPath.get(rel);
        // Example: "/about" gives rel "about". If that is not listed but "about.html" is, rel
        // becomes "about.html".
        if (e == null && (e = a.m.byPath.get(rel + ".html")) != null) rel += ".html";
        if (e == null) return notFound();

        try {
            // Assets under "web/" mirror manifest paths, and downloaded builds keep the same
            // layout inside their directory.
            InputStream in = a.dir == null
                    ? ctx.getAssets().open("web/" + rel)
                    : new FileInputStream(new File(a.dir, rel));
            String mime = mime(rel);
            // Copies the shared map so per-response headers do not change it. The headers set
            // below override extras of the same name.
            Map<String, String> headers = new HashMap<>(extraHeaders);
            headers.put("Cache-Control", "no-cache");
            headers.put("X-Content-Type-Options", "nosniff");
            // Reports which build served the response.
            headers.put("X-DormeDex-Content-Build", String.valueOf(a.m.build));
            // Lets the service worker script register with a root scope.
            if (rel.equals("sw.js")) headers.put("Service-Worker-Allowed", "/");
            // Only text-like types get a charset. Images, audio and fonts get null.
            String enc = (mime.startsWith("text/") || mime.contains("json")
                    || mime.contains("javascript") || mime.contains("svg")) ? "utf-8" : null;
            return new WebResourceResponse(mime, enc, 200, "OK", headers, in);
        } catch (IOException ex) {
            return notFound();
        }
    }

    private static WebResourceResponse notFound() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", headers,
                new ByteArrayInputStream("Not found".getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Fixed answers for common web types come first. Other extensions, such as "ico" or "mp3", go
     * to MimeTypeMap, and anything unknown becomes "application/octet-stream".
     */
    static String mime(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".html")) return "text/html";
        if (p.endsWith(".js") || p.endsWith(".mjs")) return "text/javascript";
        if (p.endsWith(".css")) return "text/css";
        if (p.endsWith(".json")) return "application/json";
        if (p.endsWith(".webmanifest")) return "application/manifest+json";
        if (p.endsWith(".svg")) return "image/svg+xml";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".wav")) return "audio/wav";
        if (p.endsWith(".woff2")) return "font/woff2";
        String ext = p.lastIndexOf('.') >= 0 ? p.substring(p.lastIndexOf('.') + 1) : null;
        String guess = ext != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) : null;
        return guess != null ? guess : "application/octet-stream";
    }

    /** Throttled background check: fetch, verify, stage. */
    public void checkForUpdate() {
        long now = System.currentTimeMillis();
        if (checking || now - lastCheck < 5_000) return;
        // checking is set before the thread starts, which makes applyPending decline while the
        // update may still be writing directories.
        checking = true;
        lastCheck = now;
        new Thread(() -> {
            try {
                lastResult = update();
            } catch (Rejected r) {
                lastResult = "rejected " + r.getMessage();
                Log.w(TAG, "REJECT reason=" + r.getMessage() + "; keeping build=" + active.m.build);
            } catch (Exception e) {
                lastResult = "error " + e;
                Log.w(TAG, "update check failed (keeping build=" + active.m.build + "): " + e);
            } finally {
                // Cleared on every path, so a failed check never blocks later ones.
                checking = false;
            }
        }, "signed-content-update").start();
    }

    private String update() throws Exception {
        // The timestamp query makes each manifest request URL unique.
        byte[] manifestBytes = get("https://" + host + "/updates/manifest.json?t=" + System.currentTimeMillis(), MAX_MANIFEST);
        Manifest m = parseAndVerify(manifestBytes); // verified BEFORE anything is fetched

        Active a = active;
        Active p = pending;
        // Compares against a staged build too, so a build already waiting in pending is not
        // downloaded again.
        long already = Math.max(a.m.build, p != null ? p.m.build : 0);
        if (m.build <= already) {
            Log.i(TAG, "KEEP build=" + already + " (server build=" + m.build + ", signature OK)");
            return "current " + already;
        }
        Log.i(TAG, "VERIFIED manifest build=" + m.build + " version=" + m.version
                + " files=" + m.files.size() + " (Ed25519 OK)");

        // Leftovers from an aborted attempt at the same build are removed first.
        File tmp = new File(root, "b" + m.build + ".part");
        deleteTree(tmp);
        try {
            int fetched = 0, reused = 0;
            for (Entry e : m.files) {
                File target = new File(tmp, e.path);
                target.getParentFile().mkdirs();
                InputStream src;
                // Reuse draws only on the active build, so with a bundled floor an unchanged file
                // is copied out of the assets.
                Entry prev = a.m.byPath.get(e.path);
                if (prev != null && prev.sha256.equals(e.sha256)) {
                    // Unchanged — reuse locally, no download.
                    src = a.dir == null ? ctx.getAssets().open("web/" + e.path)
                            : new FileInputStream(new File(a.dir, e.path));
                    reused++;
                } else {
                    // Files are fetched at their page URL, using the reverse of intercept's
                    // mapping, with the build number as the query.
                    src = open("https://" + host + "/" + urlPath(e.path) + "?b=" + m.build);
                    fetched++;
                }
                copyVerified(src, target, e); // hash/size checked while copying
            }
            // The raw signed bytes are kept so loadBest can verify this build again on the next
            // start.
            try (FileOutputStream out = new FileOutputStream(new File(tmp, ".manifest.json"))) {
                out.write(manifestBytes);
            }

            File live = new File(root, "b" + m.build);
            // Clears any existing directory for the same build so the rename can succeed.
            deleteTree(live);
            if (!tmp.renameTo(live)) throw new IOException("rename failed");
            // Pointer last: a crash before this keeps serving the old build.
            File ptrTmp = new File(root, "current.tmp");
            try (FileOutputStream out = new FileOutputStream(ptrTmp)) {
                out.write(live.getName().getBytes(StandardCharsets.UTF_8));
            }
            if (!ptrTmp.renameTo(new File(root, "current"))) throw new IOException("pointer rename failed");

            // Only staged here. Requests keep being served from active until applyPending is
            // called.
            pending = new Active(m, live);
            Log.i(TAG, "STAGED build=" + m.build + " version=" + m.version
                    + " fetched=" + fetched + " reused=" + reused + " (applies on next reopen)");
            return "staged " + m.build;
        } catch (Exception e) {
            // Removes the partial staging directory before rethrowing to checkForUpdate.
            deleteTree(tmp);
            throw e;
        }
    }

    /**
     * Streams while hashing and aborts as soon as more bytes arrive than declared. For example,
     * with a size of 100 and a 150-byte body it stops on the first chunk. Short bodies and hash
     * mismatches are caught after the copy. A partial target is left in the staging directory,
     * which update deletes.
     */
    private static void copyVerified(InputStream in, File target, Entry want) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        long n = 0;
        try (InputStream src = in; OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[64 * 1024];
            int r;
            while ((r = src.read(buf)) > 0) {
                n += r;
                if (n > want.size) throw new Rejected("bad-size " + want.path);
                md.update(buf, 0, r);
                out.write(buf, 0, r);
            }
        }
        if (n != want.size) throw new Rejected("bad-size " + want.path);
        StringBuilder hex = new StringBuilder();
        // Lowercase two-digit hex, the same form HEX64 requires.
        for (byte b : md.digest()) hex.append(String.format("%02x", b));
        if (!hex.toString().equals(want.sha256)) throw new Rejected("bad-hash " + want.path);
    }

    /** manifest path → URL path: index.html → "", section/index.html → "section/", page.html → "page". */
    static String urlPath(String rel) {
        if (rel.equals("index.html")) return "";
        if (rel.endsWith("/index.html")) return rel.substring(0, rel.length() - 10);
        if (rel.endsWith(".html")) return rel.substring(0, rel.length() - 5);
        return rel;
    }

    /**
     * Redirects are not followed, so any 3xx, like every other non-200 code, becomes an
     * IOException.
     */
    private static InputStream open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setUseCaches(false);
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(20_000);
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("Cache-Control", "no-cache");
        int code = conn.getResponseCode();
        if (code != 200) {
            conn.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return conn.getInputStream();
    }

    private static byte[] get(String url, int max) throws IOException {
        return readAll(open(url), max);
    }

    /**
     * The limit is checked after each write, so up to one buffer past max is read before it
     * throws. An empty stream yields an empty array, and the stream is always closed.
     */
    private static byte[] readAll(InputStream in, int max) throws IOException {
        try (InputStream src = in) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[16 * 1024];
            int r;
            while ((r = src.read(buf)) > 0) {
                bos.write(buf, 0, r);
                if (bos.size() > max) throw new IOException("too large");
            }
            return bos.toByteArray();
        }
    }

    /**
     * Keeps only the active and pending build directories and skips plain files such as "current".
     * When the bundled floor is active, every directory except pending's is deleted. pending
     * always has a directory because update creates it with one.
     */
    private void cleanup() {
        File[] dirs = root.listFiles();
        if (dirs == null) return;
        Active a = active;
        for (File f : dirs) {
            if (!f.isDirectory()) continue;
            if (a.dir != null && f.getName().equals(a.dir.getName())) continue;
            Active p = pending;
            if (p != null && f.getName().equals(p.dir.getName())) continue;
            deleteTree(f);
        }
    }

    /**
     * Recurses into children first because File.delete only removes empty directories. Failed
     * deletions are ignored, and a missing path does nothing.
     */
    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }
}
