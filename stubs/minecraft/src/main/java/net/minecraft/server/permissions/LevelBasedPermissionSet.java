// Stand-in for Minecraft's LevelBasedPermissionSet: only what this mod calls.
package net.minecraft.server.permissions;

/** The permissions of an operator level: every permission whose required level is at most this one. */
public enum LevelBasedPermissionSet implements PermissionSet {
    ALL(0),
    MODERATOR(1),
    GAMEMASTER(2),
    ADMIN(3),
    OWNER(4);

    private final int level;

    LevelBasedPermissionSet(int level) {
        this.level = level;
    }

    public int level() {
        return level;
    }

    public static LevelBasedPermissionSet forLevel(int level) {
        LevelBasedPermissionSet found = ALL;
        for (LevelBasedPermissionSet s : values()) if (s.level <= level) found = s;
        return found;
    }

    @Override
    public boolean hasPermission(Permission permission) {
        return level >= permission.requiredLevel();
    }
}
