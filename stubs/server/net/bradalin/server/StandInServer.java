// Stand-in Bradalin server (the real one can't be had): serves the REST API at /api/v2 that the
// SDK replacement calls, the OAuth login page and token endpoint, one-time logins, cloud connects,
// the /events websocket and a few plain pages, from the state that Store keeps. Jetty, through
// Javalin, does the HTTP and websocket work.
//   Start: mvn -q test-compile exec:java@server (settings in main below).
package net.bradalin.server;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.HttpStatus;
import io.javalin.websocket.WsContext;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Binds the Store to HTTP and websocket handlers. REST routes under API find their user from a
 * bearer token through user(); browser pages use the session cookie through sessionUser().
 * Handlers that change files call fileEvent so that registered sockets learn of it. Copy, move and
 * remove requests become job records that one background thread runs through run() and transfer().
 */
public class StandInServer {
    /**
     * Every REST route is registered under this prefix. JOB_PREFIX is put before Remove, Copy or
     * Move in a job's type, and run() strips it off again.
     */
    static final String API = "/api/v2";
    static final String JOB_PREFIX = "net.bradalin.jobs.Files.";
    /**
     * One hour in milliseconds. The token endpoint reports it divided by 1000, so expires_in is
     * 3600 seconds.
     */
    static final long ACCESS_TOKEN_LIFETIME = 3600 * 1000;

    final Store store;
    final Javalin http;
    /** Each open event socket with its user and the mounts it registered for. */
    final Map<WsContext, String> sockets = new ConcurrentHashMap<WsContext, String>();
    /**
     * Shares its keys with sockets. The array holds the mount ids a socket sent in register
     * messages, and fileEvent only delivers a file event for a mount listed here.
     */
    final Map<WsContext, JsonArray> registrations = new ConcurrentHashMap<WsContext, JsonArray>();
    /**
     * A single thread runs queued jobs in submission order. Each job's sleep begins only after the
     * job before it has finished, so the delays of a batch add up.
     */
    final ExecutorService jobRunner = Executors.newSingleThreadExecutor();
    /** How long a job stays "new" before it runs, so that it can still be cancelled. */
    final long jobDelayMillis = 1000;
    /**
     * Set by start() from the port actually bound. Pages, links, bundles and the profile read it
     * when a request arrives, not when the route is registered.
     */
    String server;

    public StandInServer(File dataDir) throws IOException {
        store = new Store(dataDir);
        http = Javalin.create(config -> config.showJavalinBanner = false);
        // Any Store.ApiError thrown in a handler becomes its status code and JSON body. This is
        // why helpers such as user(), job() and thumbnail() can simply throw instead of writing an
        // error response.
        http.exception(Store.ApiError.class, (e, ctx) -> ctx.status(e.status).json(e.body().toString()));
        http.ws("/events", ws -> {
            ws.onConnect(ctx -> {
                // A socket authenticates with the access_token query parameter. It is redeemed
                // with false, the same flag the REST checks use, so one token serves both the
                // socket and the API calls.
                String user = store.redeem("access", ctx.queryParam("access_token"), false);
                if (user == null) {
                    // 4401 lies in the 4000–4999 range that websocket close codes leave to
                    // applications. No map entry is made, so this socket never receives events.
                    ctx.closeSession(4401, "Unauthorized");
                    return;
                }
                sockets.put(ctx, user);
                // A new socket starts with an empty registration list, so it gets job events for
                // its user right away but no file events until it registers mounts.
                registrations.put(ctx, new JsonArray());
            });
            ws.onMessage(ctx -> {
                JsonObject msg = Json.parse(ctx.message()).asObject();
                // Actions other than register are ignored. The containsKey check limits
                // registration to sockets that passed onConnect. A missing mountId registers "",
                // and a mount sent twice is simply listed twice.
                if (msg.getString("action", "").equals("register") && registrations.containsKey(ctx)) {
                    registrations.get(ctx).add(msg.getString("mountId", ""));
                    // The reply echoes the client's requestId so the client can match it to its
                    // own request.
                    ctx.send(new JsonObject().add("action", "registered").add("requestId", msg.get("requestId")).toString());
                }
            });
            ws.onClose(ctx -> {
                // Both maps drop the socket together, so neither fileEvent nor jobEvent sends to
                // it again.
                sockets.remove(ctx);
                registrations.remove(ctx);
            });
        });
        routes();
    }

    public StandInServer start(String host, int port) {
        http.start(host, port);
        server = "http://" + host + ":" + http.port();
        return this;
    }

    public void stop() {
        http.stop();
        // shutdownNow interrupts a job that is still in its start delay, and run() then returns
        // before the job begins.
        jobRunner.shutdownNow();
    }

    public int port() {
        return http.port();
    }

    public Store store() {
        return store;
    }

    /** Settings: -Dbradalin.host (localhost), -Dbradalin.port (8087), -Dbradalin.data (target/standin-data). */
    public static void main(String[] args) throws IOException {
        // Each setting comes from a system property with the default shown in the doc comment. The
        // data folder path is relative to the working directory.
        File data = new File(System.getProperty("bradalin.data", "target/standin-data"));
        StandInServer s = new StandInServer(data).start(System.getProperty("bradalin.host", "localhost"),
                Integer.parseInt(System.getProperty("bradalin.port", "8087")));
        System.out.println("Stand-in Bradalin server at " + s.server + ", data in " + data.getAbsolutePath());
    }

    // Helpers

