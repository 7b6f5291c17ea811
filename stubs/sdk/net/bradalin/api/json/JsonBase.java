// Stand-in for the Bradalin REST SDK (outside code, not served by any registry): written from the
// app's calls. Marks the classes that map to and from JSON.
package net.bradalin.api.json;

public interface JsonBase {
}
