package net.bradalin.android;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;

import net.bradalin.server.StandInServer;
import net.bradalin.server.Store;

/** Runs the stand-in server of stubs/server on a free port of this machine, with fresh data. */
public class StandIn extends ExternalResource {
    public static final String CLIENT_ID = "bradalin-android";
    public static final String CLIENT_SECRET = "bradalin-android-secret";
    public static final String REDIRECT_URI = "urn:ietf:wg:oauth:2.0:oob";

    public StandInServer server;
    public String base;
    private File data;
    private final String settings;

    /** settings: lines added to the server's bradalin.conf, such as "limit links 1". */
    public StandIn(String... settings) {
        this.settings = String.join("\n", settings);
    }

    @Override
    protected void before() throws IOException {
        data = Files.createTempDirectory("standin").toFile();
        Files.write(new File(data, "bradalin.conf").toPath(), (Store.DEFAULT_SETTINGS + settings + "\n").getBytes(StandardCharsets.UTF_8));
        server = new StandInServer(data).start("localhost", 0);
        base = "http://localhost:" + server.port();
    }

    @Override
    protected void after() {
        server.stop();
        // The app's local broadcasts end with its process: the next test's app starts without the
        // receivers of this test's screens.
        try {
            java.lang.reflect.Field local = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            local.setAccessible(true);
            local.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs in on the login page as the app's WebView does and returns the grant code, or null. */
    public String grantCode(String email, String password) throws IOException {
        HttpURLConnection c = post("/oauth2/auth", "email=" + URLEncoder.encode(email, StandardCharsets.UTF_8) + "&password="
                + URLEncoder.encode(password, StandardCharsets.UTF_8) + "&client_id=" + CLIENT_ID + "&redirect_uri=" + REDIRECT_URI);
        String location = c.getHeaderField("Location");
        return location != null && location.contains("?code=") ? location.substring(location.indexOf("?code=") + 6) : null;
    }

    /** A form sent to a page of the server, as a WebView sends it; its redirect is not followed. */
    public HttpURLConnection post(String path, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }
}
