package dev.belvonia.command;

/** Permission nodes shared by command tree building and runtime execution checks. */
public final class Permissions {

    /** Opens the calendar and uses the player commands. */
    public static final String USE = "belvonia.use";
    /** Reload and the /belvonia admin subcommands. */
    public static final String ADMIN = "belvonia.admin";
    /** Bypasses the cooldown. */
    public static final String BYPASS_COOLDOWN = "belvonia.bypass.cooldown";

    /**
     * Holds constants only and is not meant to be instantiated.
     */
    private Permissions() {}
}
