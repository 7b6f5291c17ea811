// Stand-in for the Bradalin REST SDK: the signed-in user, its bookmarks, connections and app config.
package net.bradalin.api.rest.v2;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import net.bradalin.api.json.JsonBase;
import net.bradalin.api.rest.v2.data.Bookmarks;
import net.bradalin.api.rest.v2.data.ConnectionList;
import net.bradalin.api.rest.v2.data.Self;

public class RSelf extends Resource {
    public RSelf(Api api) {
        super(api, "/self");
    }

    public Self get() throws IOException {
        return getResult(Self.class);
    }

    public RBookmarks bookmarks() {
        return new RBookmarks(this);
    }

    public Resource.Get<ConnectionList> connections() {
        return new Resource.Get<ConnectionList>(this, "/connections", ConnectionList.class);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Resource.Get<Map<String, Object>> appConfig() {
        return new Resource.Get(this, "/appconfig", Map.class);
    }

    /** A one-time login token. */
    public static class Ota implements JsonBase, Serializable {
        private static final long serialVersionUID = 1L;
        public String token;
    }

    public static class RBookmarks extends Resource {
        RBookmarks(RSelf parent) {
            super(parent, "/bookmarks");
        }

        public Bookmarks get() throws IOException {
            return getResult(Bookmarks.class);
        }

        public Bookmarks.Bookmark create(Bookmarks.Bookmark bookmark) throws IOException {
            return postJsonResult(bookmark, Bookmarks.Bookmark.class);
        }

        public void delete(String mountId, String path) throws IOException {
            deleteNoResult(query("mountId", mountId, "path", path));
        }
    }
}
