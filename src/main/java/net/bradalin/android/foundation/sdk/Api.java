/*
 * Adds resource builders to the base REST client for the caller's over-the-air info, the current
 * subscription and its invites, along with the JSON data types they return. Each accessor builds a
 * new Resource whose parent is the object that made it, and passes a path segment such as
 * "/subscription" and then "/invites". A chain such as subscription().invites().status() therefore
 * stacks those segments under the client. Resources keep only their parent and segment, so making
 * one per call costs little.
 */
package net.bradalin.android.foundation.sdk;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import net.bradalin.api.auth.Authenticator;
import net.bradalin.api.http.Client;
import net.bradalin.api.json.JsonBase;
import net.bradalin.api.json.JsonException;
import net.bradalin.api.rest.v2.Resource;

/**
 * Bradalin REST API
 */
public class Api extends net.bradalin.api.rest.v2.Api {
    public Api(String baseUrl, Authenticator auth, Client httpClient) {
        super(baseUrl, auth, httpClient);
    }

    /**
     * RSelf nests ROta as an inner, non-static class, so each ROta is bound to the RSelf that
     * created it and uses that RSelf as its parent.
     */
    public static class RSelf extends net.bradalin.api.rest.v2.RSelf {
        public RSelf(Api api) {
            super(api);
        }

        public class ROta extends Resource {
            public ROta() {
                super(RSelf.this, "/ota");
            }

            /**
             * Unlike the other reads in this class, which use getResult, this one obtains its Ota
             * through postJsonResult.
             */
            public Ota get() throws JsonException, IOException {
                return postJsonResult(Ota.class);
            }
        }

        public ROta ota() {
            return new ROta();
        }
    }

    public RSelf xself() {
        return new RSelf(this);
    }

    public static class Invites implements JsonBase, Serializable {
        private static final long serialVersionUID = 1L;
        public Long successfulInvites;
        public Long emailInvitesCount;
        public Long linkInvites;
        public List<Invitee> emailInvites;
        public String inviteShortUrl;
        public Long spaceReceived;
        public Long spaceAvailable;
    }

    public static class Invitee implements JsonBase, Serializable {
        private static final long serialVersionUID = 1L;
        public String user;
        public String status;
    }

    /**
     * Request body for invite; it stays private because callers pass only a plain address string.
     */
    private static class InviteEmail implements JsonBase, Serializable {
        private static final long serialVersionUID = 1L;
        public String email;
    }

    public static class RInvites extends Resource {
        public RInvites(RSubscription parent) {
            super(parent, "/invites");
        }

        public Invites status() throws JsonException, IOException {
            return getResult(Invites.class);
        }

        /**
         * Builds a one-off anonymous Resource at "/email" under this one, fills an InviteEmail
         * from the argument and posts it with no result body expected. The email parameter is
         * final so the anonymous class can capture it.
         */
        public void invite(final String email) throws JsonException, IOException {
            new Resource(this, "/email") {

                public void post() throws JsonException, IOException {
                    InviteEmail body = new InviteEmail();
                    body.email = email;
                    postJsonNoResult(body);
                }
            }.post();
        }
    }

    public static class RSubscription extends Resource {
        public RSubscription(Api api) {
            super(api, "/subscription");
        }

        /**
         * Reads through a throwaway child resource at "/current". getResult(Map.class) yields an
         * untyped map, which is handed back as Map<String, Object> without any per-entry checks.
         */
        public Map<String, Object> current() throws JsonException, IOException {
            return new Resource(RSubscription.this, "/current") {
                public Map<String, Object> get() throws JsonException, IOException {
                    return getResult(Map.class);
                }
            }.get();
        }

        public RInvites invites() {
            return new RInvites(this);
        }
    }

    public RSubscription subscription() {
        return new RSubscription(this);
    }
}
