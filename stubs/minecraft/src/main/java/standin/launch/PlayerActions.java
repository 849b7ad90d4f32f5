// Stand-in launcher, shared by the three loaders: the console's lines for the player's mouse and hotbar.
package standin.launch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The {@code !} lines that do what a player does with items, entities and menus (README, Start): each calls the
 * server's side of what Minecraft's client sends for that click (useItem, releaseUsing, useItemOn, interactOn,
 * attack, clicked), and after each line the console prints what the player then sees of an open menu.
 */
final class PlayerActions {
    private final Console console;
    /** What the menu printout last showed, so an unchanged menu is printed again only after an action. */
    private String shown = "";
    private boolean acted;
    /** The player's own inventory screen is open (a click on it with no other menu open opens it). */
    private boolean inventoryOpen;

    private PlayerActions(Console console) {
        this.console = console;
    }

    static void register(Console console) {
        PlayerActions actions = new PlayerActions(console);
        console.action("select", actions.acting(actions::select));
        console.action("swap", actions.acting(args -> actions.swap()));
        console.action("look", actions.acting(actions::look));
        console.action("sneak", actions.acting(actions::sneak));
        console.action("use", actions.acting(actions::use));
        console.action("useon", actions.acting(actions::useOn));
        console.action("interact", actions.acting(actions::interact));
        console.action("attack", actions.acting(actions::attack));
        console.action("break", actions.acting(actions::breakBlock));
        console.action("click", actions.acting(actions::click));
        console.action("trade", actions.acting(actions::trade));
        console.action("close", actions.acting(args -> actions.close()));
        console.watch(actions::printMenu);
    }

    /** The action, after which the open menu is printed whether or not it changed, and what it brought about. */
    private Console.Action acting(Console.Action action) {
        return args -> {
            acted = true;
            java.util.Set<Entity> before = new java.util.HashSet<>();
            player().level().getAllEntities().forEach(before::add);
            action.run(args);
            for (Entity e : player().level().getAllEntities()) {
                if (!before.contains(e) && !e.isRemoved()) {
                    // An item on the ground shows its stack (which darts fell).
                    String what = e instanceof ItemEntity item ? describe(item.getItem()) + " (item)" : entityName(e);
                    console.print(String.format(java.util.Locale.ROOT, "New: %s at %.1f %.1f %.1f", what,
                            e.getX(), e.getY(), e.getZ()));
                }
            }
        };
    }

    private ServerPlayer player() {
        return console.player();
    }

    /** {@code !select N}: the hotbar slot N (0-8) becomes the main hand. */
    private void select(List<String> args) {
        int slot = intArg(args, 0, "!select N (a hotbar slot, 0-8)");
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("!select N (a hotbar slot, 0-8)");
        ServerPlayer p = player();
        if (p.getInventory().getSelectedSlot() != slot && p.getUsedItemHand() == InteractionHand.MAIN_HAND) {
            p.stopUsingItem();
        }
        p.getInventory().setSelectedSlot(slot);
        console.print("Selected slot " + slot + ": " + describe(p.getMainHandItem()));
    }

    /** {@code !swap}: the main-hand and off-hand items change places (the F key). */
    private void swap() {
        ServerPlayer p = player();
        ItemStack off = p.getItemInHand(InteractionHand.OFF_HAND);
        p.setItemInHand(InteractionHand.OFF_HAND, p.getItemInHand(InteractionHand.MAIN_HAND));
        p.setItemInHand(InteractionHand.MAIN_HAND, off);
        p.stopUsingItem();
        console.print("Main hand: " + describe(p.getMainHandItem()) + "; off hand: " + describe(p.getOffhandItem()));
    }

    /** {@code !look X Y Z}: the player turns to look at the point. */
    private void look(List<String> args) {
        if (args.size() != 3) throw new IllegalArgumentException("!look X Y Z");
        Vec3 at = new Vec3(number(args.get(0), "!look X Y Z"), number(args.get(1), "!look X Y Z"),
                number(args.get(2), "!look X Y Z"));
        lookAt(at);
        console.print(String.format(java.util.Locale.ROOT, "Looking at %.1f %.1f %.1f (yaw %.1f, pitch %.1f)",
                at.x, at.y, at.z, player().getYRot() + 0.0F, player().getXRot() + 0.0F));
    }

