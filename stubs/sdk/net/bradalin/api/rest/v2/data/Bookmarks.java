// Stand-in for the Bradalin REST SDK: JSON data of the API (public fields, as the app reads them).
package net.bradalin.api.rest.v2.data;

import java.io.Serializable;
import java.util.List;

import net.bradalin.api.json.JsonBase;

public class Bookmarks implements JsonBase, Serializable {
    private static final long serialVersionUID = 1L;
    public List<Bookmark> bookmarks;

    public static class Bookmark implements JsonBase, Serializable {
        private static final long serialVersionUID = 1L;
        public String mountId;
        public String path;
        public String name;
    }
}
