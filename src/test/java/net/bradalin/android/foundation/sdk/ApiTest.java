/*
 * Checks the REST client against the standIn server without any Android app. api() builds an Api
 * over a BasicClient and an OAuth2Authenticator aimed at the server's token endpoint. signedIn()
 * then sets a grant code, so that a refresh token is held before any call is made. One test walks
 * through uploads, listing, download, a copy job polled until it finishes, and search. The other
 * collects the exception each failing call throws, through failure(), and maps it with
 * ApiErrors.cause.
 */
package net.bradalin.android.foundation.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import net.bradalin.android.StandIn;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.api.auth.oauth2.OAuth2Authenticator;
import net.bradalin.api.http.Request;
import net.bradalin.api.http.errors.HttpException;
import net.bradalin.api.http.impl.basic.BasicClient;
import net.bradalin.api.rest.v2.RFiles;
import net.bradalin.api.rest.v2.RSearch;
import net.bradalin.api.rest.v2.data.Files;
import net.bradalin.api.rest.v2.data.Jobs;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.SearchResult;

public class ApiTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * The authenticator is kept in a field so signedIn() can set the grant code on the same
     * instance the Api uses.
     */
    private OAuth2Authenticator authenticator;

    /** Built as ABradalinApp.api() builds it. */
    private Api api() {
        BasicClient client = new BasicClient();
        // The one client is shared by the authenticator and the Api.
        authenticator = new OAuth2Authenticator(client, standIn.base + "/oauth2/token", StandIn.CLIENT_ID,
                StandIn.CLIENT_SECRET, StandIn.REDIRECT_URI);
        return new Api(standIn.base + "/api/v2", authenticator, client);
    }

    private Api signedIn() throws IOException {
        Api api = api();
        authenticator.setGrantCode(standIn.grantCode("demo@bradalin.test", "demo"));
        assertNotNull(authenticator.getRefreshToken());
        return api;
    }

    /**
     * The method returns whatever the call throws, or null when it succeeds; the null is used to
     * show that listing still works after a cancelled upload.
     */
    private static Exception failure(ThrowingCall call) {
        try {
            call.run();
        } catch (Exception e) {
            return e;
        }
        return null;
    }

    interface ThrowingCall {
        void run() throws Exception;
    }

    private static Jobs.JobMountPath at(String mountId, String path) {
        Jobs.JobMountPath p = new Jobs.JobMountPath();
        p.mountId = mountId;
        p.path = path;
        return p;
    }

    private static List<Jobs.JobMountPathPair> pair(String mountId, String src, String dst) {
        Jobs.JobMountPathPair pair = new Jobs.JobMountPathPair();
        pair.src = at(mountId, src);
        pair.dst = at(mountId, dst);
        return Collections.singletonList(pair);
    }

    @Test
    public void signsInThenListsUploadsDownloadsCopiesAndSearches() throws Exception {
        Api api = signedIn();
        assertEquals("demo@bradalin.test", api.self().get().email);
        Mounts.Mount mount = api.mounts().get().mounts.get(0);
        RFiles files = api.mounts().mount(mount.id).files();

        byte[] content = "hello bradalin".getBytes(StandardCharsets.UTF_8);
        final List<Long> progress = new ArrayList<Long>();
        Files.UploadOptions options = new Files.UploadOptions();
        // The callback records every transferred count, so its last entry can be checked against
        // the full length.
        options.callback = new Request.TransferCallback() {
            public boolean isCancelled() {
                return false;
            }

            public void progress(Long transferred, Long total) {
                progress.add(transferred);
            }
        };
        assertEquals("notes.txt", files.upload("/", "notes.txt", "text/plain", (long) content.length, new ByteArrayInputStream(content), options).name);
        // The last progress value equals the 14 bytes of "hello bradalin".
        assertEquals(Long.valueOf(content.length), progress.get(progress.size() - 1));
        // Uploading the same name without forceOverwrite yields a renamed copy, even though the
        // length is passed as null here.
        assertEquals("notes (1).txt", files.upload("/", "notes.txt", "text/plain", null, new ByteArrayInputStream(content), new Files.UploadOptions()).name);
        files.createFolder("/", "docs");
        // The three entries are two files and the docs folder.
        assertEquals(3, files.list("/").files.size());

        Files.DownloadResult download = files.download("/notes.txt", null);
        assertEquals(Long.valueOf(content.length), download.contentLength);
        assertEquals("hello bradalin", new String(download.downloadStream.readAllBytes(), StandardCharsets.UTF_8));
        download.close();

        Jobs.Job job = api.jobs().files().copy(pair(mount.id, "/notes.txt", "/docs/notes.txt"), Jobs.JobCopyFiles.CONFLICT_RESOLUTION_NONE);
        // The job is polled up to 100 times with 50 ms between tries, about five seconds in all.
        for (int i = 0; i < 100 && !job.state.equals("done"); i++) {
            Thread.sleep(50);
            job = api.jobs().job(job.id).get();
        }
        assertEquals("done", job.state);
        assertEquals("notes.txt", files.info("/docs/notes.txt").name);

        RSearch.QueryParameters query = new RSearch.QueryParameters();
        // The upper-case query matches the lower-case names: notes.txt, notes (1).txt and
        // docs/notes.txt give three hits.
        query.query = "NOTES";
        query.sortField = "size";
        query.sortDir = "desc";
        SearchResult result = api.search().query(query);
        assertEquals(3, result.hits.size());
        assertTrue(result.mounts.containsKey(mount.id));
        // Limiting the search to the mount and /docs narrows it down to the copied file.
        query.mountId = mount.id;
        query.path = "/docs";
        assertEquals("/docs/notes.txt", api.search().query(query).hits.get(0).path);
    }

    @Test
    public void errorsTheServerAnswersMapToTheirCauses() throws Exception {
        final Api api = signedIn();
        final String mountId = api.mounts().get().mounts.get(0).id;
        final RFiles files = api.mounts().mount(mountId).files();
        files.createFolder("/", "docs");

        assertEquals(ApiErrors.NOTFOUND, ApiErrors.cause(failure(() -> files.info("/missing.txt"))));
        assertEquals(ApiErrors.CONFLICT, ApiErrors.cause(failure(() -> files.createFolder("/", "docs"))));
        files.createFolder("/", "other");
        // Copying /other onto the existing /docs conflicts.
        assertEquals(ApiErrors.CONFLICT, ApiErrors.cause(failure(() -> api.jobs().files().copy(pair(mountId, "/other", "/docs"), "NONE"))));
        // Moving a folder onto itself throws NoContent rather than mapping to a cause.
        assertTrue(failure(() -> api.jobs().files().move(pair(mountId, "/docs", "/docs"), "NONE")) instanceof HttpException.NoContent);
        // An empty folder name is a bad request.
        assertEquals(ApiErrors.BADREQUEST, ApiErrors.cause(failure(() -> files.createFolder("/", ""))));

        Files.UploadOptions cancelled = new Files.UploadOptions();
        cancelled.callback = new Request.TransferCallback() {
            public boolean isCancelled() {
                return true;
            }

            public void progress(Long transferred, Long total) {
            }
        };
        // The callback reports cancelled from the start, so the upload fails with CANCELLED.
        assertEquals(ApiErrors.CANCELLED, ApiErrors.cause(failure(() -> files.upload("/", "big.bin", null, 3L,
                new ByteArrayInputStream(new byte[3]), cancelled))));
        assertNull(failure(() -> files.list("/")));

        standIn.server.store().revokeTokens("demo@bradalin.test");
        // Once the server has revoked the account's tokens, the next call maps to UNAUTHORIZED.
        assertEquals(ApiErrors.UNAUTHORIZED, ApiErrors.cause(failure(() -> api.mounts().get())));
    }
}
