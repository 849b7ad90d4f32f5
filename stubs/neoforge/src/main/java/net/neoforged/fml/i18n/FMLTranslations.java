// Stand-in for NeoForge's FMLTranslations: only what this mod calls.
package net.neoforged.fml.i18n;

public class FMLTranslations {
}
