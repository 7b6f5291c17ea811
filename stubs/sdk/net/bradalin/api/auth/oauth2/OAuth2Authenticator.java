// Stand-in for the Bradalin REST SDK: OAuth 2 authorization-code and refresh-token grants at the
// token endpoint; requests carry "Authorization: Bearer <access token>".
package net.bradalin.api.auth.oauth2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.bradalin.api.auth.Authenticator;
import net.bradalin.api.http.Client;
import net.bradalin.api.http.Request;
import net.bradalin.api.json.JsonMapper;

public class OAuth2Authenticator implements Authenticator {
    private final Client client;
    private final String tokenEndpoint;
    private final String clientId;
    private final String clientSecret;
    private final String redirectUri;

    private String grantCode;
    private String refreshToken;
    private String accessToken;
    private long accessTokenExpiry;

    public OAuth2Authenticator(Client client, String tokenEndpoint, String clientId, String clientSecret, String redirectUri) {
        this.client = client;
        this.tokenEndpoint = tokenEndpoint;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
    }

    public synchronized void setGrantCode(String code) {
        grantCode = code;
    }

    /** The refresh token, exchanging a pending grant code for it first. */
    public synchronized String getRefreshToken() throws IOException {
        if (grantCode != null) {
            String code = grantCode;
            grantCode = null;
            requestToken("grant_type=authorization_code&code=" + encode(code) + "&redirect_uri=" + encode(redirectUri));
        }

        return refreshToken;
    }

    public synchronized void setRefreshToken(String token) {
        if (token == null || !token.equals(refreshToken)) {
            refreshToken = token;
            accessToken = null;
        }
    }

    /** A valid access token, refreshed when missing or expired; null without a refresh token. */
    public synchronized String getAccessToken() throws IOException {
        if (getRefreshToken() == null) {
            return null;
        }
        if (accessToken == null || System.currentTimeMillis() >= accessTokenExpiry) {
            requestToken("grant_type=refresh_token&refresh_token=" + encode(refreshToken));
        }

        return accessToken;
    }

    @Override
    public void authenticate(Request request) throws IOException {
        String token = getAccessToken();

        if (token != null) {
            request.setHeader("Authorization", "Bearer " + token);
        }
    }

    @Override
    public synchronized boolean invalidate() {
        boolean had = accessToken != null;
        accessToken = null;

        return had;
    }

    private void requestToken(String grant) throws IOException {
        byte[] form = (grant + "&client_id=" + encode(clientId) + "&client_secret=" + encode(clientSecret))
                .getBytes(StandardCharsets.UTF_8);
        Request request = client.newRequest("POST", tokenEndpoint);
        request.setBody("application/x-www-form-urlencoded", new ByteArrayInputStream(form), (long) form.length, null);
        Map<?, ?> token = JsonMapper.fromJson(request.execute().text(), Map.class);

        accessToken = (String) token.get("access_token");
        if (token.get("refresh_token") != null) {
            refreshToken = (String) token.get("refresh_token");
        }
        Object expiresIn = token.get("expires_in");
        long lifetime = expiresIn != null ? ((Double) expiresIn).longValue() * 1000 : Long.MAX_VALUE / 2;
        accessTokenExpiry = System.currentTimeMillis() + lifetime - Math.min(lifetime / 10, 30000);
    }

    private static String encode(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
