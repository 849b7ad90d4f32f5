package com.milelor.fwip.dart;

/**
 * A dart section, carrying its section number and the config category its
 * values are read from.
 */
public enum DartGroup {
    /**
     * Section is kept as text. The dart groups run from 5.1 to 5.6, and ABSURD alone is "6".
     */
    BASIC("5.1", "darts_basic"),
    MIND("5.2", "darts_mind"),
    BODY("5.3", "darts_body"),
    ELEMENTAL("5.4", "darts_elemental"),
    MOVEMENT("5.5", "darts_movement"),
    TRAP("5.6", "darts_trap"),
    ABSURD("6", "absurd");

    private final String section;
    private final String configCategory;

    DartGroup(String section, String configCategory) {
        this.section = section;
        this.configCategory = configCategory;
    }

    public String section() { return section; }

    public String configCategory() { return configCategory; }
}
