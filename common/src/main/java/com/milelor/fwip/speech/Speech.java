package com.milelor.fwip.speech;

import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.config.FwipConfig;
import com.milelor.fwip.network.payload.SpeechPayload;
import com.milelor.fwip.platform.FwipNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Speech bubbles, server side: an entity says a line and every player within {@link #RANGE} gets it, to show as a
 * bubble above the speaker (and in chat or narration, as each client prefers). {@link #layout} is the word wrap the
 * bubbles page through.
 */
public final class Speech {

    private static final ConfigSpec.Builder B = FwipConfig.server("speech", "general", "speech");
    /** How far, in blocks, a spoken line carries. */
    public static final ConfigValue.Dbl RANGE = B.blocks("range", 24.0);

    private Speech() {
    }

    /** Touches the config value, so it is declared with the other core values. */
    public static void init() {
        RANGE.get();
    }

    /** {@code speaker} says {@code text} to everyone in range. Only a speaker on the server can speak. */
    public static void say(Entity speaker, Component text) {
        SpeechPayload payload = new SpeechPayload(speaker.getId(), text, 0);
        for (ServerPlayer p : hearers(speaker)) {
            FwipNetwork.INSTANCE.sendToPlayer(p, payload);
        }
    }

    /** The players in the speaker's level within {@link #RANGE} of it. */
    public static List<ServerPlayer> hearers(Entity speaker) {
        List<ServerPlayer> out = new ArrayList<>();
        if (!(speaker.level() instanceof ServerLevel level)) return out;
        double r = RANGE.d();
        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(speaker) <= r * r) out.add(p);
        }
        return out;
    }

    /**
     * Wraps {@code text} into lines of at most {@code charsPerLine} characters and groups the lines into pages of at
     * most {@code maxLines}. Words are split at whitespace and joined by single spaces; a word longer than a line is
     * cut into line-sized pieces. Blank text gives no pages.
     */
    public static List<List<String>> layout(String text, int charsPerLine, int maxLines) {
        int width = Math.max(1, charsPerLine);
        int height = Math.max(1, maxLines);
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.strip().split("\\s+")) {
            if (word.isEmpty()) continue;
            if (!line.isEmpty() && line.length() + 1 + word.length() <= width) {
                line.append(' ').append(word);
                continue;
            }
            if (!line.isEmpty()) {
                lines.add(line.toString());
                line.setLength(0);
            }
            while (word.length() > width) {
                lines.add(word.substring(0, width));
                word = word.substring(width);
            }
            line.append(word);
        }
        if (!line.isEmpty()) lines.add(line.toString());
        List<List<String>> pages = new ArrayList<>();
        for (int from = 0; from < lines.size(); from += height) {
            pages.add(List.copyOf(lines.subList(from, Math.min(lines.size(), from + height))));
        }
        return pages;
    }
}
