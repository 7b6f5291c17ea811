// Stand-in for the Bradalin REST SDK: the root of the API at <server>/api/v2.
package net.bradalin.api.rest.v2;

import java.io.IOException;

import net.bradalin.api.auth.Authenticator;
import net.bradalin.api.http.Client;
import net.bradalin.api.rest.v2.data.Files;
import net.bradalin.api.rest.v2.data.Links;
import net.bradalin.api.rest.v2.data.Receivers;
import net.bradalin.api.rest.v2.data.Shared;
import net.bradalin.api.rest.v2.data.Trash;

public class Api {
    final String baseUrl;
    final Authenticator auth;
    final Client client;

    public Api(String baseUrl, Authenticator auth, Client httpClient) {
        this.baseUrl = baseUrl;
        this.auth = auth;
        this.client = httpClient;
    }

    public RSelf self() {
        return new RSelf(this);
    }

    public RMounts mounts() {
        return new RMounts(this);
    }

    public RSearch search() {
        return new RSearch(this);
    }

    public RJobs jobs() {
        return new RJobs(this);
    }

    /** Every link of the user's mounts. */
    public Resource.Get<Links> links() {
        return new Resource.Get<Links>(this, "/links", Links.class);
    }

    public Resource.Get<Receivers> receivers() {
        return new Resource.Get<Receivers>(this, "/receivers", Receivers.class);
    }

    public Resource.Get<Trash> trash() {
        return new Resource.Get<Trash>(this, "/trash", Trash.class);
    }

    /** What other users share with this one. */
    public Resource.Get<Shared> shared() {
        return new Resource.Get<Shared>(this, "/shared", Shared.class);
    }

    public RUsers users() {
        return new RUsers(this);
    }

    public static class RUsers extends Resource {
        RUsers(Api api) {
            super(api, "/users");
        }

        public RUser user(String id) {
            return new RUser(this, id);
        }
    }

    public static class RUser extends Resource {
        RUser(RUsers parent, String id) {
            super(parent, "/" + encode(id));
        }

        public RProfilePicture profilePicture() {
            return new RProfilePicture(this);
        }
    }

    public static class RProfilePicture extends Resource {
        RProfilePicture(RUser parent) {
            super(parent, "/profilepicture");
        }

        public Files.DownloadResult get() throws IOException {
            return RFiles.download(send("GET", null, null, null, null, null));
        }
    }
}
