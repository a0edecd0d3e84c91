package dev.selnefen.boost.config;

/** How strong the PC is, weakest first. The label completes "your PC looks ...". */
public enum Tier {
    TOASTER("very low-end"),
    LOW("low-end"),
    MEDIUM("mid-range"),
    HIGH("high-end");

    public final String label;

    Tier(String label) {
        this.label = label;
    }

    /** Moves by steps towards TOASTER (negative) or HIGH (positive), stopping at either end. */
    public Tier shift(int steps) {
        Tier[] all = values();
        return all[Math.max(0, Math.min(all.length - 1, ordinal() + steps))];
    }
}
