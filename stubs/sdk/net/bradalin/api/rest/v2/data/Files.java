// Stand-in for the Bradalin REST SDK: JSON data of the API (public fields, as the app reads them).
package net.bradalin.api.rest.v2.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

import net.bradalin.api.http.Request;
import net.bradalin.api.json.JsonBase;

public class Files implements JsonBase, Serializable {
    private static final long serialVersionUID = 1L;
    public List<File> files;

    public static class File implements JsonBase, Serializable {
        private static final long serialVersionUID = 1L;
        public String name;
        /** "dir" for a folder. */
        public String type;
        public String contentType;
        public Long size;
        public Long modified;
    }

    public static class DownloadOptions {
        /** "small", "shmedium", "medium", "large", "huge", or null for the file itself. */
        public String thumbnailSize;
    }

    public static class UploadOptions {
        public Request.TransferCallback callback;
        public boolean forceOverwrite;
    }

    public static class DownloadResult {
        public Long contentLength;
        public InputStream downloadStream;

        public void close() {
            try {
                downloadStream.close();
            } catch (IOException e) {
                // Nothing more to release.
            }
        }
    }
}
