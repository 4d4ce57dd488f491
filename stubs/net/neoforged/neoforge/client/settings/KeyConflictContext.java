// Stand-in for NeoForge's KeyConflictContext constants.
package net.neoforged.neoforge.client.settings;

public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL,
    IN_GAME
}
