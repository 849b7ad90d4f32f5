// Stand-in for Fabric API's ResourceLoader: only what this mod calls.
package net.fabricmc.fabric.api.resource.v1;

public class ResourceLoader {
}
