// Stand-in for the Bradalin REST SDK: the user's mounts.
package net.bradalin.api.rest.v2;

import java.io.IOException;

import net.bradalin.api.rest.v2.data.Mounts;

public class RMounts extends Resource {
    public RMounts(Api api) {
        super(api, "/mounts");
    }

    public Mounts get() throws IOException {
        return getResult(Mounts.class);
    }

    public RMount mount(String id) {
        return new RMount(this, id);
    }
}