    /**
     * Turns the player's head and body so that its eyes look at the point, as the mouse would (with the client,
     * its player turns too, as the movement the client sends would tell the server).
     */
    private void lookAt(Vec3 at) {
        ServerPlayer p = player();
        Vec3 to = at.subtract(p.getEyePosition());
        if (to.lengthSqr() < 1.0E-7) return;
        float yaw = (float) Math.toDegrees(Math.atan2(-to.x, to.z));
        float pitch = (float) Math.toDegrees(-Math.asin(to.y / to.length()));
        List<LivingEntity> turned = new ArrayList<>(List.of(p));
        if (console.minecraft() != null && console.minecraft().player != null) turned.add(console.minecraft().player);
        for (LivingEntity e : turned) {
            e.setYRot(yaw);
            e.setXRot(pitch);
            e.setYHeadRot(yaw);
            e.yBodyRot = yaw;
        }
    }

    /** With the client: holds the key down for the ticks (a press counts one click), then lets it go. */
    private void holdKey(KeyMapping key, int ticks) {
        KeyMapping.click(key.getDefaultKey());
        KeyMapping.set(key.getDefaultKey(), true);
        console.tick(Math.max(1, ticks));
        KeyMapping.set(key.getDefaultKey(), false);
        console.tick(1);
    }

    /** {@code !sneak on|off}: holds or lets go of the sneak key, as the client's input tells the server. */
    private void sneak(List<String> args) {
        if (args.size() != 1 || !args.get(0).equals("on") && !args.get(0).equals("off")) {
            throw new IllegalArgumentException("!sneak on|off");
        }
        boolean on = args.get(0).equals("on");
        Minecraft mc = console.minecraft();
        if (mc != null) {
            // The client's sneak key: its input reaches the server as the player's.
            KeyMapping.set(mc.options.keyShift.getDefaultKey(), on);
            console.tick(1);
            console.print((player().isShiftKeyDown() ? "Sneaking" : "Not sneaking") + " (the client's sneak key)");
            return;
        }
        ServerPlayer p = player();
        Input was = p.getLastClientInput();
        p.setLastClientInput(new Input(was.forward(), was.backward(), was.left(), was.right(), was.jump(), on,
                was.sprint()));
        p.setShiftKeyDown(on);
        console.print(on ? "Sneaking" : "Not sneaking");
    }

    /**
     * {@code !use [offhand] [TICKS]}: right-clicks with the hand's item; the button is held TICKS ticks (none: a
     * click), then let go.
     */
    private void use(List<String> args) {
        String usage = "!use [offhand] [TICKS]";
        List<String> rest = new ArrayList<>(args);
        InteractionHand hand = InteractionHand.MAIN_HAND;
        if (!rest.isEmpty() && rest.get(0).equals("offhand")) {
            hand = InteractionHand.OFF_HAND;
            rest.remove(0);
        }
        int ticks = rest.isEmpty() ? 0 : intArg(rest, 0, usage);
        if (rest.size() > 1 || ticks < 0) throw new IllegalArgumentException(usage);
        ServerPlayer p = player();
        Minecraft mc = console.minecraft();
        if (mc != null) {
            if (hand == InteractionHand.OFF_HAND) {
                throw new IllegalArgumentException("with --client the use key picks the hand (the main hand first)");
            }
            String what = describe(p.getMainHandItem());
            holdKey(mc.options.keyUse, ticks);
            console.print("Held the client's use key " + Math.max(1, ticks) + " ticks with " + what + "; main hand: "
                    + describe(p.getMainHandItem()) + (p.isUsingItem() ? ", in use" : ""));
            return;
        }
        ItemStack stack = p.getItemInHand(hand);
        String what = describe(stack);
        InteractionResult result = p.gameMode.useItem(p, p.level(), stack, hand);
        boolean using = p.isUsingItem();
        console.print("Used " + what + " (" + handName(hand) + "): " + name(result) + (using ? ", in use" : ""));
        if (!using) return;
        ItemStack used = p.getUseItem();
        int held = 0;
        while (held < ticks && p.isUsingItem() && p.getUseItem() == used) {
            console.tick(1);
            held++;
        }
        if (p.isUsingItem() && p.getUseItem() == used) {
            p.releaseUsingItem();
            console.print("Let go after " + held + " ticks; " + handName(hand) + ": " + describe(p.getItemInHand(hand)));
        } else {
            console.print("Done using after " + held + " ticks; " + handName(hand) + ": "
                    + describe(p.getItemInHand(hand)));
        }
    }

