/*
 * Turns a version string into numeric major, minor and patch parts and keeps the raw text, which
 * toString returns.
 */
package com.milelor.fwip.portal.sp.platform;

public record ModVersionInfo(int major, int minor, int patch, boolean isRegularSemantic, String raw) {

    /**
     * Cuts at the first '-' or '+' and then needs exactly three dot-separated integers.
     * "1.2.3-beta+7" gives 1, 2, 3 with isRegularSemantic true, while "1.2" or "1.x.3" falls back
     * to 0, 0, 0 with false. Trailing empty pieces are dropped by split, so "1.2.3." still counts
     * as three parts.
     */
    public static ModVersionInfo parse(String raw) {
        String core = raw;
        int cut = core.length();
        for (char c : new char[]{'-', '+'}) {
            int i = core.indexOf(c);
            if (i >= 0 && i < cut) cut = i;
        }
        core = core.substring(0, cut);
        String[] parts = core.split("\\.");
        if (parts.length == 3) {
            try {
                return new ModVersionInfo(
                        Integer.parseInt(parts[0]),
                        Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2]),
                        true,
                        raw);
            } catch (NumberFormatException ignored) {
            }
        }
        return new ModVersionInfo(0, 0, 0, false, raw);
    }

    @Override
    public String toString() {
        return raw;
    }
}