    String user(Context ctx) {
        String auth = ctx.header("Authorization");
        // "Bearer " is 7 characters long, so substring(7) leaves only the token. Without that
        // header the access_token query parameter is used, which suits URLs opened directly such
        // as downloads and pictures.
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : ctx.queryParam("access_token");
        String user = store.redeem("access", token, false);
        // A token that redeem cannot map to a user becomes a 401 through the ApiError mapping in
        // the constructor.
        if (user == null) {
            throw new Store.ApiError(401, "Unauthorized");
        }
        return user;
    }

    /** The user of a browser session (cookie from a one-time login) or of a bearer token. */
    String sessionUser(Context ctx) {
        String user = store.redeem("session", ctx.cookie("bradalin_session"), false);
        // The cookie is tried first. Without a valid cookie the call falls back to user(), which
        // throws 401 when no token fits either.
        return user != null ? user : user(ctx);
    }

    static JsonObject body(Context ctx) {
        String body = ctx.body();
        // An empty body gives an empty object, so the getString defaults in the handlers apply. A
        // body that is JSON but not an object throws from asObject.
        return body.isEmpty() ? new JsonObject() : Json.parse(body).asObject();
    }

    static void json(Context ctx, JsonValue value) {
        // The result is the serialized JSON text with an explicit content type, while the
        // exception mapping passes a ready-made string to ctx.json.
        ctx.contentType("application/json").result(value.toString());
    }