    /** {@code !useon X Y Z FACE}: right-clicks the block's face (main hand, then off hand, as the client tries). */
    private void useOn(List<String> args) {
        String usage = "!useon X Y Z FACE (down, up, north, south, west, east)";
        if (args.size() != 4) throw new IllegalArgumentException(usage);
        BlockPos pos = new BlockPos(intArg(args, 0, usage), intArg(args, 1, usage), intArg(args, 2, usage));
        Direction face = Direction.byName(args.get(3));
        if (face == null) throw new IllegalArgumentException(usage);
        ServerPlayer p = player();
        Vec3 at = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        lookAt(at);
        BlockHitResult hit = new BlockHitResult(at, face, pos, false);
        var b = p.level().getBlockState(pos).getBlock();
        String block = shown(b.getName(), b.getDescriptionId(), BuiltInRegistries.BLOCK.getKey(b));
        for (InteractionHand hand : InteractionHand.values()) {
            String what = describe(p.getItemInHand(hand));
            InteractionResult result = p.gameMode.useItemOn(p, p.level(), p.getItemInHand(hand), hand, hit);
            console.print("Used " + what + " (" + handName(hand) + ") on " + block + " at " + pos.getX() + " "
                    + pos.getY() + " " + pos.getZ() + " " + face.getName() + ": " + name(result));
            if (result.consumesAction() || result instanceof InteractionResult.Fail) return;
        }
    }

    /** {@code !interact SELECTOR}: right-clicks the entity (main hand, then off hand). */
    private void interact(List<String> args) {
        Entity target = target(args, "!interact SELECTOR");
        ServerPlayer p = player();
        Vec3 at = target.getBoundingBox().getCenter();
        lookAt(at);
        for (InteractionHand hand : InteractionHand.values()) {
            InteractionResult result = p.interactOn(target, hand, at.subtract(target.position()));
            console.print("Interacted with " + entityName(target) + " (" + handName(hand) + "): "
                    + name(result));
            if (result.consumesAction() || result instanceof InteractionResult.Fail) return;
        }
    }

    /** {@code !attack SELECTOR}: hits the entity with the held item (the arm swings). */
    private void attack(List<String> args) {
        Entity target = target(args, "!attack SELECTOR");
        ServerPlayer p = player();
        if (target == p) throw new IllegalArgumentException("A player cannot attack itself");
        lookAt(target.getBoundingBox().getCenter());
        float before = target instanceof LivingEntity living ? living.getHealth() : 0;
        if (console.minecraft() != null) {
            // The client's attack key: it hits what its crosshair picks.
            holdKey(console.minecraft().options.keyAttack, 1);
        } else {
            p.attack(target);
            p.swing(InteractionHand.MAIN_HAND);
        }
        console.print("Attacked " + entityName(target) + " with " + describe(p.getMainHandItem())
                + (target instanceof LivingEntity living ? String.format(java.util.Locale.ROOT,
                        ": health %.1f -> %.1f", before, living.getHealth()) : ""));
    }

