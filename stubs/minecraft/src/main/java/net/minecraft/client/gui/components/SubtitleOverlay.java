// Stand-in for Minecraft's SubtitleOverlay: only what this mod calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEventListener;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.network.chat.Component;

/** The subtitles of sounds that started, in the order they started. */
public class SubtitleOverlay implements SoundEventListener {
    private final List<Component> subtitles = new ArrayList<>();

    @Override
    public void onPlaySound(SoundInstance sound, WeighedSoundEvents events, float range) {
        Component subtitle = events.getSubtitle();
        if (subtitle != null) this.subtitles.add(subtitle);
    }
}