    static String encode(String s) {
        // Form encoding: a space becomes "+" and "/" becomes "%2F".
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String page(String title, String body) {
        // The title and body are inserted exactly as given, so callers escape any value that comes
        // from a request or from stored data.
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    static String escape(String s) {
        // A null value becomes "", so a hidden input with no query value renders as value="".
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    // Events

    /**
     * Sends a file event to every socket of a user who reaches the changed storage and registered
     * that mount, with the paths in that mount's terms. A copy gives its source path as it is and
     * is routed by where it lands.
     */
    void fileEvent(String type, Store.Place place, String path, String newPath, File file, String sourcePath) {
        // The mount's own path is turned into a path within its storage. For example, with base
        // "/docs", path "/a.txt" becomes full "/docs/a.txt". Path must begin with "/", which
        // substring(1) drops before joining.
        String storage = place.mount.getString("storage", "");
        String base = place.mount.getString("base", "/");
        String full = Store.join(base, path.substring(1));
        String fullNew = newPath != null ? Store.join(base, newPath.substring(1)) : null;
        // Copies are routed by where they land, so a socket sees a copy only through a mount that
        // holds the destination.
        String routed = sourcePath != null ? fullNew : full;
        for (Map.Entry<WsContext, String> socket : sockets.entrySet()) {
            // The default covers a socket still present in sockets but no longer in registrations.
            // Such a socket gets no file events.
            JsonArray registered = registrations.getOrDefault(socket.getKey(), new JsonArray());
            // Every mount the socket's user can see is tested. A user whose mounts overlap on the
            // same storage can therefore get one event per matching mount.
            for (JsonObject m : store.mountsOf(socket.getValue())) {
                // A root mount uses an empty prefix. Adding "/" before the startsWith test stops
                // base "/docs" from matching "/docs2/a.txt". With prefix "/docs", full
                // "/docs/a.txt" is reported as "/a.txt", and with prefix "" it is reported as
                // "/docs/a.txt".
                String prefix = m.getString("base", "/").equals("/") ? "" : m.getString("base", "/");
                if (!m.getString("storage", "").equals(storage) || !routed.startsWith(prefix + "/")
                        || !registered.values().contains(Json.value(m.getString("id", "")))) {
                    continue;
                }
                JsonObject event = new JsonObject().add("type", type).add("mountId", m.getString("id", ""))
                        .add("path", sourcePath != null ? sourcePath : full.substring(prefix.length()));
                // newPath is only added when the new location lies inside this mount, so a mount
                // that sees only the old location gets no newPath.
                if (fullNew != null && fullNew.startsWith(prefix + "/")) {
                    event.add("newPath", fullNew.substring(prefix.length()));
                }
                if (file != null) {
                    // The file's data is read at send time, after the change has been made.
                    event.add("file", Store.fileJson(file, file.getName()));
                }
                send(socket.getKey(), event);
            }
        }
    }

    /**
     * Used for every event except copies, which pass a sourcePath.
     */
    void fileEvent(String type, Store.Place place, String path, String newPath, File file) {
        fileEvent(type, place, path, newPath, file, null);
    }

    /**
     * Job events go to each socket of the job's owner, whatever mounts that socket registered.
     */
    void jobEvent(String userId, JsonObject event) {
        for (Map.Entry<WsContext, String> socket : sockets.entrySet()) {
            if (socket.getValue().equals(userId)) {
                send(socket.getKey(), event);
            }
        }
    }

    void send(WsContext socket, JsonObject event) {
        try {
            socket.send(new JsonObject().add("action", "event").add("event", event).toString());
        } catch (Exception e) {
            // A socket whose send fails leaves sockets, so later fileEvent and jobEvent loops skip
            // it.
            sockets.remove(socket);
        }
    }

    // Routes

    void routes() {
        // OAuth routes are registered before the rest.
        oauth();
        http.get("/", ctx -> ctx.html(page("Bradalin", "<p>The stand-in Bradalin server.</p>")));
        // base tells the client the server's absolute address, as set by start().
        http.get("/profile", ctx -> json(ctx, new JsonObject().add("base", server).add("name", "Stand-in Bradalin").add("version", 1)));
        http.get("/legal/tos", ctx -> ctx.html(page("Terms of service", "<p>Stand-in server terms.</p>")));
        http.get("/legal/privacy", ctx -> ctx.html(page("Privacy", "<p>The stand-in server keeps your files in its data folder.</p>")));
        http.get("/help/android", ctx -> ctx.html(page("Help", "<p>Help for the Android app.</p>")));
        http.get("/error/user/{reason}", ctx -> ctx.html(page("Sign-in failed", "<p>" + escape(ctx.pathParam("reason")) + "</p>")));
        // The callback never signs anyone in; it always lands on the sign-in error page with this
        // reason.
        http.get("/login/google/callback", ctx -> ctx.redirect("/error/user/google-sign-in-unavailable", HttpStatus.FOUND));
        http.get("/signup", ctx -> ctx.html(signupPage(null)));
        http.post("/signup", ctx -> {
            String name = ctx.formParam("name") != null ? ctx.formParam("name").trim() : "";
            String email = ctx.formParam("email") != null ? ctx.formParam("email").trim() : "";
            String password = ctx.formParam("password") != null ? ctx.formParam("password") : "";
            if (name.isEmpty() || email.isEmpty() || password.isEmpty()) {
                ctx.html(signupPage("Fill in every field."));
            } else if (store.signUp(email, password, name.split("\\s+")[0], name.replaceFirst("^\\S+\\s*", "")) == null) {
                ctx.html(signupPage("This e-mail is taken."));
            } else {
                // On to the login-restart step, which the app's sign-up web view takes over.
                ctx.redirect("/signup/done", HttpStatus.FOUND);
            }
        });
        http.get("/signup/done", ctx -> ctx.html(page("Account created", "<p>Sign in with your e-mail and password.</p>")));

        // The token lives 5 × 60 × 1000 ms, five minutes, and belongs to the user of the bearer
        // token.
        http.post(API + "/self/ota", ctx -> json(ctx, new JsonObject().add("token", store.issue("ota", user(ctx), 5 * 60 * 1000))));
        http.get("/login/ota/{token}", ctx -> {
            // Redeemed with true, the same flag as authorization codes, where access, refresh and
            // session checks pass false.
            String user = store.redeem("ota", ctx.pathParam("token"), true);
            if (user == null) {
                throw new Store.ApiError(401, "Unauthorized");
            }
            // The session cookie's token lives 24 × 3600 × 1000 ms, one day, and sessionUser reads
            // it on later browser routes.
            ctx.cookie("bradalin_session", store.issue("session", user, 24 * 3600 * 1000));
            String redirect = ctx.queryParam("redirect");
            // The redirect query parameter chooses where the browser goes next, and the site root
            // is the default.
            ctx.redirect(redirect != null ? redirect : "/", HttpStatus.FOUND);
        });
        http.get("/places/{origin}/connect", ctx -> {
            String user = sessionUser(ctx);
            String origin = ctx.pathParam("origin");
            String redirect = ctx.queryParam("redirect");
            // Without a redirect, the user gets a page whose link calls /auth, and that route
            // makes the mount and answers in JSON.
            if (redirect == null) {
                ctx.html(page("Connect " + escape(origin), "<p><a href=\"" + server + "/places/" + encode(origin)
                        + "/auth?confirm=1\">Allow access</a></p>"));
                return;
            }
            // The origin serves as both arguments of addDevice. The new mount's id is then handed
            // back to the redirect target with result=ok and the cloud name.
            JsonObject mount = store.addDevice(user, origin, origin);
            ctx.redirect(redirect + "?result=ok&cloud=" + encode(origin) + "&mount=" + mount.getString("id", ""), HttpStatus.FOUND);
        });
        http.get("/places/{origin}/auth", ctx -> {
            JsonObject mount = store.addDevice(sessionUser(ctx), ctx.pathParam("origin"), ctx.pathParam("origin"));
            json(ctx, new JsonObject().add("mount", mount.getString("id", "")));
        });
        http.get("/app/remove-account", ctx -> {
            // The call only checks that a browser session or token exists; a missing one becomes
            // 401 before the form is shown.
            sessionUser(ctx);
            ctx.html(page("Remove account", "<form method=\"post\"><button type=\"submit\">Remove my account</button></form>"));
        });
        http.post("/app/remove-account", ctx -> {
            String user = sessionUser(ctx);
            // Tokens are revoked by the user's e-mail, looked up through the user record that the
            // session's id points to.
            store.revokeTokens(store.users.get(user).getString("email", ""));
            ctx.html(page("Account removed", "<p>You are signed out everywhere.</p>"));
        });

        self();
        mounts();
        files();
        links();
        jobs();
    }

    void oauth() {
        http.get("/oauth2/auth", ctx -> ctx.html(loginPage(ctx, null)));
        http.post("/oauth2/auth", ctx -> {
            String redirect = ctx.formParam("redirect_uri");
            // Pressing Cancel sends deny, and the browser is returned to the client with
            // access_denied and no code.
            if (ctx.formParam("deny") != null) {
                ctx.redirect(redirect + "?error=access_denied", HttpStatus.FOUND);
                return;
            }
            // String.valueOf turns a missing e-mail into the text "null", so userByEmail always
            // receives a string.
            JsonObject u = store.userByEmail(String.valueOf(ctx.formParam("email")));
            // A wrong password, an unknown user and an unknown client_id all show the same message
            // on the re-rendered form.
            if (u == null || !u.getString("password", "").equals(ctx.formParam("password"))
                    || !store.clients.containsKey(ctx.formParam("client_id"))) {
                ctx.html(loginPage(ctx, "Wrong e-mail or password."));
                return;
            }
            // The code lives 10 × 60 × 1000 ms, ten minutes, and the client exchanges it at
            // /oauth2/token.
            ctx.redirect(redirect + "?code=" + store.issue("code", u.getString("id", ""), 10 * 60 * 1000), HttpStatus.FOUND);
        });
        http.post("/oauth2/token", ctx -> {
            // The client is checked before the grant type: an unknown id or a wrong secret gives
            // 401 invalid_client.
            String secret = store.clients.get(ctx.formParam("client_id"));
            if (secret == null || !secret.equals(ctx.formParam("client_secret"))) {
                ctx.status(401).json(new JsonObject().add("error", "invalid_client").toString());
                return;
            }
            String grant = String.valueOf(ctx.formParam("grant_type"));
            String user;
            JsonObject token = new JsonObject().add("token_type", "bearer");
            if (grant.equals("authorization_code")) {
                user = store.redeem("code", ctx.formParam("code"), true);
                if (user != null) {
                    // A refresh token is issued only with the authorization_code grant. The
                    // refresh_token grant returns just a new access token, so the client keeps
                    // using its old refresh token.
                    token.add("refresh_token", store.issue("refresh", user, 0));
                }
            } else if (grant.equals("refresh_token")) {
                user = store.redeem("refresh", ctx.formParam("refresh_token"), false);
            } else {
                user = null;
            }
            if (user == null) {
                ctx.status(401).json(new JsonObject().add("error", "invalid_grant").toString());
                return;
            }
            // Each successful grant gets a new access token. expires_in is in seconds: 3600000 /
            // 1000 = 3600.
            token.add("access_token", store.issue("access", user, ACCESS_TOKEN_LIFETIME)).add("expires_in", ACCESS_TOKEN_LIFETIME / 1000);
            json(ctx, token);
        });
    }

    static String signupPage(String error) {
        return page("Create an account", (error != null ? "<p class=\"error\">" + error + "</p>" : "")
                + "<form method=\"post\">"
                + "<p><input type=\"text\" name=\"name\" placeholder=\"Name\"></p>"
                + "<p><input type=\"email\" name=\"email\" placeholder=\"E-mail\"></p>"
                + "<p><input type=\"password\" name=\"password\" placeholder=\"Password\"></p>"
                + "<p><button type=\"submit\">Create account</button></p></form>");
    }

    String loginPage(Context ctx, String error) {
        // On GET the client id and redirect URI come from the query. On a failed POST they come
        // from the posted form, so the re-rendered form still carries them.
        String clientId = ctx.queryParam("client_id") != null ? ctx.queryParam("client_id") : ctx.formParam("client_id");
        String redirect = ctx.queryParam("redirect_uri") != null ? ctx.queryParam("redirect_uri") : ctx.formParam("redirect_uri");
        return page("Sign in to Bradalin", (error != null ? "<p class=\"error\">" + error + "</p>" : "")
                + "<form method=\"post\" action=\"" + server + "/oauth2/auth\">"
                + "<input type=\"hidden\" name=\"client_id\" value=\"" + escape(clientId) + "\">"
                + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + escape(redirect) + "\">"
                + "<p><input type=\"email\" name=\"email\" placeholder=\"E-mail\"></p>"
                + "<p><input type=\"password\" name=\"password\" placeholder=\"Password\"></p>"
                + "<p><button type=\"submit\">Sign in</button> <button type=\"submit\" name=\"deny\" value=\"1\">Cancel</button></p>"
                + "</form><p><a href=\"https://accounts.google.com/o/oauth2/auth?state=" + encode("google-" + store.newId("s"))
                + "\">Sign in with Google</a></p>");
    }

    void self() {
        http.get(API + "/self", ctx -> json(ctx, store.self(user(ctx))));
        http.get(API + "/self/connections", ctx -> json(ctx, store.connections(user(ctx))));
        http.get(API + "/self/appconfig", ctx -> json(ctx, store.appConfig(user(ctx))));
        http.get(API + "/self/bookmarks", ctx -> json(ctx, new JsonObject().add("bookmarks", store.bookmarks(user(ctx)))));
        http.post(API + "/self/bookmarks", ctx -> json(ctx, store.addBookmark(user(ctx), body(ctx))));
        http.delete(API + "/self/bookmarks", ctx -> {
            store.removeBookmark(user(ctx), ctx.queryParam("mountId"), ctx.queryParam("path"));
            json(ctx, new JsonObject());
        });
        http.get(API + "/users/{id}/profilepicture", ctx -> {
            user(ctx);
            // The id goes through Store.clean and loses its first character, the leading slash of
            // a cleaned path, so the picture is looked up as pictures/<id>.png in the data folder.
            File picture = new File(store.dataDir, "pictures/" + Store.clean(ctx.pathParam("id")).substring(1) + ".png");
            if (!picture.isFile()) {
                throw new Store.ApiError(404, "NoPicture");
            }
            ctx.contentType("image/png").result(new FileInputStream(picture));
        });
        // A missing limit is passed as 0, and a non-numeric one fails in parseInt.
        http.get(API + "/search", ctx -> json(ctx, store.search(user(ctx), ctx.queryParam("q"), ctx.queryParam("mountId"),
                ctx.queryParam("path"), ctx.queryParam("mimeType"), ctx.queryParam("sort"), ctx.queryParam("dir"),
                ctx.queryParam("limit") != null ? Integer.parseInt(ctx.queryParam("limit")) : 0)));
        http.get(API + "/shared", ctx -> json(ctx, store.shared(user(ctx))));
        http.get(API + "/trash", ctx -> json(ctx, store.trash(user(ctx))));
    }

    void mounts() {
        http.get(API + "/mounts", ctx -> {
            String user = user(ctx);
            JsonArray list = new JsonArray();
            for (JsonObject m : store.mountsOf(user)) {
                list.add(store.mountJson(user, m));
            }
            json(ctx, new JsonObject().add("mounts", list));
        });
        http.get(API + "/mounts/{id}", ctx -> {
            String user = user(ctx);
            // A null permission asks place only to find a mount the user can reach, without
            // checking a right.
            json(ctx, store.mountJson(user, store.place(user, ctx.pathParam("id"), null).mount));
        });
        http.delete(API + "/mounts/{id}", ctx -> {
            store.deleteMount(user(ctx), ctx.pathParam("id"));
            json(ctx, new JsonObject());
        });
        http.get(API + "/mounts/{id}/bundle", ctx -> json(ctx, store.bundle(user(ctx), server, ctx.pathParam("id"), ctx.queryParam("path"))));
        http.post(API + "/mounts/{id}/submounts", ctx -> {
            String user = user(ctx);
            JsonObject b = body(ctx);
            JsonObject m = store.submount(user, ctx.pathParam("id"), b.getString("name", ""), b.getString("path", "/"));
            json(ctx, store.mountJson(user, m));
        });
        http.post(API + "/mounts/{id}/users", ctx -> {
            JsonObject b = body(ctx);
            // The id is used only when it is a JSON string; otherwise null is passed and the
            // e-mail identifies the user. permissions must be present: without it b.get returns
            // null and the call throws.
            json(ctx, store.shareWithUser(user(ctx), ctx.pathParam("id"), b.get("id") != null && b.get("id").isString() ? b.getString("id", null) : null,
                    b.getString("email", null), b.get("permissions").asObject()));
        });
        http.put(API + "/mounts/{id}/users/{user}", ctx -> json(ctx, store.editUser(user(ctx), ctx.pathParam("id"), ctx.pathParam("user"), body(ctx))));
        http.delete(API + "/mounts/{id}/users/{user}", ctx -> {
            store.unshareUser(user(ctx), ctx.pathParam("id"), ctx.pathParam("user"));
            json(ctx, new JsonObject());
        });
        http.put(API + "/mounts/{id}/groups/{group}", ctx -> json(ctx, store.shareWithGroup(user(ctx), ctx.pathParam("id"), ctx.pathParam("group"), body(ctx))));
        http.delete(API + "/mounts/{id}/groups/{group}", ctx -> {
            store.unshareGroup(user(ctx), ctx.pathParam("id"), ctx.pathParam("group"));
            json(ctx, new JsonObject());
        });
    }

    void files() {
        // All file routes share this path, with the mount id in {id} and the file path in the
        // query or body.
        String files = API + "/mounts/{id}/files";
        http.get(files, ctx -> json(ctx, store.list(user(ctx), ctx.pathParam("id"), ctx.queryParam("path"))));
        http.get(files + "/info", ctx -> json(ctx, store.info(user(ctx), ctx.pathParam("id"), ctx.queryParam("path"))));
        http.post(files + "/folder", ctx -> {
            String user = user(ctx);
            JsonObject b = body(ctx);
            String parent = Store.clean(b.getString("path", "/"));
            JsonObject f = store.createFolder(user, ctx.pathParam("id"), parent, b.getString("name", null));
            Store.Place p = store.place(user, ctx.pathParam("id"), null);
            String path = Store.join(parent, f.getString("name", ""));
            // The event path is built from the name the store returned, so it names the folder as
            // actually created.
            fileEvent("fileCreated", p, path, null, p.file(path));
            json(ctx, f);
        });
        http.delete(files, ctx -> {
            String user = user(ctx);
            String path = Store.clean(ctx.queryParam("path"));
            // The place is resolved before the delete so the event can still be built once the
            // file is gone.
            Store.Place p = store.place(user, ctx.pathParam("id"), null);
            String version = store.delete(user, ctx.pathParam("id"), path);
            fileEvent("fileRemoved", p, path, null, null);
            // A delete without a version gives JSON null rather than a missing key.
            json(ctx, new JsonObject().add("version", version != null ? Json.value(version) : Json.NULL));
        });
        http.post(files + "/rename", ctx -> {
            String user = user(ctx);
            JsonObject b = body(ctx);
            String path = Store.clean(b.getString("path", "/"));
            JsonObject f = store.rename(user, ctx.pathParam("id"), path, b.getString("name", null));
            Store.Place p = store.place(user, ctx.pathParam("id"), null);
            // A rename stays in the same folder, so the new path is the old parent joined with the
            // returned name.
            String newPath = Store.join(Store.parent(path), f.getString("name", ""));
            fileEvent("fileMoved", p, path, newPath, p.file(newPath));
            json(ctx, f);
        });
        http.put(files + "/content", ctx -> {
            String user = user(ctx);
            String parent = Store.clean(ctx.queryParam("path"));
            // Only the exact text "true" turns overwrite on.
            boolean overwrite = "true".equals(ctx.queryParam("overwrite"));
            JsonObject f = store.upload(user, ctx.pathParam("id"), parent, ctx.queryParam("name"), overwrite, ctx.bodyInputStream());
            Store.Place p = store.place(user, ctx.pathParam("id"), null);
            String path = Store.join(parent, f.getString("name", ""));
            // fileRefreshed is sent only when overwrite was asked and the file kept the requested
            // name. Any other result, such as a new name chosen by the store, is reported as
            // fileCreated.
            fileEvent(f.getString("name", "").equals(ctx.queryParam("name")) && overwrite ? "fileRefreshed" : "fileCreated", p, path, null, p.file(path));
            json(ctx, f);
        });
        http.get(files + "/content", ctx -> {
            String user = user(ctx);
            // Reading requires the READ right on the mount, and the file is resolved through
            // Store.existing.
            File f = Store.existing(store.place(user, ctx.pathParam("id"), "READ"), ctx.queryParam("path"));
            String thumbnail = ctx.queryParam("thumbnail");
            if (f.isDirectory()) {
                // A folder comes as one zip archive of everything in it.
                ctx.contentType("application/zip");
                // Closing the zip stream through try-with-resources writes the archive's central
                // directory, without which the download would not open as a zip.
                try (ZipOutputStream zip = new ZipOutputStream(ctx.outputStream())) {
                    zip(zip, f, "");
                }
            } else if (thumbnail != null) {
                // The PNG is built in memory first, so its exact length can be sent as
                // Content-Length.
                byte[] png = thumbnail(f, thumbnail);
                ctx.header("Content-Length", String.valueOf(png.length)).contentType("image/png").result(png);
            } else {
                ctx.header("Content-Length", String.valueOf(f.length())).contentType(Store.contentType(f)).result(new FileInputStream(f));
            }
        });
        http.post(files + "/versions/recover", ctx -> {
            String user = user(ctx);
            JsonObject b = body(ctx);
            String path = Store.clean(b.getString("path", "/"));
            String version = store.recover(user, ctx.pathParam("id"), path, b.getString("versionId", ""));
            Store.Place p = store.place(user, ctx.pathParam("id"), null);
            // A recovered version is announced as a created file at its path.
            fileEvent("fileCreated", p, path, null, p.file(path));
            json(ctx, new JsonObject().add("version", version));
        });
    }

    static void zip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        // Entry names are relative to the downloaded folder, such as "sub/a.txt". An empty folder
        // adds no entry, so it does not appear in the archive.
        for (File f : Store.children(dir)) {
            if (f.isDirectory()) {
                zip(zip, f, prefix + f.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + f.getName()));
                java.nio.file.Files.copy(f.toPath(), zip);
                zip.closeEntry();
            }
        }
    }

    /**
     * Each name maps to the longest side in pixels. An unknown name finds no entry and leads to
     * 404 in thumbnail().
     */
    static final Map<String, Integer> THUMBNAIL_SIZES = Map.of("small", 64, "shmedium", 128, "medium", 256, "large", 512, "huge", 1024);

    /** The image scaled to fit the named size, as PNG; 404 for what is not a readable image. */
    static byte[] thumbnail(File f, String size) throws IOException {
        // ImageIO.read returns null for a format it cannot decode, and that null ends in 404.
        BufferedImage image = ImageIO.read(f);
        Integer max = THUMBNAIL_SIZES.get(size);
        if (image == null || max == null) {
            throw new Store.ApiError(404, "NoThumbnail");
        }
        // The longest side is fitted to max, and images are never enlarged. For example, 2000×1000
        // with "medium" gives scale 256/2000 = 0.128 and 256×128, while a 100×50 image keeps scale
        // 1.0.
        double scale = Math.min(1.0, (double) max / Math.max(image.getWidth(), image.getHeight()));
        // max(1, …) keeps extreme shapes valid: 5000×1 at "small" gives a height of 0.0128
        // truncated to 0, raised to 1.
        int w = Math.max(1, (int) (image.getWidth() * scale));
        int h = Math.max(1, (int) (image.getHeight() * scale));
        // An ARGB canvas keeps transparency, which the PNG output preserves.
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "png", out);
        return out.toByteArray();
    }

