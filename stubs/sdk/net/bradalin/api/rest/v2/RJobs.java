// Stand-in for the Bradalin REST SDK: server-side jobs (copy, move and remove of files).
package net.bradalin.api.rest.v2;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bradalin.api.http.Response;
import net.bradalin.api.http.errors.HttpException;
import net.bradalin.api.rest.v2.data.Jobs;

public class RJobs extends Resource {
    public RJobs(Api api) {
        super(api, "/jobs");
    }

    public Jobs get() throws IOException {
        return getResult(Jobs.class);
    }

    public RJob job(String id) {
        return new RJob(this, id);
    }

    public RJobFiles files() {
        return new RJobFiles(this);
    }

    public static class RJob extends Resource {
        RJob(RJobs parent, String id) {
            super(parent, "/" + encode(id));
        }

        public Jobs.Job get() throws IOException {
            return getResult(Jobs.Job.class);
        }

        /** Cancels a job that has not started. */
        public void delete() throws IOException {
            deleteNoResult(null);
        }
    }

    public static class RJobFiles extends Resource {
        RJobFiles(RJobs parent) {
            super(parent, "/files");
        }

        public Jobs.Job remove(List<Jobs.JobMountPath> files) throws IOException {
            return start("/remove", files, null);
        }

        /** ifExists: CONFLICT_RESOLUTION_NONE (409 Conflict on a clash), "RENAME" or "SKIP". */
        public Jobs.Job move(List<Jobs.JobMountPathPair> files, String ifExists) throws IOException {
            return start("/move", files, ifExists);
        }

        public Jobs.Job copy(List<Jobs.JobMountPathPair> files, String ifExists) throws IOException {
            return start("/copy", files, ifExists);
        }

        /** A 204 answer (nothing to do) is thrown as HttpException.NoContent. */
        private Jobs.Job start(String path, List<?> files, String ifExists) throws IOException {
            Map<String, Object> body = new HashMap<String, Object>();
            body.put("files", files);
            body.put("ifExists", ifExists);
            Response response = new Resource(this, path).sendJson("POST", null, body);
            if (response.code == 204) {
                response.stream.close();
                throw HttpException.of(204, null);
            }
            return result(response, Jobs.Job.class);
        }
    }
}
