// Stand-in launcher, shared by Trinkets' and Curios' stand-ins: the slots they add for what the player wears.
package standin.mods;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The worn slots a mod gives the player: their names come from the mod's data (files listing entity types and the
 * slots they get), each holds one stack of an item its item tag lists, and they join the player's inventory menu
 * after its own slots (so the player puts a stack there by clicking, as in the inventory screen).
 */
public final class WornSlots {
    /** Where the worn stacks are kept: the mod's own API object. */
    public interface Store {
        ItemStack get(int slot);

        void set(int slot, ItemStack stack);
    }

    private WornSlots() {}

    /**
     * The slot names the data under {@code directory} gives the player, once each, in file order: each file's
     * {@code entities} lists entity type ids ({@code player} or {@code minecraft:player}), its {@code slots} names.
     */
    public static List<String> playerSlots(ResourceManager data, String namespace, String directory) {
        List<String> names = new ArrayList<>();
        Map<Identifier, Resource> files = data.listResources(directory,
                id -> (namespace == null || id.getNamespace().equals(namespace)) && id.getPath().endsWith(".json"));
        files.forEach((id, resource) -> {
            try (Reader reader = resource.openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                boolean player = false;
                for (JsonElement entity : json.getAsJsonArray("entities")) {
                    player |= Identifier.parse(entity.getAsString()).equals(Identifier.withDefaultNamespace("player"));
                }
                if (!player) return;
                for (JsonElement slot : json.getAsJsonArray("slots")) {
                    if (!names.contains(slot.getAsString())) names.add(slot.getAsString());
                }
            } catch (IOException | RuntimeException e) {
                System.err.println("[launcher] " + id + ": " + e);
            }
        });
        return names;
    }

    /** One menu slot per tag, over the store, in a column from (x, y); each takes one stack of its tag's items. */
    public static List<Slot> menuSlots(List<TagKey<Item>> tags, Store store, int x, int y) {
        Container container = new Container() {
            @Override
            public int getContainerSize() {
                return tags.size();
            }

            @Override
            public boolean isEmpty() {
                for (int i = 0; i < tags.size(); i++) {
                    if (!store.get(i).isEmpty()) return false;
                }
                return true;
            }

            @Override
            public ItemStack getItem(int slot) {
                return store.get(slot);
            }

            @Override
            public ItemStack removeItem(int slot, int count) {
                ItemStack stack = store.get(slot);
                ItemStack taken = stack.split(count);
                store.set(slot, stack.isEmpty() ? ItemStack.EMPTY : stack);
                return taken;
            }

            @Override
            public ItemStack removeItemNoUpdate(int slot) {
                ItemStack stack = store.get(slot);
                store.set(slot, ItemStack.EMPTY);
                return stack;
            }

            @Override
            public void setItem(int slot, ItemStack stack) {
                store.set(slot, stack);
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }

            @Override
            public boolean stillValid(Player player) {
                return true;
            }

            @Override
            public void clearContent() {
                for (int i = 0; i < tags.size(); i++) store.set(i, ItemStack.EMPTY);
            }
        };
        List<Slot> slots = new ArrayList<>();
        for (int i = 0; i < tags.size(); i++) {
            TagKey<Item> tag = tags.get(i);
            slots.add(new Slot(container, i, x, y + i * 18) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return stack.is(tag);
                }

                @Override
                public int getMaxStackSize() {
                    return 1;
                }
            });
        }
        return slots;
    }

    /** The item tag of a slot: {@code <namespace>:<slot name>}. */
    public static TagKey<Item> tag(String namespace, String slot) {
        return TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath(namespace, slot));
    }
}
