package dev.selnefen.boost.config;

/** What the tuned settings aim for, relative to the PC's tier. */
public enum Profile {
    MAX_FPS("Max FPS", -1),
    BALANCED("Balanced", 0),
    PRETTY("Pretty", 1);

    public final String label;
    /** Tier steps the settings move from the PC's own: one lighter for Max FPS, one nicer for Pretty. */
    public final int shift;

    Profile(String label, int shift) {
        this.label = label;
        this.shift = shift;
    }

    public Profile next() {
        return values()[(ordinal() + 1) % values().length];
    }
}
