// Stand-in for the Bradalin REST SDK: JSON data of the API (public fields, as the app reads them).
package net.bradalin.api.rest.v2.data;

import java.io.Serializable;
import java.util.List;

import net.bradalin.api.json.JsonBase;

public class Mounts implements JsonBase, Serializable {
    private static final long serialVersionUID = 1L;
    public List<Mount> mounts;

    public static class Mount implements JsonBase, Serializable {
        private static final long serialVersionUID = 1L;
        public String id;
        public String name;
        /** "device", "import" or "export". */
        public String type;
        /** "hosted", "dropbox", "googledrive", "onedrive", "clouddrive" or "desktop". */
        public String origin;
        public Permissions permissions;
        public Long spaceTotal;
        public Long spaceUsed;
        public Boolean overQuota;
        public Boolean almostOverQuota;
        public boolean canWrite;
        public boolean isDir;
        public List<MountUser> users;
        public List<MountGroup> groups;
    }

    public static class MountUser implements JsonBase, Serializable {
        private static final long serialVersionUID = 1L;
        public String id;
        public String name;
        public String email;
        public Permissions permissions;
    }

    public static class MountGroup implements JsonBase, Serializable {
        private static final long serialVersionUID = 1L;
        public String id;
        public String name;
        public Permissions permisssions;
    }
}