    /**
     * {@code !break X Y Z}: holds the attack on the block until its digging is done (a creative player breaks it at
     * once), then the server's game mode destroys it, as when the client reports the block broken.
     */
    private void breakBlock(List<String> args) {
        String usage = "!break X Y Z";
        if (args.size() != 3) throw new IllegalArgumentException(usage);
        BlockPos pos = new BlockPos(intArg(args, 0, usage), intArg(args, 1, usage), intArg(args, 2, usage));
        ServerPlayer p = player();
        var state = p.level().getBlockState(pos);
        String block = shown(state.getBlock().getName(), state.getBlock().getDescriptionId(),
                BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        String at = " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ();
        if (state.isAir()) throw new IllegalArgumentException("No block" + at);
        lookAt(Vec3.atCenterOf(pos));
        float perTick = p.isCreative() ? 1.0F : state.getDestroyProgress(p, p.level(), pos);
        if (perTick <= 0.0F) {
            console.print(block + at + " cannot be broken");
            return;
        }
        int ticks = 0;
        for (float done = perTick; done < 1.0F && p.level().getBlockState(pos) == state; done += perTick) {
            console.tick(1);
            ticks++;
        }
        if (p.level().getBlockState(pos) != state) {
            console.print(block + at + " changed while it was being broken");
            return;
        }
        boolean broken = p.gameMode.destroyBlock(pos);
        console.print((broken ? "Broke " : "Could not break ") + block + at + " with "
                + describe(p.getMainHandItem()) + " after " + ticks + " ticks");
    }

    /** {@code !click SLOT [right|shift]}: clicks a slot of the open menu (-999: outside it, dropping). */
    private void click(List<String> args) {
        String usage = "!click SLOT [right|shift]";
        if (args.isEmpty() || args.size() > 2) throw new IllegalArgumentException(usage);
        int slot = intArg(args, 0, usage);
        String how = args.size() > 1 ? args.get(1) : "left";
        if (!List.of("left", "right", "shift").contains(how)) throw new IllegalArgumentException(usage);
        ServerPlayer p = player();
        AbstractContainerMenu menu = p.containerMenu;
        if (slot != -999 && (slot < 0 || slot >= menu.slots.size())) {
            throw new IllegalArgumentException("No slot " + slot + " in this menu (0-" + (menu.slots.size() - 1) + ")");
        }
        if (menu == p.inventoryMenu) inventoryOpen = true;
        menu.clicked(slot, how.equals("right") ? 1 : 0, how.equals("shift") ? ContainerInput.QUICK_MOVE
                : ContainerInput.PICKUP, p);
        menu.broadcastChanges();
    }

    /**
     * {@code !trade N}: picks offer N in a merchant's list, as the client then tells the server: the payment slots
     * are emptied into the inventory and filled with the offer's costs from it, and the result shows.
     */
    private void trade(List<String> args) {
        String usage = "!trade N (an offer of the open merchant's menu)";
        if (args.size() != 1) throw new IllegalArgumentException(usage);
        int offer = intArg(args, 0, usage);
        ServerPlayer p = player();
        if (!(p.containerMenu instanceof MerchantMenu merchant)) {
            throw new IllegalArgumentException("No merchant's menu is open");
        }
        if (offer < 0 || offer >= merchant.getOffers().size()) {
            throw new IllegalArgumentException("No offer " + offer + " in this menu (0-"
                    + (merchant.getOffers().size() - 1) + ")");
        }
        if (!merchant.stillValid(p)) return;
        merchant.setSelectionHint(offer);
        merchant.tryMoveItems(offer);
    }

    /** {@code !close}: closes the open menu. */
    private void close() {
        ServerPlayer p = player();
        if (p.containerMenu == p.inventoryMenu && !inventoryOpen) {
            throw new IllegalArgumentException("No menu is open");
        }
        inventoryOpen = false;
        p.closeContainer();
    }

    /** The one entity a selector ({@code @e[...]}, {@code @s}, a name or a UUID) names, as a command reads it. */
    private Entity target(List<String> args, String usage) {
        if (args.isEmpty()) throw new IllegalArgumentException(usage);
        StringReader reader = new StringReader(String.join(" ", args));
        try {
            List<Entity> found = EntityArgument.entity().parse(reader).findEntities(console.playerSource());
            if (found.isEmpty()) throw new IllegalArgumentException("No entity was found");
            return found.get(0);
        } catch (CommandSyntaxException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /** Prints the open menu: after an action, or when it changed (what ticks and commands did to it). */
    private void printMenu() {
        ServerPlayer p = player();
        if (p.containerMenu != p.inventoryMenu) inventoryOpen = false;
        boolean open = p.containerMenu != p.inventoryMenu || inventoryOpen;
        List<String> lines = open ? menuLines(p) : List.of();
        String now = String.join("\n", lines);
        if (!now.equals(shown) || acted && open) {
            if (lines.isEmpty() && !shown.isEmpty()) console.print("(the menu closed)");
            for (String line : lines) console.print(line);
        }
        shown = now;
        acted = false;
    }

    private List<String> menuLines(ServerPlayer p) {
        AbstractContainerMenu menu = p.containerMenu;
        List<String> lines = new ArrayList<>();
        Component title = p.menuTitle();
        lines.add("Menu: " + (title == null ? "Inventory" : title.getString()) + " (" + menu.slots.size() + " slots)");
        for (int i = 0; i < menu.slots.size(); i++) {
            ItemStack stack = menu.slots.get(i).getItem();
            if (!stack.isEmpty()) lines.add("  slot " + i + ": " + describe(stack));
        }
        if (!menu.getCarried().isEmpty()) lines.add("  cursor: " + describe(menu.getCarried()));
        if (menu instanceof MerchantMenu merchant) {
            int n = 0;
            for (MerchantOffer offer : merchant.getOffers()) {
                lines.add("  offer " + n++ + ": " + describe(offer.getCostA())
                        + (offer.getCostB().isEmpty() ? "" : " + " + describe(offer.getCostB())) + " -> "
                        + describe(offer.getResult()) + " (" + offer.getUses() + " of " + offer.getMaxUses() + " uses)");
            }
            lines.add("  trader experience: " + merchant.getTraderXp());
        }
        return lines;
    }

    /** A stack as the player sees it: count, name, the components set on it (barbed, ...), wear and cooldown. */
    private String describe(ItemStack stack) {
        if (stack.isEmpty()) return "nothing";
        StringBuilder out = new StringBuilder(stack.getCount() + " " + shown(stack.getHoverName(),
                stack.getItem().getDescriptionId(), BuiltInRegistries.ITEM.getKey(stack.getItem())));
        List<String> set = new ArrayList<>();
        for (Map.Entry<net.minecraft.core.component.DataComponentType<?>, Object> e : stack.getComponentsPatch()) {
            var key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey());
            Object value = e.getValue();
            boolean plain = value instanceof Number || value instanceof Boolean || value instanceof Enum<?>
                    || value instanceof CharSequence;
            set.add(key + (plain && !(value instanceof Unit) ? "=" + value : ""));
        }
        if (!set.isEmpty()) out.append(" [").append(String.join(", ", set)).append(']');
        if (stack.isDamageableItem()) {
            out.append(" (worn ").append(stack.getDamageValue()).append(" of ").append(stack.getMaxDamage()).append(')');
        }
        if (player().getCooldowns().isOnCooldown(stack)) out.append(" (cooling down)");
        return out.toString();
    }

    /** The name the player reads; an id where the language has no text for it. */
    private static String shown(Component name, String translationKey, Object id) {
        String text = name.getString();
        return text.equals(translationKey) ? String.valueOf(id) : text;
    }

    private static String entityName(Entity entity) {
        return shown(entity.getName(), entity.getType().getDescriptionId(),
                BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
    }

    private static String handName(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? "main hand" : "off hand";
    }

    private static String name(InteractionResult result) {
        if (result instanceof InteractionResult.Success success) {
            return success.swingSource() == InteractionResult.SwingSource.NONE ? "consumed" : "success";
        }
        return result instanceof InteractionResult.Fail ? "fail" : "pass";
    }

    private static int intArg(List<String> args, int index, String usage) {
        if (index >= args.size()) throw new IllegalArgumentException(usage);
        try {
            return Integer.parseInt(args.get(index));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(usage);
        }
    }

    private static double number(String word, String usage) {
        try {
            return Double.parseDouble(word);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(usage);
        }
    }
}
