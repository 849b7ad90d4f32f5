// Stand-in for Minecraft's EntitySelector: only what this mod calls.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * A parsed entity target: {@code @s}, {@code @p}, {@code @a}, {@code @r}, {@code @e} with the options
 * {@code type, tag, name, distance, x, y, z, limit, sort}, a player name, or an entity UUID. It is
 * resolved against the source's server when the command runs.
 */
public class EntitySelector {
    private static final SimpleCommandExceptionType MISSING_SELECTOR = new SimpleCommandExceptionType(() -> "Missing selector type");
    private static final DynamicCommandExceptionType UNKNOWN_SELECTOR = new DynamicCommandExceptionType(t -> () -> "Unknown selector type '" + t + "'");
    private static final DynamicCommandExceptionType UNKNOWN_OPTION = new DynamicCommandExceptionType(o -> () -> "Unknown option '" + o + "'");
    private static final DynamicCommandExceptionType BAD_VALUE = new DynamicCommandExceptionType(v -> () -> "Invalid value '" + v + "'");
    private static final DynamicCommandExceptionType UNKNOWN_TYPE = new DynamicCommandExceptionType(t -> () -> "Unknown entity type '" + t + "'");
    private static final SimpleCommandExceptionType UNTERMINATED = new SimpleCommandExceptionType(() -> "Expected end of options");
    private static final SimpleCommandExceptionType INVALID_NAME = new SimpleCommandExceptionType(() -> "Invalid name or UUID");

    private final char kind;
    private final String name;
    private final UUID uuid;
    private final List<Predicate<Entity>> filters;
    private final double[] distance;
    private final Double x;
    private final Double y;
    private final Double z;
    private final int limit;
    private final String sort;
    private final boolean onlyPlayers;

    private EntitySelector(char kind, String name, UUID uuid, List<Predicate<Entity>> filters, double[] distance,
                           Double x, Double y, Double z, int limit, String sort, boolean onlyPlayers) {
        this.kind = kind;
        this.name = name;
        this.uuid = uuid;
        this.filters = filters;
        this.distance = distance;
        this.x = x;
        this.y = y;
        this.z = z;
        this.limit = limit;
        this.sort = sort;
        this.onlyPlayers = onlyPlayers;
    }

    public int getMaxResults() {
        return limit;
    }

    /** Whether the selector can only ever match players. */
    public boolean isOnlyPlayers() {
        return onlyPlayers;
    }

    /** Whether this is {@code @s}: the source's own entity. */
    public boolean isSelfSelector() {
        return kind == 's';
    }

    /** What the selector matches now, filtered, sorted and limited. */
    public List<Entity> findEntities(CommandSourceStack source) {
        if (name != null) {
            for (ServerPlayer p : source.getServer().getPlayerList().getPlayers()) {
                if (p.getScoreboardName().equalsIgnoreCase(name)) return List.of(p);
            }
            return List.of();
        }
        if (uuid != null) {
            for (ServerLevel level : source.getServer().getAllLevels()) {
                Entity e = level.getEntity(uuid);
                if (e != null) return List.of(e);
            }
            return List.of();
        }
        Vec3 origin = new Vec3(x != null ? x : source.getPosition().x, y != null ? y : source.getPosition().y,
                z != null ? z : source.getPosition().z);
        boolean local = distance != null || x != null || y != null || z != null;
        List<Entity> found = new ArrayList<>();
        if (kind == 's') {
            if (source.getEntity() != null) found.add(source.getEntity());
        } else if (onlyPlayers) {
            for (ServerPlayer p : source.getServer().getPlayerList().getPlayers()) {
                if (!local || p.level() == source.getLevel()) found.add(p);
            }
        } else if (local) {
            for (Entity e : source.getLevel().getAllEntities()) found.add(e);
        } else {
            for (ServerLevel level : source.getServer().getAllLevels()) {
                for (Entity e : level.getAllEntities()) found.add(e);
            }
        }
        List<Entity> matched = new ArrayList<>();
        for (Entity e : found) {
            // Dead entities are dropped for every kind but @s, so @a here skips dead players too,
            // whereas Minecraft's @a also returns dead players.
            if (kind != 's' && !e.isAlive()) continue;
            if (distance != null) {
                double d = Math.sqrt(e.position().distanceToSqr(origin));
                if (d < distance[0] || d > distance[1]) continue;
            }
            boolean ok = true;
            for (Predicate<Entity> f : filters) ok &= f.test(e);
            if (ok) matched.add(e);
        }
        switch (sort) {
            case "nearest" -> matched.sort(Comparator.comparingDouble(e -> e.position().distanceToSqr(origin)));
            case "furthest" -> matched.sort(Comparator.comparingDouble((Entity e) -> e.position().distanceToSqr(origin)).reversed());
            case "random" -> Collections.shuffle(matched);
            default -> { }
        }
        return matched.size() > limit ? new ArrayList<>(matched.subList(0, limit)) : matched;
    }

