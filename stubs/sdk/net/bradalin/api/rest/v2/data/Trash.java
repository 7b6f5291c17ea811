// Stand-in for the Bradalin REST SDK: JSON data of the API (public fields, as the app reads them).
package net.bradalin.api.rest.v2.data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import net.bradalin.api.json.JsonBase;

public class Trash implements JsonBase, Serializable {
    private static final long serialVersionUID = 1L;
    public List<TrashFile> files;
    public Map<String, Mounts.Mount> mounts;

    public static class TrashFile implements JsonBase, Serializable {
        private static final long serialVersionUID = 1L;
        public String name;
        public String path;
        public String mountId;
        public String contentType;
        public String versionId;
        public Long size;
        public Long deleted;
    }
}
