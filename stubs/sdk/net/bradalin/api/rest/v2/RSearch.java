// Stand-in for the Bradalin REST SDK: file search over the user's mounts.
package net.bradalin.api.rest.v2;

import java.io.IOException;
import java.util.ArrayList;

import net.bradalin.api.rest.v2.data.SearchResult;

public class RSearch extends Resource {
    public RSearch(Api api) {
        super(api, "/search");
    }

    public SearchResult query(QueryParameters parameters) throws IOException {
        return getResult(SearchResult.class, String.join("&", parameters.toParameterArray()));
    }

    public static class QueryParameters {
        public String query;
        public String mountId;
        public String path;
        /** "name.raw", "size" or "mtime". */
        public String sortField;
        /** "asc" or "desc". */
        public String sortDir;
        public String mimeType;
        /** 0 for the server's default. */
        public int limit;

        /** The set fields as "name=value", URL-encoded, in a fixed order. */
        public String[] toParameterArray() {
            ArrayList<String> parameters = new ArrayList<String>();
            String q = query("q", query, "mountId", mountId, "path", path, "sort", sortField, "dir", sortDir,
                    "mimeType", mimeType, "limit", limit > 0 ? String.valueOf(limit) : null);
            for (String p : q.split("&")) {
                if (!p.isEmpty()) {
                    parameters.add(p);
                }
            }
            return parameters.toArray(new String[0]);
        }
    }
}
