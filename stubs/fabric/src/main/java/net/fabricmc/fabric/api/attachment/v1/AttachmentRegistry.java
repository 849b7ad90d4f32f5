// Stand-in for Fabric API's AttachmentRegistry: only what this mod calls.
package net.fabricmc.fabric.api.attachment.v1;

public class AttachmentRegistry {
}
