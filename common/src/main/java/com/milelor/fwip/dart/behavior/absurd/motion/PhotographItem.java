package com.milelor.fwip.dart.behavior.absurd.motion;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The printed photograph item. Used on a horizontal face it hangs as a {@link PhotographEntity}
 * on the wall; used in the air (or on a floor or ceiling) it is placed in front of the player.
 * Once its vault entry has expired, the card fades away, whether placed or carried.
 */
public class PhotographItem extends Item {

    /**
     * The first look names the card, and any further looks are listed as "also" lines in the
     * tooltip.
     */
    public PhotographItem(Properties properties) {
        super(properties);
    }

    /** The photo data stamped on {@code stack}, or null for a blank card. */
    public static Photo.@Nullable Item data(ItemStack stack) {
        return stack.get(AbsurdMotion.PHOTO.get());
    }

    @Override
    public Component getName(ItemStack stack) {
        Photo.Item data = data(stack);
        // A blank card, or one with no looks, keeps the plain item name.
        if (data != null && !data.looks().isEmpty()) {
            TypedEntityData<EntityType<?>> look = data.looks().get(0);
            Component kind = look.type().getDescription();
            return Component.translatable("item.fwip.photograph.of", kind);
        }
        return super.getName(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> out, TooltipFlag flag) {
        Photo.Item data = data(stack);
        if (data == null) {
            out.accept(Component.translatable("item.fwip.photograph.blank").withStyle(ChatFormatting.GRAY));
            return;
        }
        // Starts at 1 because look 0 already appears in the item name.
        for (int i = 1; i < data.looks().size(); i++)
            out.accept(Component.translatable("item.fwip.photograph.also",
                    data.looks().get(i).type().getDescription()).withStyle(ChatFormatting.GRAY));
        // The translation key ends in the rotation value itself, so each non-zero rotation needs
        // its own key.
        if (data.rotation() != 0)
            out.accept(Component.translatable("item.fwip.photograph.turned." + data.rotation())
                    .withStyle(ChatFormatting.GRAY));
        out.accept(Component.translatable("item.fwip.photograph.hang").withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Direction face = ctx.getClickedFace();
        Player player = ctx.getPlayer();
        // Floor and ceiling clicks fall through to use(); its result is turned into SUCCESS or
        // PASS so a refused air placement doesn't count as handled.
        if (!face.getAxis().isHorizontal()) {
            // Floor or ceiling: behave like using it in the air.
            return use(ctx.getLevel(), player, ctx.getHand()).consumesAction()
                    ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        Level level = ctx.getLevel();
        ItemStack stack = ctx.getItemInHand();
        Photo.Item data = data(stack);
        if (data == null)
            return InteractionResult.PASS;

        CameraDart dart = CameraDart.get();
        float size = dart.photoSize.i();
        Vec3 sill = hangSpot(ctx.getClickLocation(), face, size);
        // This runs on the client too, so the no-room answer is the same on both sides; only the
        // server sends the message and places the card.
        if (!canHang(level, sill, face, size)) {
            if (player != null && !level.isClientSide())
                player.sendOverlayMessage(Component.translatable("fwip.camera.no_room"));
            return InteractionResult.FAIL;
        }
        if (level instanceof ServerLevel serverLevel)
            return place(serverLevel, stack, player, sill, face, true)
                    ? InteractionResult.SUCCESS_SERVER : InteractionResult.FAIL;
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (data(stack) == null)
            return InteractionResult.PASS;
        if (level instanceof ServerLevel serverLevel) {
            // Place the card unhung in front of the player at eye height, facing back at them.
            float size = CameraDart.get().photoSize.i();
            Vec3 look = player.getViewVector(1.0f);
            // Facing is the reverse of the horizontal look, so the card turns its front to the
            // player.
            Direction facing = Direction.getApproximateNearest(-look.x, 0.0, -look.z);
            // Example: with size 1 the sill is 1.7 blocks ahead horizontally and 0.5 below the
            // eyes, which centres the card at eye height.
            Vec3 sill = player.getEyePosition().add(new Vec3(look.x, 0.0, look.z).normalize()
                    .scale(1.2 + size * 0.5)).subtract(0.0, size * 0.5, 0.0);
            return place(serverLevel, stack, player, sill, facing, false)
                    ? InteractionResult.SUCCESS_SERVER : InteractionResult.FAIL;
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * The hanging spot for a click on a wall face: the click point snapped along the wall plane
     * and vertically onto the block grid, keeping the click's depth.
     */
    static Vec3 hangSpot(Vec3 click, Direction face, float photoSize) {
        Vec3 normal = Vec3.atLowerCornerOf(face.getUnitVec3i());
        // Pointing out of the wall this is the viewer's right, so "a" runs left to right along the
        // wall.
        Vec3 right = normal.scale(-1.0).cross(new Vec3(0.0, 1.0, 0.0));
        double a = click.dot(right), b = click.y;      // wall-local coords of the click point
        // Example, size 1: a = 10.3 gives a0 = round(9.8) = 10, centre 10.5, so the card covers
        // 10..11. With size 2, a = 10.3 gives a0 = 9, centre 10, covering 9..11.
        double a0 = Math.round(a - photoSize * 0.5);   // snap the sill onto the grid around it
        double b0 = Math.round(b - photoSize * 0.5);
        return click.add(right.scale(a0 + photoSize * 0.5 - a))
                .add(0.0, b0 - b, 0.0);
    }

    /** Is there a free niche for a hung photo whose bottom edge is centred on {@code sill}? */
    static boolean canHang(Level level, Vec3 sill, Direction face, float photoSize) {
        Vec3 normal = Vec3.atLowerCornerOf(face.getUnitVec3i());
        Vec3 right = normal.scale(-1.0).cross(new Vec3(0.0, 1.0, 0.0));
        // Below half a block the size still rounds up to one cell, so a small card is checked
        // against a full block.
        int cells = Math.max(1, Math.round(photoSize));
        for (int cx = 0; cx < cells; cx++)
            for (int cy = 0; cy < cells; cy++) {
                Vec3 cell = sill.add(right.scale(cx - cells * 0.5 + 0.5)).add(0.0, cy + 0.5, 0.0);
                // Cells are sampled half a block behind and half a block in front of the sill
                // plane, so each test lands inside a block and not on its boundary.
                BlockPos wallBlock = BlockPos.containing(cell.subtract(normal.scale(0.5)));
                BlockPos frontBlock = BlockPos.containing(cell.add(normal.scale(0.5)));
                // Every cell of the niche needs a sturdy wall behind it
                // and clear air in front.
                if (!level.getBlockState(wallBlock).isFaceSturdy(level, wallBlock, face))
                    return false;
                if (!level.getBlockState(frontBlock).getCollisionShape(level, frontBlock).isEmpty())
                    return false;
            }
        // The box reaches 0.02 into the wall and 0.1 out of it. Deflating by 0.05 means neighbours
        // that only touch edge to edge don't block each other.
        AABB niche = new AABB(sill.subtract(right.scale(photoSize * 0.5)).subtract(normal.scale(0.02)),
                sill.add(right.scale(photoSize * 0.5)).add(0.0, photoSize, 0.0).add(normal.scale(0.1)))
                .deflate(0.05);
        // Photos already removed but still listed are ignored. Any hanging entity, such as a
        // painting or frame, blocks the spot.
        return level.getEntitiesOfClass(PhotographEntity.class, niche, p -> !p.isRemoved()).isEmpty()
                && level.getEntitiesOfClass(HangingEntity.class, niche).isEmpty();
    }

    private static boolean place(ServerLevel level, ItemStack stack, @Nullable Player player,
                                 Vec3 sill, Direction facing, boolean hang) {
        Photo.Item data = data(stack);
        if (data == null)
            return false;
        PhotoVault vault = PhotoVault.get(level);
        List<Photo.Prisoner> prisoners = vault.takePrisoners(data.photo());
        // A faded card still counts as placed (true), because a card was used up.
        if (prisoners == null || level.getGameTime() >= data.releaseAt()) {
            // No prisoners left, or the card's time is already up: it fades instead.
            fadedAway(level, stack, player);
            return true;
        }
        PhotographEntity entity = AbsurdMotion.PHOTOGRAPH.get().create(level, EntitySpawnReason.TRIGGERED);
        if (entity == null)
            return false;
        entity.snapTo(sill.x, sill.y, sill.z, facing.toYRot(), 0.0f);
        // The entity carries the card's photo data, including its release time.
        entity.setUp(data.photo(), data.owner(), data.createdAt(), data.releaseAt(), facing, hang,
                data.rotation(), CameraDart.get().photoSize.i(), prisoners, 0L);
        entity.setBackdrop(data.backdrop());
        // The vault entry is written before the entity joins the level, and the entity is reported
        // loaded only after it has joined.
        vault.putEntity(data.photo(), data.owner(), data.createdAt(), data.releaseAt(), level, sill, data.rotation());
        level.addFreshEntity(entity);
        PhotoVault.loaded(data.photo(), entity);
        // With a null player (e.g. a non-player placer) the card is always consumed; only creative
        // players keep it.
        if (player == null || !player.hasInfiniteMaterials())
            stack.shrink(1);
        level.playSound(null, sill.x, sill.y, sill.z, MotionSounds.CAMERA_HANG.get(), SoundSource.PLAYERS,
                1.0f, 1.0f);
        return true;
    }

    /**
     * Consumes one card; if there is a holder, shows scrap particles, plays the fade sound and
     * tells a player the photo faded.
     */
    static void fadedAway(ServerLevel level, ItemStack stack, @Nullable Entity holder) {
        // One card is used up even with no holder; the holder only adds the particles, sound and
        // message.
        stack.shrink(1);
        if (holder != null) {
            level.sendParticles(MotionParticles.PHOTO_SCRAP.get(), holder.getX(),
                    holder.getY() + 1.0, holder.getZ(), 6, 0.3, 0.3, 0.3, 0.02);
            level.playSound(null, holder.getX(), holder.getY(), holder.getZ(), MotionSounds.CAMERA_FADE.get(),
                    SoundSource.PLAYERS, 0.8f, 1.0f);
            if (holder instanceof Player player)
                player.sendOverlayMessage(Component.translatable("fwip.camera.faded"));
        }
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity owner, @Nullable EquipmentSlot slot) {
        // Once a second, check whether the carried card has run out.
        if (owner.tickCount % 20 == 0)
            check(stack, level, owner);
    }

    /**
     * Places a card at a clicked point: hung on a horizontal face if there's room, otherwise
     * unhung at the click facing north.
     */
    static boolean placeFor(ServerLevel level, ItemStack stack, @Nullable Player player, Vec3 click, Direction face) {
        float size = CameraDart.get().photoSize.i();
        if (face.getAxis().isHorizontal()) {
            Vec3 sill = hangSpot(click, face, size);
            // On a horizontal face with no room this returns false without trying an unhung
            // placement.
            return canHang(level, sill, face, size) && place(level, stack, player, sill, face, true);
        }
        return place(level, stack, player, click, Direction.NORTH, false);
    }

    /**
     * Checks a carried card against its vault entry: while the entry is live the holder's
     * position is recorded; once it has expired the prisoners are released at the holder and
     * the card fades. A card without a matching item entry fades right away.
     */
    static void check(ItemStack stack, ServerLevel level, Entity holder) {
        Photo.Item data = data(stack);
        if (data == null)
            return;
        PhotoVault vault = PhotoVault.get(level);
        PhotoVault.Entry entry = vault.entry(data.photo());
        // Only an entry of the item kind keeps a carried card alive; a missing entry, or one for a
        // placed photo, fades the card below.
        if (entry != null && entry.item()) {
            if (entry.expired() || level.getGameTime() >= entry.releaseAt()) {
                List<Photo.Prisoner> out = vault.takeForRelease(data.photo());
                // The card fades even when no prisoners are left to release.
                if (out != null)
                    CameraDart.get().releaseAll(level, out, holder.position(),
                            holder.getDirection(), null, entry.rotation());
                fadedAway(level, stack, holder);
            } else
                vault.seen(data.photo(), level, holder.position());
            return;
        }
        fadedAway(level, stack, holder);
    }
}
