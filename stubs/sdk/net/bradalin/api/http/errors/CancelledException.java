// Stand-in for the Bradalin REST SDK: a transfer that its TransferCallback cancelled.
package net.bradalin.api.http.errors;

import java.io.IOException;

public class CancelledException extends IOException {
    public CancelledException() {
        super("Cancelled");
    }
}
