// Stand-in for the Bradalin REST SDK: JSON data of the API (public fields, as the app reads them).
package net.bradalin.api.rest.v2.data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import net.bradalin.api.json.JsonBase;

public class Jobs implements JsonBase, Serializable {
    private static final long serialVersionUID = 1L;
    public List<Job> jobs;

    public static class Job implements JsonBase, Serializable {
        private static final long serialVersionUID = 1L;
        public String id;
        /** net.bradalin.jobs.Files.Remove, .Copy or .Move. */
        public String type;
        /** new, running, done or failed. */
        public String state;
        public int progress;
        public long created;
        public Map<String, Object> parameters;
        public Map<String, Object> result;
    }

    public static class JobMountPath implements JsonBase, Serializable {
        private static final long serialVersionUID = 1L;
        public String mountId;
        public String path;
    }

    public static class JobMountPathPair implements JsonBase, Serializable {
        private static final long serialVersionUID = 1L;
        public JobMountPath src;
        public JobMountPath dst;
    }

    public static class JobCopyFiles {
        public static final String CONFLICT_RESOLUTION_NONE = "NONE";
    }

    public static class JobMoveFiles {
        public static final String CONFLICT_RESOLUTION_NONE = "NONE";
    }
}
