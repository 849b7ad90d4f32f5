// Stand-in for Minecraft's PackType: only what this mod calls.
package net.minecraft.server.packs;

/** Client resources (assets) or server data. */
public enum PackType {
    CLIENT_RESOURCES("assets"),
    SERVER_DATA("data");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }

    public String getDirectory() {
        return directory;
    }
}
