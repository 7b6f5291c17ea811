// Stand-in Bradalin server (the real one can't be had): its state, kept under the data folder.
// Users, groups, OAuth clients and limits come from the settings file bradalin.conf there; mounts,
// links, bookmarks, trash, jobs, tokens and the users of the sign-up page live in state.json; file
// contents under files/ and the versions of deleted or overwritten files under versions/. Every
// answer is computed from these.
package net.bradalin.server;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {
    static final String[] PERMISSIONS = {"READ", "COMMENT", "WRITE", "CREATE_LINK", "CREATE_RECEIVER", "MOUNT", "OWNER"};
    public static final String DEFAULT_SETTINGS = String.join("\n",
            "# Stand-in Bradalin server settings. One entry a line:",
            "#   user <email> <password> <first name> <last name>",
            "#   group <id> <name> <member email>...",
            "#   client <id> <secret>            (OAuth clients that may sign in)",
            "#   limit <name> <number>           (quota bytes, links, validityDays, shareUsers)",
            "user demo@bradalin.test demo Demo User",
            "user friend@bradalin.test friend Friend User",
            "group team Team demo@bradalin.test friend@bradalin.test",
            "client bradalin-android bradalin-android-secret",
            "limit quota 1073741824",
            "limit links 100",
            "limit validityDays 365",
            "limit shareUsers 10",
            "");

    /** An answer with an error status and, where the app reads one, an error code. */
    public static class ApiError extends RuntimeException {
        final int status;
        final String code;
        final JsonObject extra;

        ApiError(int status, String code) {
            this(status, code, null);
        }

        ApiError(int status, String code, JsonObject extra) {
            super(status + " " + code);
            this.status = status;
            this.code = code;
            this.extra = extra;
        }

        JsonObject body() {
            JsonObject inner = new JsonObject().add("code", code);
            if (extra != null) {
                inner.add("extra", extra);
            }
            return new JsonObject().add("error", inner);
        }
    }

    /** A mount's place in the stored files: its storage and the folder it starts at. */
    static class Place {
        final JsonObject mount;
        final File root;

        Place(JsonObject mount, File root) {
            this.mount = mount;
            this.root = root;
        }

        File file(String path) {
            return new File(root, clean(path));
        }
    }

    final File dataDir;
    final Map<String, JsonObject> users = new LinkedHashMap<String, JsonObject>();
    final Map<String, JsonObject> groups = new LinkedHashMap<String, JsonObject>();
    final Map<String, String> clients = new LinkedHashMap<String, String>();
    final Map<String, Long> limits = new LinkedHashMap<String, Long>();
    final JsonObject state;
    private final SecureRandom random = new SecureRandom();

    public Store(File dataDir) throws IOException {
        this.dataDir = dataDir;
        File settings = new File(dataDir, "bradalin.conf");
        if (!settings.exists()) {
            dataDir.mkdirs();
            Files.write(settings.toPath(), DEFAULT_SETTINGS.getBytes(StandardCharsets.UTF_8));
        }
        File stateFile = new File(dataDir, "state.json");
        state = stateFile.exists() ? Json.parse(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8)).asObject() : new JsonObject();
        for (String section : new String[]{"userIds", "mounts", "links", "bookmarks", "trash", "jobs", "tokens", "appConfig", "signups"}) {
            if (state.get(section) == null) {
                state.add(section, new JsonObject());
            }
        }
        for (JsonObject.Member u : section("signups")) {
            users.put(u.getName(), u.getValue().asObject());
        }
        readSettings(settings);
        save();
    }

    private void readSettings(File settings) throws IOException {
        for (String line : Files.readAllLines(settings.toPath(), StandardCharsets.UTF_8)) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("user") && w.length >= 3) {
                addUser(w[1], w[2], w.length > 3 ? w[3] : "", w.length > 4 ? w[4] : "");
            } else if (w[0].equals("group") && w.length >= 3) {
                JsonArray members = new JsonArray();
                for (int i = 3; i < w.length; i++) {
                    JsonValue member = state.get("userIds").asObject().get(w[i]);
                    if (member != null) {
                        members.add(member);
                    }
                }
                groups.put(w[1], new JsonObject().add("id", w[1]).add("name", w[2]).add("members", members));
            } else if (w[0].equals("client") && w.length == 3) {
                clients.put(w[1], w[2]);
            } else if (w[0].equals("limit") && w.length == 3) {
                limits.put(w[1], Long.parseLong(w[2]));
            }
        }
        // Made once every line is read, so that they get the quota wherever its line stands.
        for (String userId : users.keySet()) {
            hostedMount(userId);
        }
    }

    synchronized void save() {
        try {
            File tmp = new File(dataDir, "state.json.tmp");
            Files.write(tmp.toPath(), state.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), new File(dataDir, "state.json").toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    String newId(String prefix) {
        return prefix + Long.toString(Math.abs(random.nextLong()), 36);
    }

    long limit(String name) {
        Long limit = limits.get(name);
        return limit != null ? limit : Long.MAX_VALUE;
    }

    JsonObject section(String name) {
        return state.get(name).asObject();
    }

    // Users and tokens

    private JsonObject addUser(String email, String password, String firstName, String lastName) {
        JsonValue id = state.get("userIds").asObject().get(email);
        String userId = id != null ? id.asString() : newId("u");
        state.get("userIds").asObject().set(email, userId);
        JsonObject user = new JsonObject().add("id", userId).add("email", email).add("password", password)
                .add("firstName", firstName).add("lastName", lastName);
        users.put(userId, user);
        return user;
    }

    /**
     * A user of the sign-up page, with a hosted mount; null when the e-mail is taken. No mail can
     * be sent here, so the account is active at once.
     */
    synchronized JsonObject signUp(String email, String password, String firstName, String lastName) {
        if (userByEmail(email) != null) {
            return null;
        }
        JsonObject user = addUser(email, password, firstName, lastName);
        section("signups").add(user.getString("id", ""), user);
        hostedMount(user.getString("id", ""));
        save();
        return user;
    }

    JsonObject userByEmail(String email) {
        for (JsonObject u : users.values()) {
            if (u.getString("email", "").equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    /** A token of a kind ("code", "refresh", "access", "ota", "session") for a user. */
    synchronized String issue(String kind, String userId, long lifetimeMillis) {
        String token = newId(kind.substring(0, 1));
        section("tokens").add(token, new JsonObject().add("kind", kind).add("user", userId)
                .add("expires", lifetimeMillis > 0 ? System.currentTimeMillis() + lifetimeMillis : 0));
        save();
        return token;
    }

    /** The user of a valid token, or null; one-time kinds are used up. */
    synchronized String redeem(String kind, String token, boolean once) {
        JsonValue t = token != null ? section("tokens").get(token) : null;
        if (t == null || !t.asObject().getString("kind", "").equals(kind)) {
            return null;
        }
        long expires = t.asObject().getLong("expires", 0);
        if (once || expires > 0 && expires < System.currentTimeMillis()) {
            section("tokens").remove(token);
            save();
        }
        String user = t.asObject().getString("user", null);
        return expires > 0 && expires < System.currentTimeMillis() || !users.containsKey(user) ? null : user;
    }

    /** Revokes every token of a user: a later refresh fails and sign-in is needed again. */
    public synchronized void revokeTokens(String email) {
        JsonObject user = userByEmail(email);
        for (String name : new ArrayList<String>(section("tokens").names())) {
            if (user != null && section("tokens").get(name).asObject().getString("user", "").equals(user.getString("id", ""))) {
                section("tokens").remove(name);
            }
        }
        save();
    }

    JsonObject self(String userId) {
        JsonObject u = users.get(userId);
        return new JsonObject().add("id", userId).add("email", u.getString("email", ""))
                .add("firstName", u.getString("firstName", "")).add("lastName", u.getString("lastName", ""));
    }

    JsonObject userJson(String userId) {
        JsonObject u = users.get(userId);
        return new JsonObject().add("id", userId).add("email", u.getString("email", ""))
                .add("name", (u.getString("firstName", "") + " " + u.getString("lastName", "")).trim());
    }

    List<String> groupsOf(String userId) {
        List<String> result = new ArrayList<String>();
        for (JsonObject g : groups.values()) {
            for (JsonValue m : g.get("members").asArray()) {
                if (m.asString().equals(userId)) {
                    result.add(g.getString("id", ""));
                }
            }
        }
        return result;
    }

    synchronized JsonObject connections(String userId) {
        JsonArray us = new JsonArray();
        for (String id : users.keySet()) {
            if (!id.equals(userId)) {
                us.add(userJson(id));
            }
        }
        JsonArray gs = new JsonArray();
        for (String id : groupsOf(userId)) {
            gs.add(new JsonObject().add("id", id).add("name", groups.get(id).getString("name", "")));
        }
        return new JsonObject().add("users", us).add("groups", gs);
    }

    /** The app config of a user; extra.offlineMountIds lists the mounts the server asks to keep offline. */
    public synchronized JsonObject appConfig(String userId) {
        JsonValue config = section("appConfig").get(userId);
        if (config == null) {
            config = new JsonObject().add("extra", new JsonObject().add("offlineMountIds", new JsonArray()));
            section("appConfig").add(userId, config);
        }
        return config.asObject();
    }

    public synchronized void pushOfflineMount(String email, String mountId) {
        String userId = userByEmail(email).getString("id", "");
        appConfig(userId).get("extra").asObject().get("offlineMountIds").asArray().add(mountId);
        save();
    }

    // Mounts

    private void hostedMount(String userId) {
        for (JsonObject.Member m : section("mounts")) {
            JsonObject mount = m.getValue().asObject();
            if (mount.getString("owner", "").equals(userId) && mount.getString("origin", "").equals("hosted")
                    && mount.getString("type", "").equals("device")) {
                return;
            }
        }
        addDevice(userId, "hosted", "Bradalin");
    }

    synchronized JsonObject addDevice(String userId, String origin, String name) {
        String id = newId("m");
        JsonObject mount = new JsonObject().add("id", id).add("name", name).add("owner", userId).add("origin", origin)
                .add("type", "device").add("storage", id).add("base", "/").add("quota", limit("quota"))
                .add("users", new JsonObject()).add("groups", new JsonObject());
        section("mounts").add(id, mount);
        new File(dataDir, "files/" + id).mkdirs();
        save();
        return mount;
    }

    synchronized JsonObject mountRecord(String mountId) {
        JsonValue m = section("mounts").get(mountId);
        if (m == null) {
            throw new ApiError(404, "MountNotFound");
        }
        return m.asObject();
    }

    /** What a user may do on a mount; null when the mount is not theirs nor shared with them. */
    synchronized JsonObject permissions(String userId, JsonObject mount) {
        if (mount.getString("owner", "").equals(userId)) {
            JsonObject all = new JsonObject();
            for (String p : PERMISSIONS) {
                all.add(p, true);
            }
            return all;
        }
        JsonObject granted = null;
        JsonValue own = mount.get("users").asObject().get(userId);
        if (own != null) {
            granted = own.asObject();
        }
        for (String g : groupsOf(userId)) {
            JsonValue gp = mount.get("groups").asObject().get(g);
            if (gp != null) {
                JsonObject merged = granted == null ? new JsonObject() : Json.parse(granted.toString()).asObject();
                for (JsonObject.Member p : gp.asObject()) {
                    merged.set(p.getName(), p.getValue().asBoolean() || merged.getBoolean(p.getName(), false));
                }
                granted = merged;
            }
        }
        return granted;
    }

    /** The mount as a user may reach it, or 404; with "WRITE" and the like also checks that right. */
    synchronized Place place(String userId, String mountId, String need) {
        JsonObject mount = mountRecord(mountId);
        JsonObject perms = permissions(userId, mount);
        if (perms == null) {
            throw new ApiError(404, "MountNotFound");
        }
        if (need != null && !perms.getBoolean(need, false)) {
            throw new ApiError(403, "PermissionDenied");
        }
        return new Place(mount, new File(dataDir, "files/" + mount.getString("storage", "") + clean(mount.getString("base", "/"))));
    }

    synchronized List<JsonObject> mountsOf(String userId) {
        List<JsonObject> result = new ArrayList<JsonObject>();
        for (JsonObject.Member m : section("mounts")) {
            if (permissions(userId, m.getValue().asObject()) != null) {
                result.add(m.getValue().asObject());
            }
        }
        return result;
    }

    long used(JsonObject mount) {
        return size(new File(dataDir, "files/" + mount.getString("storage", "")));
    }

    static long size(File f) {
        if (f.isFile()) {
            return f.length();
        }
        long total = 0;
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                total += size(c);
            }
        }
        return total;
    }

    synchronized JsonObject mountJson(String userId, JsonObject mount) {
        JsonObject storage = mountRecord(mount.getString("storage", ""));
        long total = storage.getLong("quota", limit("quota"));
        long used = used(mount);
        JsonObject perms = permissions(userId, mount);
        boolean owner = mount.getString("owner", "").equals(userId);
        String type = !owner ? "import" : mount.getString("type", "device");
        // The owner is the first of the mount's users, with every permission.
        JsonArray us = new JsonArray();
        if (users.containsKey(mount.getString("owner", ""))) {
            us.add(userJson(mount.getString("owner", "")).add("permissions", permissions(mount.getString("owner", ""), mount)));
        }
        for (JsonObject.Member u : mount.get("users").asObject()) {
            if (users.containsKey(u.getName())) {
                us.add(userJson(u.getName()).add("permissions", u.getValue()));
            }
        }
        JsonArray gs = new JsonArray();
        for (JsonObject.Member g : mount.get("groups").asObject()) {
            if (groups.containsKey(g.getName())) {
                gs.add(new JsonObject().add("id", g.getName()).add("name", groups.get(g.getName()).getString("name", ""))
                        .add("permisssions", g.getValue()));
            }
        }
        return new JsonObject().add("id", mount.getString("id", "")).add("name", mount.getString("name", ""))
                .add("type", type).add("origin", mount.getString("origin", "")).add("permissions", perms)
                .add("spaceTotal", total).add("spaceUsed", used).add("overQuota", used >= total)
                .add("almostOverQuota", used >= total * 9 / 10).add("canWrite", perms.getBoolean("WRITE", false))
                .add("isDir", true).add("users", us).add("groups", gs);
    }

    /** A mount for a folder of another, that can be shared on its own; one per folder. */
    synchronized JsonObject submount(String userId, String mountId, String name, String path) {
        Place parent = place(userId, mountId, "MOUNT");
        if (!parent.file(path).isDirectory()) {
            throw new ApiError(404, "FileNotFound");
        }
        String base = join(parent.mount.getString("base", "/"), clean(path));
        String storage = parent.mount.getString("storage", "");
        for (JsonObject m : mountsOf(userId)) {
            if (m.getString("storage", "").equals(storage) && m.getString("base", "").equals(base) && !m.getString("type", "").equals("device")) {
                return m;
            }
        }
        String id = newId("m");
        JsonObject mount = new JsonObject().add("id", id).add("name", name).add("owner", userId)
                .add("origin", parent.mount.getString("origin", "")).add("type", "export").add("storage", storage)
                .add("base", base).add("users", new JsonObject()).add("groups", new JsonObject());
        section("mounts").add(id, mount);
        save();
        return mount;
    }

    /** The owner removes a share; a user it is shared with leaves it. */
    synchronized void deleteMount(String userId, String mountId) {
        JsonObject mount = mountRecord(mountId);
        if (mount.getString("owner", "").equals(userId)) {
            if (mount.getString("type", "").equals("device") && mount.getString("origin", "").equals("hosted")) {
                throw new ApiError(403, "PermissionDenied");
            }
            section("mounts").remove(mountId);
        } else if (mount.get("users").asObject().get(userId) != null) {
            mount.get("users").asObject().remove(userId);
        } else {
            throw new ApiError(404, "MountNotFound");
        }
        save();
    }

    /** Every permission, each true or false, as the app reads them. */
    static JsonObject full(JsonObject perms) {
        JsonObject all = new JsonObject();
        for (String p : PERMISSIONS) {
            JsonValue v = perms.get(p);
            all.add(p, v != null && v.isBoolean() && v.asBoolean());
        }
        return all;
    }

    synchronized JsonObject shareWithUser(String userId, String mountId, String targetId, String email, JsonObject given) {
        JsonObject perms = full(given);
        Place p = place(userId, mountId, "MOUNT");
        JsonObject target = targetId != null ? users.get(targetId) : userByEmail(email == null ? "" : email);
        if (target == null) {
            throw new ApiError(404, "UserNotFound");
        }
        JsonObject shared = p.mount.get("users").asObject();
        if (shared.get(target.getString("id", "")) == null && shared.size() >= limit("shareUsers")) {
            throw new ApiError(403, "MountsUsersAddLimitExceeded", new JsonObject().add("limit", limit("shareUsers")));
        }
        shared.set(target.getString("id", ""), perms);
        save();
        return userJson(target.getString("id", "")).add("permissions", perms);
    }

    synchronized JsonObject editUser(String userId, String mountId, String targetId, JsonObject given) {
        JsonObject perms = full(given);
        Place p = place(userId, mountId, "MOUNT");
        if (p.mount.get("users").asObject().get(targetId) == null) {
            throw new ApiError(404, "UserNotFound");
        }
        p.mount.get("users").asObject().set(targetId, perms);
        save();
        return userJson(targetId).add("permissions", perms);
    }

    synchronized void unshareUser(String userId, String mountId, String targetId) {
        Place p = place(userId, mountId, "MOUNT");
        p.mount.get("users").asObject().remove(targetId);
        save();
    }

    synchronized JsonObject shareWithGroup(String userId, String mountId, String groupId, JsonObject given) {
        JsonObject perms = full(given);
        Place p = place(userId, mountId, "MOUNT");
        if (!groups.containsKey(groupId)) {
            throw new ApiError(404, "GroupNotFound");
        }
        p.mount.get("groups").asObject().set(groupId, perms);
        save();
        return new JsonObject().add("id", groupId).add("name", groups.get(groupId).getString("name", "")).add("permisssions", perms);
    }

    synchronized void unshareGroup(String userId, String mountId, String groupId) {
        place(userId, mountId, "MOUNT").mount.get("groups").asObject().remove(groupId);
        save();
    }

    // Files

    static String clean(String path) {
        StringBuilder b = new StringBuilder();
        for (String part : (path == null ? "" : path).split("/")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                throw new ApiError(400, "BadPath");
            }
            b.append('/').append(part);
        }
        return b.length() == 0 ? "/" : b.toString();
    }

    static String join(String parent, String name) {
        return parent.endsWith("/") ? parent + name : parent + "/" + name;
    }

    static String parent(String path) {
        int i = path.lastIndexOf('/');
        return i <= 0 ? "/" : path.substring(0, i);
    }

    static String last(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static String contentType(File f) {
        if (f.isDirectory()) {
            return "inode/directory";
        }
        String type = URLConnection.guessContentTypeFromName(f.getName());
        return type != null ? type : "application/octet-stream";
    }

    static JsonObject fileJson(File f, String name) {
        return new JsonObject().add("name", name).add("type", f.isDirectory() ? "dir" : "file")
                .add("contentType", contentType(f)).add("size", f.isDirectory() ? 0 : f.length())
                .add("modified", f.lastModified());
    }

    static File existing(Place p, String path) {
        File f = p.file(path);
        if (!f.exists()) {
            throw new ApiError(404, "FileNotFound");
        }
        return f;
    }

    static List<File> children(File dir) {
        File[] files = dir.listFiles();
        List<File> list = new ArrayList<File>();
        if (files != null) {
            for (File f : files) {
                list.add(f);
            }
        }
        list.sort(Comparator.comparing(File::getName));
        return list;
    }

    synchronized JsonObject list(String userId, String mountId, String path) {
        File dir = existing(place(userId, mountId, "READ"), path);
        if (!dir.isDirectory()) {
            throw new ApiError(400, "NotAFolder");
        }
        JsonArray files = new JsonArray();
        for (File f : children(dir)) {
            files.add(fileJson(f, f.getName()));
        }
        return new JsonObject().add("files", files);
    }

    synchronized JsonObject info(String userId, String mountId, String path) {
        Place p = place(userId, mountId, "READ");
        return fileJson(existing(p, path), clean(path).equals("/") ? p.mount.getString("name", "") : last(clean(path)));
    }

    /** The first free name among "a.txt", "a (1).txt", "a (2).txt"... in a folder. */
    static String freeName(File dir, String name) {
        String candidate = name;
        int dot = name.lastIndexOf('.');
        for (int n = 1; new File(dir, candidate).exists(); n++) {
            candidate = dot > 0 ? name.substring(0, dot) + " (" + n + ")" + name.substring(dot) : name + " (" + n + ")";
        }
        return candidate;
    }

    static void checkName(String name) {
        if (name == null || name.trim().isEmpty() || name.contains("/") || name.equals(".") || name.equals("..")) {
            throw new ApiError(400, "BadName");
        }
    }

    synchronized JsonObject createFolder(String userId, String mountId, String parentPath, String name) {
        checkName(name);
        Place p = place(userId, mountId, "WRITE");
        File dir = existing(p, parentPath);
        File f = new File(dir, name);
        if (f.exists()) {
            throw new ApiError(409, "FileExists");
        }
        f.mkdir();
        return fileJson(f, name);
    }

    /** Keeps a copy of a file or folder under versions/ and returns its id. */
    String keepVersion(File f, boolean move) throws IOException {
        String versionId = newId("v");
        File dst = new File(dataDir, "versions/" + versionId);
        dst.getParentFile().mkdirs();
        if (move) {
            Files.move(f.toPath(), dst.toPath());
        } else {
            copy(f, dst);
        }
        return versionId;
    }

    static void copy(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            dst.mkdirs();
            for (File c : children(src)) {
                copy(c, new File(dst, c.getName()));
            }
        } else {
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void deleteTree(File f) {
        for (File c : children(f)) {
            deleteTree(c);
        }
        f.delete();
    }

    /** Deletes a file: on hosted storage into the trash (its version id returned), elsewhere for good. */
    synchronized String delete(String userId, String mountId, String path) throws IOException {
        Place p = place(userId, mountId, "WRITE");
        if (clean(path).equals("/")) {
            throw new ApiError(403, "PermissionDenied");
        }
        File f = existing(p, path);
        if (!p.mount.getString("origin", "").equals("hosted")) {
            deleteTree(f);
            return null;
        }
        JsonObject entry = fileJson(f, f.getName());
        entry.add("path", clean(path)).add("mountId", mountId).add("owner", userId).add("deleted", System.currentTimeMillis());
        String versionId = keepVersion(f, true);
        section("trash").add(versionId, entry.add("versionId", versionId));
        save();
        return versionId;
    }

    synchronized JsonObject trash(String userId) {
        JsonArray files = new JsonArray();
        JsonObject mounts = new JsonObject();
        for (JsonObject.Member t : section("trash")) {
            JsonObject e = t.getValue().asObject();
            JsonValue mount = section("mounts").get(e.getString("mountId", ""));
            if (mount != null && permissions(userId, mount.asObject()) != null) {
                files.add(e);
                mounts.set(e.getString("mountId", ""), mountJson(userId, mount.asObject()));
            }
        }
        return new JsonObject().add("files", files).add("mounts", mounts);
    }

    /** Brings a deleted file back where it was, under a free name if that place is taken. */
    synchronized String recover(String userId, String mountId, String path, String versionId) throws IOException {
        Place p = place(userId, mountId, "WRITE");
        File version = new File(dataDir, "versions/" + clean(versionId).substring(1));
        if (!version.exists()) {
            throw new ApiError(404, "VersionNotFound");
        }
        File dir = p.file(parent(clean(path)));
        dir.mkdirs();
        Files.move(version.toPath(), new File(dir, freeName(dir, last(clean(path)))).toPath());
        section("trash").remove(versionId);
        save();
        return versionId;
    }

    synchronized JsonObject rename(String userId, String mountId, String path, String name) {
        checkName(name);
        Place p = place(userId, mountId, "WRITE");
        File f = existing(p, path);
        File dst = new File(f.getParentFile(), name);
        if (dst.exists()) {
            throw new ApiError(409, "FileExists");
        }
        if (!f.renameTo(dst)) {
            throw new ApiError(500, "RenameFailed");
        }
        return fileJson(dst, name);
    }

    /** Stores a body at parent/name: a taken name gets a free one unless overwrite keeps the old content as a version. */
    JsonObject upload(String userId, String mountId, String parentPath, String name, boolean overwrite, InputStream body) throws IOException {
        checkName(name);
        File dir;
        File tmp;
        Place p;
        synchronized (this) {
            p = place(userId, mountId, "WRITE");
            dir = existing(p, parentPath);
            tmp = new File(dataDir, "upload-" + newId("t"));
        }
        try {
            Files.copy(body, tmp.toPath());
            synchronized (this) {
                JsonObject storage = mountRecord(p.mount.getString("storage", ""));
                if (used(p.mount) + tmp.length() > storage.getLong("quota", limit("quota"))) {
                    throw new ApiError(403, "QuotaExceeded");
                }
                File dst = new File(dir, name);
                if (dst.exists() && overwrite && dst.isFile()) {
                    keepVersion(dst, true);
                } else {
                    dst = new File(dir, freeName(dir, name));
                }
                Files.move(tmp.toPath(), dst.toPath());
                return fileJson(dst, dst.getName());
            }
        } finally {
            tmp.delete();
        }
    }

    // Links and receivers

    synchronized JsonObject linkJson(JsonObject link, String server) {
        String kind = link.getString("kind", "link");
        JsonObject json = new JsonObject().add("id", link.getString("id", "")).add("mountId", link.getString("mountId", ""))
                .add("path", link.getString("path", "")).add("name", link.getString("name", ""))
                .add("hash", link.getString("hash", "")).add("host", server)
                .add("shortUrl", server + (kind.equals("link") ? "/l/" : "/r/") + link.getString("hash", ""))
                .add("hasPassword", link.get("password") != null).add("passwordRequired", false);
        if (link.getLong("validTo", 0) > 0) {
            json.add("validTo", link.getLong("validTo", 0));
        }
        if (link.get("password") != null) {
            json.add("password", link.getString("password", ""));
        }
        return json;
    }

    synchronized JsonObject createLink(String userId, String kind, String mountId, String path) {
        Place p = place(userId, mountId, kind.equals("link") ? "CREATE_LINK" : "CREATE_RECEIVER");
        File f = existing(p, path);
        if (kind.equals("receiver") && !f.isDirectory()) {
            throw new ApiError(400, "NotAFolder");
        }
        int count = 0;
        for (JsonObject.Member l : section("links")) {
            JsonObject link = l.getValue().asObject();
            if (link.getString("owner", "").equals(userId) && link.getString("kind", "").equals(kind)) {
                if (link.getString("mountId", "").equals(mountId) && link.getString("path", "").equals(clean(path))) {
                    return link;
                }
                count++;
            }
        }
        if (count >= limit("links")) {
            throw new ApiError(403, kind.equals("link") ? "LinksMaxTotalLimitExceeded" : "ReceiversMaxTotalLimitExceeded",
                    new JsonObject().add("limit", limit("links")));
        }
        String id = newId("l");
        JsonObject link = new JsonObject().add("id", id).add("kind", kind).add("owner", userId).add("mountId", mountId)
                .add("path", clean(path)).add("name", clean(path).equals("/") ? p.mount.getString("name", "") : f.getName())
                .add("hash", newId("").substring(0, 8));
        section("links").add(id, link);
        save();
        return link;
    }

    synchronized JsonObject link(String userId, String kind, String mountId, String id) {
        JsonValue link = section("links").get(id);
        if (link == null || !link.asObject().getString("kind", "").equals(kind)
                || !link.asObject().getString("mountId", "").equals(mountId) || !link.asObject().getString("owner", "").equals(userId)) {
            throw new ApiError(404, "LinkNotFound");
        }
        return link.asObject();
    }

    synchronized JsonObject linkByHash(String kind, String hash) {
        for (JsonObject.Member l : section("links")) {
            JsonObject link = l.getValue().asObject();
            if (link.getString("kind", "").equals(kind) && link.getString("hash", "").equals(hash)) {
                long validTo = link.getLong("validTo", 0);
                return validTo > 0 && validTo < System.currentTimeMillis() ? null : link;
            }
        }
        return null;
    }

    synchronized void setHash(JsonObject link, String hash) {
        if (hash == null || !hash.matches("[A-Za-z0-9_-]{1,64}")) {
            throw new ApiError(400, "BadHash");
        }
        JsonObject other = linkByHash(link.getString("kind", ""), hash);
        if (other != null && other != link) {
            throw new ApiError(409, "HashTaken");
        }
        link.set("hash", hash);
        save();
    }

    synchronized void setValidity(JsonObject link, long validTo) {
        long maxDays = limit("validityDays");
        if (validTo > 0 && maxDays != Long.MAX_VALUE && validTo > System.currentTimeMillis() + maxDays * 86400000L) {
            String kind = link.getString("kind", "");
            throw new ApiError(403, kind.equals("link") ? "LinksValidityLimitExceeded" : "ReceiversValidityLimitExceeded",
                    new JsonObject().add("limit", maxDays * 86400));
        }
        link.set("validTo", validTo);
        save();
    }

    synchronized void setPassword(JsonObject link, boolean on) {
        if (on) {
            link.set("password", newId("").substring(0, 10));
        } else {
            link.remove("password");
        }
        save();
    }

    synchronized void deleteLink(JsonObject link) {
        section("links").remove(link.getString("id", ""));
        save();
    }

    synchronized JsonObject links(String userId, String kind, String server) {
        JsonArray list = new JsonArray();
        for (JsonObject.Member l : section("links")) {
            JsonObject link = l.getValue().asObject();
            if (link.getString("owner", "").equals(userId) && link.getString("kind", "").equals(kind)) {
                list.add(linkJson(link, server));
            }
        }
        return new JsonObject().add(kind.equals("link") ? "links" : "receivers", list);
    }

    synchronized JsonObject linkAt(String userId, String kind, String mountId, String path) {
        for (JsonObject.Member l : section("links")) {
            JsonObject link = l.getValue().asObject();
            if (link.getString("owner", "").equals(userId) && link.getString("kind", "").equals(kind)
                    && link.getString("mountId", "").equals(mountId) && link.getString("path", "").equals(path)) {
                return link;
            }
        }
        return null;
    }

    // Bookmarks

    synchronized JsonArray bookmarks(String userId) {
        JsonValue list = section("bookmarks").get(userId);
        if (list == null) {
            list = new JsonArray();
            section("bookmarks").add(userId, list);
        }
        return list.asArray();
    }

    synchronized JsonObject addBookmark(String userId, JsonObject bookmark) {
        place(userId, bookmark.getString("mountId", ""), "READ");
        removeBookmark(userId, bookmark.getString("mountId", ""), bookmark.getString("path", ""));
        JsonObject b = new JsonObject().add("mountId", bookmark.getString("mountId", ""))
                .add("path", clean(bookmark.getString("path", "/"))).add("name", bookmark.getString("name", ""));
        bookmarks(userId).add(b);
        save();
        return b;
    }

    synchronized void removeBookmark(String userId, String mountId, String path) {
        JsonArray list = bookmarks(userId);
        for (int i = list.size() - 1; i >= 0; i--) {
            JsonObject b = list.get(i).asObject();
            if (b.getString("mountId", "").equals(mountId) && b.getString("path", "").equals(clean(path))) {
                list.remove(i);
            }
        }
        save();
    }

    synchronized JsonObject bookmarkAt(String userId, String mountId, String path) {
        for (JsonValue b : bookmarks(userId)) {
            if (b.asObject().getString("mountId", "").equals(mountId) && b.asObject().getString("path", "").equals(path)) {
                return b.asObject();
            }
        }
        return null;
    }

    // Bundles, search and what is shared

    synchronized JsonObject bundleFile(String userId, String server, Place p, File f, String path, String name) {
        String mountId = p.mount.getString("id", "");
        JsonObject json = fileJson(f, name);
        JsonObject link = linkAt(userId, "link", mountId, path);
        JsonObject receiver = linkAt(userId, "receiver", mountId, path);
        JsonObject bookmark = bookmarkAt(userId, mountId, path);
        if (link != null) {
            json.add("link", linkJson(link, server));
        }
        if (receiver != null) {
            json.add("receiver", linkJson(receiver, server));
        }
        if (bookmark != null) {
            json.add("bookmark", bookmark);
        }
        if (path.equals("/")) {
            json.add("mount", mountJson(userId, p.mount));
        } else {
            String base = join(p.mount.getString("base", "/"), path.substring(1));
            for (JsonObject m : mountsOf(userId)) {
                if (m.getString("type", "").equals("export") && m.getString("storage", "").equals(p.mount.getString("storage", ""))
                        && m.getString("base", "").equals(base)) {
                    json.add("mount", mountJson(userId, m));
                }
            }
        }
        return json;
    }

    synchronized JsonObject bundle(String userId, String server, String mountId, String path) {
        Place p = place(userId, mountId, "READ");
        String clean = clean(path);
        File f = existing(p, clean);
        JsonObject own = bundleFile(userId, server, p, f, clean, clean.equals("/") ? p.mount.getString("name", "") : f.getName());
        // The path's own entry carries its mount wherever it lies; a child only at a mount root.
        if (own.get("mount") == null) {
            own.add("mount", mountJson(userId, p.mount));
        }
        JsonObject bundle = new JsonObject().add("file", own);
        JsonArray files = new JsonArray();
        if (f.isDirectory()) {
            for (File c : children(f)) {
                files.add(bundleFile(userId, server, p, c, join(clean, c.getName()), c.getName()));
            }
        }
        return bundle.add("files", files);
    }

    /** Names containing the query, of a mime type, in one mount and folder or everywhere the user reaches. */
    synchronized JsonObject search(String userId, String q, String mountId, String path, String mimeType, String sort,
                                   String dir, int limit) {
        List<JsonObject> hits = new ArrayList<JsonObject>();
        JsonObject mounts = new JsonObject();
        for (JsonObject m : mountsOf(userId)) {
            boolean owner = m.getString("owner", "").equals(userId);
            if (mountId != null ? !m.getString("id", "").equals(mountId) : owner && m.getString("type", "").equals("export")) {
                continue;
            }
            Place p = place(userId, m.getString("id", ""), "READ");
            String start = mountId != null && path != null ? clean(path) : "/";
            collect(p, p.file(start), start, q == null ? "" : q.toLowerCase(), mimeType, hits);
            mounts.set(m.getString("id", ""), mountJson(userId, m));
        }
        String field = sort == null ? "name" : sort.equals("name.raw") ? "name" : sort.equals("mtime") ? "modified" : sort;
        Comparator<JsonObject> c = field.equals("name")
                ? Comparator.comparing((JsonObject h) -> h.getString("name", "").toLowerCase())
                : Comparator.comparingLong((JsonObject h) -> h.getLong(field, 0));
        hits.sort("desc".equals(dir) ? c.reversed() : c);
        JsonArray result = new JsonArray();
        for (JsonObject h : hits.subList(0, Math.min(hits.size(), limit > 0 ? limit : 100))) {
            result.add(h);
        }
        return new JsonObject().add("hits", result).add("mounts", mounts);
    }

    private void collect(Place p, File dir, String path, String q, String mimeType, List<JsonObject> hits) {
        for (File f : children(dir)) {
            String fpath = join(path, f.getName());
            String type = contentType(f);
            boolean typeOk = mimeType == null || mimeType.isEmpty() || type.startsWith(mimeType.replace("*", ""));
            if (f.getName().toLowerCase().contains(q) && typeOk) {
                hits.add(fileJson(f, f.getName()).add("path", fpath).add("mountId", p.mount.getString("id", "")));
            }
            if (f.isDirectory()) {
                collect(p, f, fpath, q, mimeType, hits);
            }
        }
    }

    /** The mounts other users share with this one, each as a whole. */
    synchronized JsonObject shared(String userId) {
        JsonArray files = new JsonArray();
        for (JsonObject m : mountsOf(userId)) {
            if (!m.getString("owner", "").equals(userId)) {
                files.add(new JsonObject().add("name", "").add("type", "dir").add("contentType", "inode/directory")
                        .add("size", 0).add("modified", new File(dataDir, "files/" + m.getString("storage", "")).lastModified())
                        .add("mount", mountJson(userId, m)));
            }
        }
        return new JsonObject().add("files", files);
    }
}
