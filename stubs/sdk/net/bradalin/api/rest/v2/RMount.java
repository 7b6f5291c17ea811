// Stand-in for the Bradalin REST SDK: one mount, its files, links, receivers and the people it is
// shared with.
package net.bradalin.api.rest.v2;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.bradalin.api.rest.v2.data.BaseLink;
import net.bradalin.api.rest.v2.data.Bundle;
import net.bradalin.api.rest.v2.data.Links;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.Permissions;
import net.bradalin.api.rest.v2.data.Receivers;

public class RMount extends Resource {
    public RMount(RMounts parent, String id) {
        super(parent, "/" + encode(id));
    }

    public Mounts.Mount get() throws IOException {
        return getResult(Mounts.Mount.class);
    }

    public void delete() throws IOException {
        deleteNoResult(null);
    }

    public RFiles files() {
        return new RFiles(this);
    }

    /** The entry at path, with its mount, and its children when it is a folder. */
    public Bundle bundle(String path) throws IOException {
        return new Resource(this, "/bundle").getResult(Bundle.class, query("path", path));
    }

    /** A new mount for the folder at path, that can be shared on its own. */
    public Mounts.Mount createSubmount(String name, String path) throws IOException {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("name", name);
        body.put("path", path);
        return new Resource(this, "/submounts").postJsonResult(body, Mounts.Mount.class);
    }

    public RLinks<Links.Link> links() {
        return new RLinks<Links.Link>(this, "/links", Links.Link.class);
    }

    public RLinks<Receivers.Receiver> receivers() {
        return new RLinks<Receivers.Receiver>(this, "/receivers", Receivers.Receiver.class);
    }

    public RUsers users() {
        return new RUsers(this);
    }

    public RGroup group(String id) {
        return new RGroup(this, id);
    }

    /** A mount's links or receivers; they share one form. */
    public static class RLinks<L extends BaseLink> extends Resource {
        private final Class<L> type;

        RLinks(RMount parent, String path, Class<L> type) {
            super(parent, path);
            this.type = type;
        }

        public L create(String path) throws IOException {
            Map<String, Object> body = new HashMap<String, Object>();
            body.put("path", path);
            return postJsonResult(body, type);
        }

        public RLink<L> link(String id) {
            return new RLink<L>(this, id, type);
        }

        public RLink<L> receiver(String id) {
            return link(id);
        }
    }

    public static class RLink<L extends BaseLink> extends Resource {
        private final Class<L> type;

        RLink(RLinks<L> parent, String id, Class<L> type) {
            super(parent, "/" + encode(id));
            this.type = type;
        }

        public void delete() throws IOException {
            deleteNoResult(null);
        }

        /** Changes the last part of the link's address. */
        public L setHash(String hash) throws IOException {
            Map<String, Object> body = new HashMap<String, Object>();
            body.put("hash", hash);
            return putJsonResult(body, type);
        }

        /** Valid from and to the given dates; a null end means it never expires. */
        public L setValidity(Date from, Date to) throws IOException {
            Map<String, Object> body = new HashMap<String, Object>();
            body.put("validFrom", from != null ? from.getTime() : 0L);
            body.put("validTo", to != null ? to.getTime() : 0L);
            return putJsonResult(body, type);
        }

        public RPassword<L> password() {
            return new RPassword<L>(this, type);
        }
    }

    public static class RPassword<L extends BaseLink> extends Resource {
        private final Class<L> type;

        RPassword(RLink<L> parent, Class<L> type) {
            super(parent, "/password");
            this.type = type;
        }

        /** A new password; the answer carries it in plain text. */
        public L reset() throws IOException {
            return postJsonResult(type);
        }

        public L delete() throws IOException {
            return result(send("DELETE", null, null, null, null, null), type);
        }
    }

    public static class RUsers extends Resource {
        RUsers(RMount parent) {
            super(parent, "/users");
        }

        /** Shares the mount with a user, by id or by e-mail; returns the user added. */
        public Mounts.MountUser add(String userId, String email, Permissions permissions) throws IOException {
            Map<String, Object> body = new HashMap<String, Object>();
            body.put("id", userId);
            body.put("email", email);
            body.put("permissions", permissions);
            return postJsonResult(body, Mounts.MountUser.class);
        }

        public RUser user(String id) {
            return new RUser(this, id);
        }
    }

    public static class RUser extends Resource {
        RUser(RUsers parent, String id) {
            super(parent, "/" + encode(id));
        }

        public Mounts.MountUser edit(Permissions permissions) throws IOException {
            return putJsonResult(permissions, Mounts.MountUser.class);
        }

        public void delete() throws IOException {
            deleteNoResult(null);
        }
    }

    public static class RGroup extends Resource {
        RGroup(RMount parent, String id) {
            super(parent, "/groups/" + encode(id));
        }

        /** Shares the mount with the group, or changes its permissions. */
        public Mounts.MountGroup add(Permissions permissions) throws IOException {
            return putJsonResult(permissions, Mounts.MountGroup.class);
        }

        public void delete() throws IOException {
            deleteNoResult(null);
        }
    }
}