    void links() {
        // Links and receivers get the same set of routes. Each lambda captures this iteration's
        // kind, so "/links" and "/receivers" stay apart.
        for (String kind : new String[]{"link", "receiver"}) {
            String list = API + "/mounts/{id}/" + kind + "s";
            // The top-level list covers every mount of the user, unlike the per-mount paths below.
            http.get(API + "/" + kind + "s", ctx -> json(ctx, store.links(user(ctx), kind, server)));
            http.post(list, ctx -> json(ctx, store.linkJson(store.createLink(user(ctx), kind, ctx.pathParam("id"),
                    body(ctx).getString("path", "/")), server)));
            http.delete(list + "/{link}", ctx -> {
                store.deleteLink(store.link(user(ctx), kind, ctx.pathParam("id"), ctx.pathParam("link")));
                json(ctx, new JsonObject());
            });
            http.put(list + "/{link}", ctx -> {
                JsonObject link = store.link(user(ctx), kind, ctx.pathParam("id"), ctx.pathParam("link"));
                JsonObject b = body(ctx);
                // Only the fields present in the body are changed; an absent hash or validTo is
                // left alone.
                if (b.get("hash") != null) {
                    store.setHash(link, b.getString("hash", null));
                }
                if (b.get("validTo") != null) {
                    store.setValidity(link, b.getLong("validTo", 0));
                }
                json(ctx, store.linkJson(link, server));
            });
            http.post(list + "/{link}/password", ctx -> {
                JsonObject link = store.link(user(ctx), kind, ctx.pathParam("id"), ctx.pathParam("link"));
                store.setPassword(link, true);
                json(ctx, store.linkJson(link, server));
            });
            http.delete(list + "/{link}/password", ctx -> {
                JsonObject link = store.link(user(ctx), kind, ctx.pathParam("id"), ctx.pathParam("link"));
                store.setPassword(link, false);
                json(ctx, store.linkJson(link, server));
            });
        }
        // The public route needs no user token. A missing link and a wrong or missing password
        // both give the same 404.
        http.get("/l/{hash}", ctx -> {
            JsonObject link = store.linkByHash("link", ctx.pathParam("hash"));
            if (link == null || link.get("password") != null && !link.getString("password", "").equals(ctx.queryParam("password"))) {
                throw new Store.ApiError(404, "LinkNotFound");
            }
            // The file is opened as the link's owner with READ, so access follows the owner's
            // current right to the mount.
            Store.Place p = store.place(link.getString("owner", ""), link.getString("mountId", ""), "READ");
            File f = Store.existing(p, link.getString("path", "/"));
            if (f.isDirectory()) {
                // A shared folder shows only the escaped names of its direct children, without
                // links or subfolders.
                StringBuilder items = new StringBuilder("<ul>");
                for (File c : Store.children(f)) {
                    items.append("<li>").append(escape(c.getName())).append("</li>");
                }
                ctx.html(page(escape(link.getString("name", "")), items.append("</ul>").toString()));
            } else {
                ctx.contentType(Store.contentType(f)).result(new FileInputStream(f));
            }
        });
    }

