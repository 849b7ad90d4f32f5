// Stand-in for Minecraft's OptionsScreen: only what this mod calls.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

/**
 * No widgets here; Minecraft's Options screen lists its settings buttons.
 */
public class OptionsScreen extends Screen {
    private final @Nullable Screen lastScreen;
    private final Options options;

    public OptionsScreen(@Nullable Screen lastScreen, Options options) {
        super(Component.translatable("options.title"));
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    public void onClose() {
        this.options.save();
        this.minecraft.gui.setScreen(this.lastScreen);
    }
}
