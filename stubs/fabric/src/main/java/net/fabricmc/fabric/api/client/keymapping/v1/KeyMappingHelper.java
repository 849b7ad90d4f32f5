// Stand-in for Fabric API's KeyMappingHelper: only what this mod calls.
package net.fabricmc.fabric.api.client.keymapping.v1;

public class KeyMappingHelper {
}