    // Jobs: copy, move and remove run one at a time after jobDelayMillis, telling their state and
    // progress on the event sockets.

    void jobs() {
        http.get(API + "/jobs", ctx -> {
            String user = user(ctx);
            JsonArray list = new JsonArray();
            // Jobs of all users live in one store section and are filtered here by owner.
            for (JsonObject.Member j : store.section("jobs")) {
                if (j.getValue().asObject().getString("owner", "").equals(user)) {
                    list.add(j.getValue());
                }
            }
            json(ctx, new JsonObject().add("jobs", list));
        });
        http.get(API + "/jobs/{id}", ctx -> json(ctx, job(user(ctx), ctx.pathParam("id"))));
        http.delete(API + "/jobs/{id}", ctx -> {
            JsonObject job = job(user(ctx), ctx.pathParam("id"));
            // run() takes the same lock when it turns a job to running. So either the record is
            // removed first and run() returns without starting, or the job has already left "new"
            // and the cancel gets 409.
            synchronized (store) {
                if (!job.getString("state", "").equals("new")) {
                    throw new Store.ApiError(409, "JobStarted");
                }
                store.section("jobs").remove(ctx.pathParam("id"));
                // A cancelled job is removed at once and saved, and no event is sent for it.
                store.save();
            }
            json(ctx, new JsonObject());
        });
        for (String type : new String[]{"Remove", "Copy", "Move"}) {
            // The three types share one handler at /jobs/files/remove, /copy and /move.
            http.post(API + "/jobs/files/" + type.toLowerCase(), ctx -> {
                String user = user(ctx);
                JsonObject b = body(ctx);
                // Copy and move expect items of the form {src, dst}, each with mountId and path,
                // while remove expects plain {mountId, path} items. A missing files array throws.
                JsonArray files = b.get("files").asArray();
                // A non-string or missing ifExists becomes "NONE".
                String ifExists = b.get("ifExists") != null && b.get("ifExists").isString() ? b.get("ifExists").asString() : "NONE";
                // Copy and move are checked before any job exists. A name clash gives 409, and a
                // request with nothing to do gets 204 with no body and no job.
                if (!type.equals("Remove") && !checkTargets(user, files, ifExists)) {
                    ctx.status(204);
                    return;
                }
                // The record carries the field names the app's Jobs.Job reads: id, type, state,
                // progress, created, parameters and result. owner is kept for the server's own
                // checks.
                JsonObject job = new JsonObject().add("id", store.newId("j")).add("owner", user).add("type", JOB_PREFIX + type)
                        .add("state", "new").add("progress", 0).add("created", System.currentTimeMillis())
                        .add("parameters", new JsonObject().add("files", files).add("ifExists", ifExists)).add("result", new JsonObject());
                synchronized (store) {
                    store.section("jobs").add(job.getString("id", ""), job);
                    store.save();
                }
                // The "new" event is sent before the job is queued, so clients see it before
                // "running".
                jobEvent(user, new JsonObject().add("type", "jobState").add("jobId", job.getString("id", "")).add("state", "new"));
                jobRunner.submit(() -> run(user, job));
                json(ctx, job);
            });
        }
    }

