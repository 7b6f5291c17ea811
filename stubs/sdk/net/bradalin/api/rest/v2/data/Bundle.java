// Stand-in for the Bradalin REST SDK: JSON data of the API (public fields, as the app reads them).
package net.bradalin.api.rest.v2.data;

import java.io.Serializable;
import java.util.List;

import net.bradalin.api.json.JsonBase;

/** A path's own entry and, for a folder, its children. */
public class Bundle implements JsonBase, Serializable {
    private static final long serialVersionUID = 1L;
    public BundleFile file;
    public List<BundleFile> files;

    public static class BundleFile implements JsonBase, Serializable {
        private static final long serialVersionUID = 1L;
        public String name;
        public String type;
        public String contentType;
        public Long size;
        public Long modified;
        public Mounts.Mount mount;
        public Links.Link link;
        public Receivers.Receiver receiver;
        public Bookmarks.Bookmark bookmark;
    }
}
