// Stand-in for Minecraft's Player: only what this mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    public final net.minecraft.world.inventory.InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private final net.minecraft.world.item.ItemCooldowns cooldowns = createItemCooldowns();
    private int attackStrengthTicker;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.id();
        this.inventoryMenu = new net.minecraft.world.inventory.InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
    }

    protected net.minecraft.world.item.ItemCooldowns createItemCooldowns() {
        return new net.minecraft.world.item.ItemCooldowns();
    }

    public net.minecraft.world.item.ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
            .add(Attributes.ATTACK_DAMAGE, 1.0)
            .add(Attributes.MOVEMENT_SPEED, 0.1)
            .add(Attributes.BLOCK_INTERACTION_RANGE)
            .add(Attributes.ENTITY_INTERACTION_RANGE);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    /** A player's hands and armour are inventory slots: the selected hotbar slot, 36-39 the armour, 40 the offhand. */
    @Override
    public ItemStack getItemBySlot(net.minecraft.world.entity.EquipmentSlot slot) {
        int i = inventorySlot(slot);
        return i < 0 ? super.getItemBySlot(slot) : inventory.getItem(i);
    }

    @Override
    public void setItemSlot(net.minecraft.world.entity.EquipmentSlot slot, ItemStack stack) {
        int i = inventorySlot(slot);
        if (i < 0) {
            super.setItemSlot(slot, stack);
        } else {
            inventory.setItem(i, stack);
        }
    }

    /** Each worn armour piece wears by a quarter of the damage, at least 1. */
    @Override
    protected void hurtArmor(net.minecraft.world.damagesource.DamageSource source, float amount) {
        if (amount <= 0.0F) {
            return;
        }
        int wear = Math.max(1, (int) (amount / 4.0F));
        for (net.minecraft.world.entity.EquipmentSlot slot : net.minecraft.world.entity.EquipmentSlot.values()) {
            if (slot.getType() == net.minecraft.world.entity.EquipmentSlot.Type.HUMANOID_ARMOR) {
                getItemBySlot(slot).hurtAndBreak(wear, this, slot);
            }
        }
    }

    private int inventorySlot(net.minecraft.world.entity.EquipmentSlot slot) {
        if (inventory == null) {
            return -1;
        }
        return switch (slot) {
            case MAINHAND -> inventory.getSelectedSlot();
            case OFFHAND -> Inventory.SLOT_OFFHAND;
            case FEET -> Inventory.INVENTORY_SIZE;
            case LEGS -> Inventory.INVENTORY_SIZE + 1;
            case CHEST -> Inventory.INVENTORY_SIZE + 2;
            case HEAD -> Inventory.INVENTORY_SIZE + 3;
            default -> -1;
        };
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public boolean canEat(boolean canAlwaysEat) {
        return abilities.invulnerable || canAlwaysEat || foodData.needsFood();
    }

    public void causeFoodExhaustion(float exhaustion) {
        if (!abilities.invulnerable) {
            foodData.addExhaustion(exhaustion);
        }
    }

    public void onUpdateAbilities() {
    }

    public void awardStat(net.minecraft.stats.Stat<?> stat) {
        awardStat(stat, 1);
    }

    public void awardStat(net.minecraft.stats.Stat<?> stat, int amount) {
    }

    public void awardStat(net.minecraft.resources.Identifier customStat) {
        awardStat(net.minecraft.stats.Stats.CUSTOM.get(customStat));
    }

    /** Spectators may not touch blocks; adventure players only with an item that says which blocks it may break. */
    public boolean blockActionRestricted(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.level.GameType mode) {
        if (mode == net.minecraft.world.level.GameType.SPECTATOR) {
            return true;
        }
        if (mode != net.minecraft.world.level.GameType.ADVENTURE) {
            return false;
        }
        net.minecraft.world.item.AdventureModePredicate canBreak = getMainHandItem().get(net.minecraft.core.component.DataComponents.CAN_BREAK);
        return canBreak == null || !canBreak.test(level.getBlockState(pos));
    }

    /** Whether the level lets the player change blocks there (its world border); the game mode is not asked here. */
    public boolean mayInteract(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos) {
        return level.mayInteract(this, pos);
    }

    /** A message over the hotbar; a server player records it, others show nothing here. */
    public void sendOverlayMessage(net.minecraft.network.chat.Component message) {
    }

    @Override
    public boolean isSpectator() {
        return false;
    }

    public boolean isCreative() {
        return false;
    }

    public boolean hasInfiniteMaterials() {
        return abilities.instabuild;
    }

    public boolean mayBuild() {
        return abilities.mayBuild;
    }

    /** A player on its own has no operator rights; the server player answers from the server's op list. */
    public net.minecraft.server.permissions.PermissionSet permissions() {
        return net.minecraft.server.permissions.PermissionSet.NO_PERMISSIONS;
    }

    public boolean canUseGameMasterBlocks() {
        return isCreative() && permissions().hasPermission(net.minecraft.server.permissions.Permissions.COMMANDS_GAMEMASTER);
    }

    /** A player's own client moves it: the server moves only a player no client plays (a game test's mock player). */
    @Override
    public boolean isLocalInstanceAuthoritative() {
        return level().isClientSide() ? isLocalPlayer() : !isClientAuthoritative();
    }

    /** Whether a client plays this player and says where it goes. */
    public boolean isClientAuthoritative() {
        return true;
    }

    public boolean isLocalPlayer() {
        return false;
    }

    public boolean isFakePlayer() {
        return false;
    }

    /** On the server a passenger holding sneak gets off (and lets go of sneak) instead of riding on. */
    @Override
    public void rideTick() {
        if (!level().isClientSide() && isShiftKeyDown() && isPassenger()) {
            stopRiding();
            setShiftKeyDown(false);
        } else {
            super.rideTick();
        }
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.name();
    }

    /** A player is named by their profile, not by their entity type. */
    @Override
    public net.minecraft.network.chat.Component getName() {
        return net.minecraft.network.chat.Component.literal(gameProfile.name());
    }

    @Override
    public HumanoidArm getMainArm() {
        return mainArm;
    }

    public void setMainArm(HumanoidArm arm) {
        this.mainArm = arm;
    }

    public boolean isModelPartShown(PlayerModelPart part) {
        return true;
    }

    public double blockInteractionRange() {
        return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
    }

    public double entityInteractionRange() {
        return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
    }

    /** Team mates hurt each other only when their team allows friendly fire. */
    public boolean canHarmPlayer(Player other) {
        net.minecraft.world.scores.PlayerTeam team = getTeam();
        return team == null || team != other.getTeam() || team.isAllowFriendlyFire();
    }

    public float getAttackStrengthScale(float partialTick) {
        return Math.max(0.0F, Math.min(1.0F, (attackStrengthTicker + partialTick) / 12.5F));
    }

    public void resetAttackStrengthTicker() {
        attackStrengthTicker = 0;
    }

    /** Right-clicks the entity with the hand's item: the entity answers (a villager opens its trades). */
    public net.minecraft.world.InteractionResult interactOn(Entity entity, net.minecraft.world.InteractionHand hand,
            net.minecraft.world.phys.Vec3 location) {
        if (isSpectator()) {
            return net.minecraft.world.InteractionResult.PASS;
        }
        return entity.interact(this, hand, location);
    }

    /** Hits the target with this player's attack damage as a player attack. */
    public void attack(Entity target) {
        if (!target.isAttackable() || target.skipAttackInteraction(this)) {
            return;
        }
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * (0.2F + getAttackStrengthScale(0.5F) * 0.8F);
        resetAttackStrengthTicker();
        if (level() instanceof net.minecraft.server.level.ServerLevel sl && target.hurtServer(sl, damageSources().playerAttack(this), damage)) {
            setLastHurtMob(target);
        }
    }

    public boolean hasCorrectToolForDrops(BlockState state) {
        return !state.requiresCorrectToolForDrops();
    }

    /** How fast the held item breaks the block (before hardness). */
    public float getDestroySpeed(BlockState state) {
        return getMainHandItem().getDestroySpeed(state);
    }

    public boolean tryToStartFallFlying() {
        if (!isFallFlying() && canGlide()) {
            startFallFlying();
            return true;
        }
        return false;
    }

    public void startFallFlying() {
        setFallFlying(true);
    }

    public void stopFallFlying() {
        setFallFlying(false);
    }

    private int containerCounter;

    /** Builds the provider's menu with the next container id and makes it the open one. */
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider) {
        if (provider == null) {
            return java.util.OptionalInt.empty();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) {
            return java.util.OptionalInt.empty();
        }
        containerMenu = menu;
        return java.util.OptionalInt.of(containerCounter);
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    /** The pickup animation a client would show; the item itself is handled by the caller. */
    public void take(Entity entity, int amount) {
    }

    public ItemEntity drop(ItemStack stack, boolean includeThrower, net.minecraft.util.Prediction prediction) {
        return drop(stack, false);
    }

    public net.minecraft.world.inventory.PlayerEnderChestContainer getEnderChestInventory() {
        return enderChestInventory;
    }

    private final net.minecraft.world.inventory.PlayerEnderChestContainer enderChestInventory = new net.minecraft.world.inventory.PlayerEnderChestContainer();

    /** A dead player's inventory drops (every slot, thrown about), unless the keep_inventory rule keeps it. */
    @Override
    protected void dropEquipment(net.minecraft.server.level.ServerLevel level) {
        super.dropEquipment(level);
        if (!level.getGameRules().get(net.minecraft.world.level.gamerules.GameRules.KEEP_INVENTORY)) {
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                ItemStack stack = inventory.removeItemNoUpdate(i);
                if (!stack.isEmpty()) {
                    drop(stack, true);
                }
            }
        }
    }

    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack == null) {
            return null;
        }
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        item.setThrower(this);
        if (!throwRandomly) {
            // Thrown where the player looks, a little upward.
            double yaw = Math.toRadians(getYRot());
            double pitch = Math.toRadians(getXRot());
            item.setDeltaMovement(-Math.sin(yaw) * Math.cos(pitch) * 0.3, -Math.sin(pitch) * 0.3 + 0.1,
                    Math.cos(yaw) * Math.cos(pitch) * 0.3);
        }
        level().addFreshEntity(item);
        return item;
    }

    /** Flying, the player keeps no gravity: the input steers at the flying speed and a climb or dive soon slows. */
    @Override
    public void travel(net.minecraft.world.phys.Vec3 input) {
        if (abilities.flying && !isPassenger()) {
            double y = getDeltaMovement().y;
            float speed = 0.05F * (isSprinting() ? 2.0F : 1.0F);
            travelFlying(input, speed, speed, speed);
            setDeltaMovement(getDeltaMovement().x, y * 0.6, getDeltaMovement().z);
        } else {
            super.travel(input);
        }
    }

    /** Crouches while sneaking, stands otherwise (sleeping, swimming and gliding keep theirs). */
    protected void updatePlayerPose() {
        if (isSleeping() || isFallFlying()) {
            return;
        }
        Pose want = isShiftKeyDown() && !getAbilities().flying ? Pose.CROUCHING : Pose.STANDING;
        if (getPose() != want) {
            setPose(want);
        }
    }

    @Override
    public void tick() {
        updatePlayerPose();
        attackStrengthTicker++;
        cooldowns.tick();
        super.tick();
        if (!level().isClientSide()) {
            foodData.tick();
        }
        if (isAlive() && !isSpectator() && !level().isClientSide()) {
            for (Entity e : level().getEntities(this, getBoundingBox().inflate(1.0, 0.5, 1.0), Entity::isAlive)) {
                e.playerTouch(this);
            }
        }
        inventory.tick();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        inventory.save(output.childrenList("Inventory"));
        output.putInt("SelectedItemSlot", inventory.getSelectedSlot());
        output.putInt("XpLevel", experienceLevel);
        output.putInt("XpTotal", totalExperience);
        output.putInt("foodLevel", foodData.getFoodLevel());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        inventory.load(input.childrenListOrEmpty("Inventory"));
        inventory.setSelectedSlot(input.getIntOr("SelectedItemSlot", 0));
        experienceLevel = input.getIntOr("XpLevel", 0);
        totalExperience = input.getIntOr("XpTotal", 0);
        foodData.setFoodLevel(input.getIntOr("foodLevel", 20));
    }
}