    JsonObject job(String user, String id) {
        JsonValue job = store.section("jobs").get(id);
        // Both a missing job and another user's job give the same 404.
        if (job == null || !job.asObject().getString("owner", "").equals(user)) {
            throw new Store.ApiError(404, "JobNotFound");
        }
        return job.asObject();
    }

    /** 409 on a name clash unless RENAME or SKIP; false when there is nothing to do. */
    boolean checkTargets(String user, JsonArray files, String ifExists) {
        int todo = 0;
        for (JsonValue pair : files) {
            JsonObject src = pair.asObject().get("src").asObject();
            JsonObject dst = pair.asObject().get("dst").asObject();
            // place requires WRITE on each destination, so a missing right fails the request
            // before a job is created.
            Store.Place dp = store.place(user, dst.getString("mountId", ""), "WRITE");
            // Paths are compared after Store.clean, so two spellings of the same path in the same
            // mount count as the same place.
            boolean same = src.getString("mountId", "").equals(dst.getString("mountId", ""))
                    && Store.clean(src.getString("path", "")).equals(Store.clean(dst.getString("path", "")));
            boolean exists = dp.file(dst.getString("path", "/")).exists();
            if (exists && !same && ("NONE".equals(ifExists) || ifExists == null)) {
                throw new Store.ApiError(409, "FileExists");
            }
            if (!same && !(exists && "SKIP".equals(ifExists))) {
                todo++;
            }
        }
        return todo > 0;
    }

