// Stand-in for the Bradalin REST SDK: JSON data of the API (public fields, as the app reads them).
package net.bradalin.api.rest.v2.data;

import java.io.Serializable;

import net.bradalin.api.json.JsonBase;

public class BaseLink implements JsonBase, Serializable {
    private static final long serialVersionUID = 1L;
    public String id;
    public String mountId;
    public String path;
    public String name;
    public String shortUrl;
    public String password;
    public String host;
    public String hash;
    public boolean hasPassword;
    public Boolean passwordRequired;
    public Long validTo;
}