    /** The players matched; {@code @s} run by a source that is not a player fails as a players-only command does. */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        if (kind == 's') source.getPlayerOrException();
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity e : findEntities(source)) if (e instanceof ServerPlayer p) players.add(p);
        return players;
    }

    /** Reads a selector, a player name or a UUID at the reader's cursor. */
    public static EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (!reader.canRead() || reader.peek() != '@') {
            String token = readToken(reader);
            // A token of up to 36 characters that is not a UUID becomes a player name here;
            // Minecraft's parser rejects a non-UUID name longer than 16 characters.
            if (token.isEmpty() || token.length() > 36) {
                reader.setCursor(start);
                throw INVALID_NAME.createWithContext(reader);
            }
            try {
                UUID id = UUID.fromString(token);
                return new EntitySelector('u', null, id, List.of(), null, null, null, null, 1, "arbitrary", false);
            } catch (IllegalArgumentException notUuid) {
                return new EntitySelector('n', token, null, List.of(), null, null, null, null, 1, "arbitrary", true);
            }
        }
        reader.skip();
        if (!reader.canRead()) throw MISSING_SELECTOR.createWithContext(reader);
        char kind = reader.read();
        int limit;
        String sort;
        boolean players = true;
        switch (kind) {
            case 's' -> { limit = 1; sort = "arbitrary"; players = false; }
            case 'p' -> { limit = 1; sort = "nearest"; }
            case 'r' -> { limit = 1; sort = "random"; }
            case 'a' -> { limit = Integer.MAX_VALUE; sort = "arbitrary"; }
            case 'e' -> { limit = Integer.MAX_VALUE; sort = "arbitrary"; players = false; }
            default -> {
                reader.setCursor(reader.getCursor() - 1);
                throw UNKNOWN_SELECTOR.createWithContext(reader, "@" + kind);
            }
        }
        List<Predicate<Entity>> filters = new ArrayList<>();
        double[] distance = null;
        Double x = null, y = null, z = null;
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            while (reader.canRead() && reader.peek() != ']') {
                int optionStart = reader.getCursor();
                // No whitespace is skipped around option names, '=' or values, so "@e[ type=x]"
                // fails here as an unknown empty option; Minecraft's parser accepts spaces there.
                String option = reader.readUnquotedString();
                if (!reader.canRead() || reader.peek() != '=') {
                    reader.setCursor(optionStart);
                    throw UNKNOWN_OPTION.createWithContext(reader, option);
                }
                reader.skip();
                int valueStart = reader.getCursor();
                String value = reader.canRead() && StringReader.isQuotedStringStart(reader.peek())
                        ? reader.readQuotedString() : readValue(reader);
                boolean not = value.startsWith("!");
                String v = not ? value.substring(1) : value;
                try {
                    switch (option) {
                        case "type" -> {
                            // Only a plain id is accepted, so an entity type tag such as
                            // "#minecraft:skeletons" fails as an unknown type here, while
                            // Minecraft's selector accepts type tags.
                            Identifier id = Identifier.tryParse(v);
                            if (id == null || !BuiltInRegistries.ENTITY_TYPE.keySet().contains(id)) {
                                reader.setCursor(valueStart);
                                throw UNKNOWN_TYPE.createWithContext(reader, v);
                            }
                            Predicate<Entity> is = e -> BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).equals(id);
                            filters.add(not ? is.negate() : is);
                            if (!not && !id.toString().equals("minecraft:player")) players = false;
                            if (!not && id.toString().equals("minecraft:player")) players = true;
                        }
                        case "tag" -> {
                            // An empty "tag=" matches entities that have any tag, and "tag=!"
                            // those with none; Minecraft does the reverse, with "tag=" picking
                            // entities that have no tags.
                            Predicate<Entity> has = v.isEmpty() ? e -> !e.entityTags().isEmpty() : e -> e.entityTags().contains(v);
                            filters.add(not ? has.negate() : has);
                        }
                        case "name" -> {
                            Predicate<Entity> named = e -> e.getName().getString().equals(v);
                            filters.add(not ? named.negate() : named);
                        }
                        case "distance" -> distance = range(v);
                        case "x" -> x = Double.parseDouble(v);
                        case "y" -> y = Double.parseDouble(v);
                        case "z" -> z = Double.parseDouble(v);
                        case "limit" -> limit = Integer.parseInt(v);
                        case "sort" -> {
                            if (!List.of("nearest", "furthest", "random", "arbitrary").contains(v)) {
                                throw new IllegalArgumentException(v);
                            }
                            sort = v;
                        }
                        // Options Minecraft supports but this stub does not, such as level,
                        // gamemode, team, scores, nbt, dx/dy/dz or the rotations, all fail here as
                        // unknown options.
                        default -> {
                            reader.setCursor(optionStart);
                            throw UNKNOWN_OPTION.createWithContext(reader, option);
                        }
                    }
                } catch (IllegalArgumentException bad) {
                    reader.setCursor(valueStart);
                    throw BAD_VALUE.createWithContext(reader, value);
                }
                if (reader.canRead() && reader.peek() == ',') reader.skip();
            }
            if (!reader.canRead()) throw UNTERMINATED.createWithContext(reader);
            reader.skip();
        }
        if (limit < 1) {
            reader.setCursor(start);
            throw BAD_VALUE.createWithContext(reader, "limit=" + limit);
        }
        return new EntitySelector(kind, null, null, filters, distance, x, y, z, limit, sort, players);
    }

    private static String readToken(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }

    private static String readValue(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ',' && reader.peek() != ']' && reader.peek() != ' ') reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }

    /** {@code 3}, {@code ..3}, {@code 3..} or {@code 1..3} as [min, max]. */
    private static double[] range(String v) {
        int dots = v.indexOf("..");
        if (dots < 0) {
            double d = Double.parseDouble(v);
            return new double[]{d, d};
        }
        String lo = v.substring(0, dots);
        String hi = v.substring(dots + 2);
        if (lo.isEmpty() && hi.isEmpty()) throw new IllegalArgumentException(v);
        return new double[]{lo.isEmpty() ? 0 : Double.parseDouble(lo),
                hi.isEmpty() ? Double.MAX_VALUE : Double.parseDouble(hi)};
    }
}