    void run(String user, JsonObject job) {
        try {
            // The delay leaves the job in "new" so that DELETE can still cancel it. An interrupt
            // from shutdownNow ends the job here.
            Thread.sleep(jobDelayMillis);
        } catch (InterruptedException e) {
            return;
        }
        synchronized (store) {
            // A job cancelled during the delay is no longer in the section and is dropped without
            // any event.
            if (store.section("jobs").get(job.getString("id", "")) == null) {
                return;
            }
            // The state changes only in memory; the store is saved once, when the job finishes.
            job.set("state", "running");
        }
        jobEvent(user, new JsonObject().add("type", "jobState").add("jobId", job.getString("id", "")).add("state", "running"));
        String type = job.getString("type", "").substring(JOB_PREFIX.length());
        JsonObject params = job.get("parameters").asObject();
        JsonArray files = params.get("files").asArray();
        JsonArray failed = new JsonArray();
        for (int i = 0; i < files.size(); i++) {
            JsonObject item = files.get(i).asObject();
            // A failing item is recorded and the loop goes on, so one error does not stop the rest
            // of the batch.
            try {
                if (type.equals("Remove")) {
                    String path = Store.clean(item.getString("path", ""));
                    Store.Place p = store.place(user, item.getString("mountId", ""), null);
                    store.delete(user, item.getString("mountId", ""), path);
                    fileEvent("fileRemoved", p, path, null, null);
                } else {
                    transfer(user, type.equals("Move"), item.get("src").asObject(), item.get("dst").asObject(), params.getString("ifExists", "NONE"));
                }
            } catch (Exception e) {
                failed.add(item);
            }
            // Integer division, so three items report 33, 66 and 100. The last item always reports
            // 100.
            int progress = (i + 1) * 100 / files.size();
            synchronized (store) {
                job.set("progress", progress);
            }
            jobEvent(user, new JsonObject().add("type", "jobProgress").add("jobId", job.getString("id", "")).add("progress", progress));
        }
        // failed only when every item failed. An empty list runs no items and ends as done.
        String state = failed.size() == files.size() && files.size() > 0 ? "failed" : "done";
        synchronized (store) {
            // result.failed holds the original items that threw, in the same form they were sent.
            job.set("state", state).set("result", new JsonObject().add("failed", failed));
            store.save();
        }
        jobEvent(user, new JsonObject().add("type", "jobState").add("jobId", job.getString("id", "")).add("state", state));
    }

