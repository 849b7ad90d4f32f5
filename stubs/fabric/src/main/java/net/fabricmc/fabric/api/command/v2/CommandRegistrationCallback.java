// Stand-in for Fabric API's CommandRegistrationCallback: only what this mod calls.
package net.fabricmc.fabric.api.command.v2;

public class CommandRegistrationCallback {
}
