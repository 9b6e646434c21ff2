/*
 * The commands a trusted contact may send to this device, each with the word that names it on
 * the wire. ARM_CALLS starts the trusted call service, which keeps the camera settings from being
 * changed while it runs; DISARM_CALLS stops it again.
 */
package eu.pelnemex.conversations.remote;

public enum RemoteCommand {
    ARM_CALLS("arm_calls"),
    DISARM_CALLS("disarm_calls");

    public final String wire;

    RemoteCommand(final String wire) {
        this.wire = wire;
    }

    /** The command for a wire word, or null for a word this app does not know. */
    public static RemoteCommand parse(final String wire) {
        for (final RemoteCommand command : values()) {
            if (command.wire.equals(wire)) return command;
        }
        return null;
    }
}