    void transfer(String user, boolean move, JsonObject src, JsonObject dst, String ifExists) throws IOException {
        // A move needs WRITE on its source because it deletes there, while a copy needs only READ.
        // The destination always needs WRITE.
        Store.Place sp = store.place(user, src.getString("mountId", ""), move ? "WRITE" : "READ");
        Store.Place dp = store.place(user, dst.getString("mountId", ""), "WRITE");
        String srcPath = Store.clean(src.getString("path", ""));
        String dstPath = Store.clean(dst.getString("path", ""));
        File from = Store.existing(sp, srcPath);
        File to = dp.file(dstPath);
        // Copying or moving a file onto itself does nothing and sends no event.
        if (from.equals(to)) {
            return;
        }
        if (to.exists()) {
            if ("SKIP".equals(ifExists)) {
                return;
            } else if (!"RENAME".equals(ifExists)) {
                throw new Store.ApiError(409, "FileExists");
            }
            // RENAME picks a free name in the same folder, and dstPath is updated so the events
            // name the file actually written.
            to = new File(to.getParentFile(), Store.freeName(to.getParentFile(), to.getName()));
            dstPath = Store.join(Store.parent(dstPath), to.getName());
        }
        // A folder may not go inside itself. The separator suffix keeps "/a/b2" from counting as
        // inside "/a/b".
        if (from.isDirectory() && to.getAbsolutePath().startsWith(from.getAbsolutePath() + File.separator)) {
            throw new Store.ApiError(400, "TargetInsideSource");
        }
        synchronized (store) {
            // Destination use plus the bytes added is compared with the storage's quota, or the
            // store's default limit when the record has none. A move within the same storage adds
            // 0 because its bytes only relocate.
            if (store.used(dp.mount) + (move && sp.mount.getString("storage", "").equals(dp.mount.getString("storage", ""))
                    ? 0 : Store.size(from)) > store.mountRecord(dp.mount.getString("storage", "")).getLong("quota", store.limit("quota"))) {
                throw new Store.ApiError(403, "QuotaExceeded");
            }
            // The copy and the deletion of a moved source happen under the store lock, so no other
            // request can change the store between the quota check and the move.
            Store.copy(from, to);
            if (move) {
                Store.deleteTree(from);
            }
        }
        // A move within one mount is a single fileMoved. Any other move becomes a removal at the
        // source plus a copy at the destination, because their paths are in different mounts'
        // terms.
        if (move && sp.mount.getString("id", "").equals(dp.mount.getString("id", ""))) {
            fileEvent("fileMoved", sp, srcPath, dstPath, to);
        } else {
            if (move) {
                fileEvent("fileRemoved", sp, srcPath, null, null);
            }
            // dstPath is passed as both path and newPath, so fileEvent routes the copy by its
            // destination and reports srcPath as its source.
            fileEvent("fileCopied", dp, dstPath, dstPath, to, srcPath);
        }
    }
}
