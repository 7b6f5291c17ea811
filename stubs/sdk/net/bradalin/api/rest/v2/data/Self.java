// Stand-in for the Bradalin REST SDK: JSON data of the API (public fields, as the app reads them).
package net.bradalin.api.rest.v2.data;

import java.io.Serializable;

import net.bradalin.api.json.JsonBase;

public class Self implements JsonBase, Serializable {
    private static final long serialVersionUID = 1L;
    public String id;
    public String email;
    public String firstName;
    public String lastName;
}
