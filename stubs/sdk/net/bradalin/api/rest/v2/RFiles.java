// Stand-in for the Bradalin REST SDK: the files of one mount, addressed by path.
package net.bradalin.api.rest.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import net.bradalin.api.http.Response;
import net.bradalin.api.json.JsonBase;
import net.bradalin.api.rest.v2.data.Files;

public class RFiles extends Resource {
    public RFiles(RMount parent) {
        super(parent, "/files");
    }

    public Files list(String path) throws IOException {
        return getResult(Files.class, query("path", path));
    }

    /** The entry at path; HttpException.NotFound when there is none. */
    public Files.File info(String path) throws IOException {
        return new Resource(this, "/info").getResult(Files.File.class, query("path", path));
    }

    public Files.File createFolder(String parentPath, String name) throws IOException {
        return new Resource(this, "/folder").postJsonResult(pathAndName(parentPath, name), Files.File.class);
    }

    public static class DeleteResult implements JsonBase, Serializable {
        private static final long serialVersionUID = 1L;
        /** The version that recovers the file, or null when there is no undo. */
        public String version;
    }

    public DeleteResult delete(String path, String version) throws IOException {
        return result(send("DELETE", query("path", path, "version", version), null, null, null, null), DeleteResult.class);
    }

    public Files.File rename(String path, String newName) throws IOException {
        return new Resource(this, "/rename").postJsonResult(pathAndName(path, newName), Files.File.class);
    }

    /** Stores the stream as parentPath/name; the server may store it under another name. */
    public Files.File upload(String parentPath, String name, String contentType, Long size, InputStream stream,
                             Files.UploadOptions options) throws IOException {
        Resource content = new Resource(this, "/content");
        String q = query("path", parentPath, "name", name, "overwrite", options != null && options.forceOverwrite ? "true" : null);
        return result(content.send("PUT", q, contentType != null ? contentType : "application/octet-stream", stream,
                size, options != null ? options.callback : null), Files.File.class);
    }

    public Files.DownloadResult download(String path, Files.DownloadOptions options) throws IOException {
        String thumbnail = options != null ? options.thumbnailSize : null;
        return download(new Resource(this, "/content").send("GET", query("path", path, "thumbnail", thumbnail), null, null, null, null));
    }

    static Files.DownloadResult download(Response response) {
        Files.DownloadResult result = new Files.DownloadResult();
        result.contentLength = response.contentLength;
        result.downloadStream = response.stream;
        return result;
    }

    /** An address that downloads the file without further sign-in, for other apps. */
    public String getDownloadUrl(String path) throws IOException {
        return url + "/content?" + query("path", path, "access_token", api.auth instanceof net.bradalin.api.auth.oauth2.OAuth2Authenticator
                ? ((net.bradalin.api.auth.oauth2.OAuth2Authenticator) api.auth).getAccessToken() : null);
    }

    public RVersions versions() {
        return new RVersions(this);
    }

    public static class RVersions extends Resource {
        RVersions(RFiles parent) {
            super(parent, "/versions");
        }

        /** Brings back a deleted or overwritten version; returns the recovered version's id. */
        public String recover(String path, String versionId) throws IOException {
            Map<String, Object> body = new HashMap<String, Object>();
            body.put("path", path);
            body.put("versionId", versionId);
            return (String) new Resource(this, "/recover").postJsonResult(body, Map.class).get("version");
        }
    }

    private static Map<String, Object> pathAndName(String path, String name) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("path", path);
        body.put("name", name);
        return body;
    }
}
