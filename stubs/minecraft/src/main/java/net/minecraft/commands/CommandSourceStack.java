// Stand-in for Minecraft's CommandSourceStack: only what this mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * Who runs a command, from where and with which permissions: output goes to the {@link CommandSource};
 * the {@code with...} methods return changed copies.
 */
public class CommandSourceStack implements SharedSuggestionProvider {
    /**
     * The message is a plain string here, where Minecraft's is a translated one.
     */
    private static final SimpleCommandExceptionType NOT_PLAYER =
            new SimpleCommandExceptionType(() -> "A player is required to run this command here");

    private final CommandSource source;
    private final Vec3 worldPosition;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final PermissionSet permissions;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level,
                              PermissionSet permissions, Component displayName, MinecraftServer server) {
        this(source, worldPosition, rotation, level, permissions, displayName, server, null, false);
    }

    private CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level,
                               PermissionSet permissions, Component displayName, MinecraftServer server,
                               Entity entity, boolean silent) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.rotation = rotation;
        this.level = level;
        this.permissions = permissions;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    /** The same source speaking through another output. */
    public CommandSourceStack withSource(CommandSource source) {
        // Each with method here always builds a new stack, where Minecraft's returns this one when
        // the value is unchanged.
        return new CommandSourceStack(source, worldPosition, rotation, level, permissions, displayName, server, entity, silent);
    }

    /** Runs as the entity: its name; position and level stay as they are. */
    public CommandSourceStack withEntity(Entity entity) {
        return new CommandSourceStack(source, worldPosition, rotation, level, permissions, entity.getDisplayName(),
                server, entity, silent);
    }

    public CommandSourceStack withPosition(Vec3 pos) {
        return new CommandSourceStack(source, pos, rotation, level, permissions, displayName, server, entity, silent);
    }

    public CommandSourceStack withRotation(Vec2 rotation) {
        return new CommandSourceStack(source, worldPosition, rotation, level, permissions, displayName, server, entity, silent);
    }

    public CommandSourceStack withLevel(ServerLevel level) {
        return new CommandSourceStack(source, worldPosition, rotation, level, permissions, displayName, server, entity, silent);
    }

    /** Output is dropped (feedback and failures alike). */
    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(source, worldPosition, rotation, level, permissions, displayName, server, entity, true);
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public Vec3 getPosition() {
        return worldPosition;
    }

    public Vec2 getRotation() {
        return rotation;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public Entity getEntity() {
        return entity;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw NOT_PLAYER.create();
    }

    /**
     * Feedback; {@code broadcastToAdmins} also tells the other operators online (not the one the output is), when the
     * output asks for that and the command feedback rule is on.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        boolean toSource = source.acceptsSuccess() && !silent;
        boolean toAdmins = broadcastToAdmins && source.shouldInformAdmins() && !silent;
        if (!toSource && !toAdmins) return;
        Component msg = message.get();
        if (toSource) source.sendSystemMessage(msg);
        // Minecraft's reads the feedback rule from the source's level and also logs the message to
        // the server console when the logAdminCommands rule is on and the source is not the
        // server; this stub does neither.
        if (toAdmins) {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (p.commandSource() != source && p.permissions().hasPermission(Commands.LEVEL_GAMEMASTERS)
                        && p.level().getGameRules().get(GameRules.SEND_COMMAND_FEEDBACK)) {
                    // Unstyled here; Minecraft's makes the admin message grey and italic.
                    p.sendSystemMessage(Component.translatable("chat.type.admin", displayName, msg));
                }
            }
        }
    }

    public void sendFailure(Component message) {
        // Sent as given; Minecraft's turns the failure red.
        if (source.acceptsFailure() && !silent) source.sendSystemMessage(message);
    }

    @Override
    public Collection<String> getOnlinePlayerNames() {
        List<String> names = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) names.add(p.getScoreboardName());
        return names;
    }
}
