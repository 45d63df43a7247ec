/*
 * Game tests that cast Touch, Self and Projectile spells as a real server player on the platform
 * template, then check the world afterwards: whether the aimed block became air or ice, whether
 * the aimed pig lost health, whether the caster healed, and whether mana and school affinity
 * moved. Static helpers at the top build each scene: aimingPlayer places the caster, dirtInFront
 * and pigInFront place a target, aimAt or lookAtSky sets the gaze, and genericCarrier, nativeBook
 * or bound produce the item. Casts reach the server by four routes: the vanilla item-use path for
 * native books, CrossCastRequestPayload.process for carriers, IronsProxyCastDriver for Iron's
 * books, and direct SpellResolver calls. Tests that need Iron's return early through
 * OptionalModGate when it is absent. Mana, affinity and health are read before the cast and
 * compared after it, so each test's set-up order matters.
 */
package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.api.registry.SpellCasterRegistry;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.hollingsworth.arsnouveau.api.spell.wrapped_caster.PlayerCaster;
import com.hollingsworth.arsnouveau.common.entity.EntityProjectileSpell;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentSensitive;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectBreak;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectFreeze;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectHarm;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectHeal;
import com.hollingsworth.arsnouveau.common.spell.method.MethodProjectile;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.hollingsworth.arsnouveau.common.spell.method.MethodTouch;
import com.hollingsworth.arsnouveau.common.capability.ManaCap;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.hollingsworth.arsnouveau.setup.registry.ItemsRegistry;
import com.selradex.arsnspells.bridge.NativeManaAccess;
import com.selradex.arsnspells.compat.IronsCompat;
import com.selradex.arsnspells.contract.ResourceUnit;
import com.selradex.arsnspells.data.AttachmentTypes;
import com.selradex.arsnspells.network.CarrierFingerprint;
import com.selradex.arsnspells.network.CrossCastRequestPayload;
import com.selradex.arsnspells.spell.ArsSpellExportUtil;
import com.selradex.arsnspells.spell.CrossCastingHandler;
import com.selradex.arsnspells.spell.CrossModSpellComponents;
import com.selradex.arsnspells.spell.IronsBookBindingUtil;
import com.selradex.arsnspells.spell.irons.ArsCrossProxyRegistry;
import com.selradex.arsnspells.spell.target.CastTargetHint;
import com.selradex.arsnspells.util.SpellAnalysis;

import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.LoggerFactory;

/**
 * In-world Touch regressions: native Ars books, generic carriers and Iron's
 * carriers cast by a real player at real blocks and mobs, checking what was
 * hit, what was paid and what was trained.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class TouchRegressionGameTests {

	/** Touch -> Break, the pairing most of these tests cast. */
	static Spell touchBreak() {
		// Built fresh on each call, so tests that call it twice to read affinity before and after
		// the cast get equal spells and therefore the same school key.
		return new Spell(MethodTouch.INSTANCE, EffectBreak.INSTANCE);
	}

	/**
	 * Takes the caster from TouchCastGameTests.caster under the scenario name, then moves it to
	 * relative (0.5, 2.0, 0.5), the centre of the column at the structure's origin. Every target
	 * below is placed relative to this spot, so moving it changes which targets lie within reach.
	 */
	static ServerPlayer aimingPlayer(final GameTestHelper helper, final String scenario) {
		final ServerPlayer player = TouchCastGameTests.caster(helper, scenario);
		player.moveTo(helper.absoluteVec(new Vec3(0.5, 2.0, 0.5)));
		return player;
	}

	/** Places dirt at a fixed spot in front of the player's anchor, within Touch's reach. */
	static BlockPos dirtInFront(final GameTestHelper helper) {
		// Relative (2, 2, 2) has its centre at (2.5, 2.5, 2.5), about 2.83 blocks horizontally
		// from the player's column at (0.5, 0.5). The (4, 2, 4) block in the out-of-reach test is
		// farther away, which gives the two tests their contrast.
		final BlockPos target = new BlockPos(2, 2, 2);
		helper.setBlock(target, Blocks.DIRT);
		return target;
	}

	static Pig pigInFront(final GameTestHelper helper) {
		// Spawned at relative (2.5, 2.0, 2.5), the same column as the dirt target, so the mob
		// tests and the block tests share one aiming geometry. Clearing invulnerability lets a
		// Harm effect actually lower its health.
		final Pig pig = helper.spawn(EntityType.PIG, new Vec3(2.5, 2.0, 2.5));
		pig.setInvulnerable(false);
		return pig;
	}

	static void aimAt(final ServerPlayer player, final Vec3 point) {
		// Turns the eyes toward an absolute world point. Callers convert relative coordinates with
		// absoluteVec first. The pig is the exception, because its bounding box is already
		// absolute.
		player.lookAt(EntityAnchorArgument.Anchor.EYES, point);
	}

	static void lookAtSky(final ServerPlayer player) {
		// A pitch of -90 points straight up in Minecraft, so no block or mob on the platform is
		// under the crosshair. Yaw and head yaw are zeroed so that the facing does not depend on
		// how the player was spawned.
		player.setXRot(-90.0F);
		player.setYRot(0.0F);
		player.setYHeadRot(0.0F);
	}

	static ItemStack genericCarrier(final Spell spell) {
		// A vanilla stick becomes a carrier once CrossCastingHandler.addCrossModSpell writes the
		// spell onto it. The stack is returned without being placed, so callers must still put it
		// in a hand before requesting a cast.
		final ItemStack carrier = new ItemStack(Items.STICK);
		CrossCastingHandler.addCrossModSpell(carrier, spell);
		return carrier;
	}

	static ItemStack nativeBook(final Spell spell) {
		// The spell is set through Ars Nouveau's caster registry, and saveToStack writes the
		// change back onto the same stack that the tests then hand to the player.
		final ItemStack book = new ItemStack(ItemsRegistry.ARCHMAGE_SPELLBOOK.get());
		SpellCasterRegistry.from(book).setSpell(spell).saveToStack(book);
		return book;
	}

	static CrossCastRequestPayload packet(final ItemStack carrier, final UUID id,
												 final CastTargetHint hint) {
		// Always uses the main hand, the CAST action and 0 for the third argument. The fingerprint
		// is taken from the carrier as it is at this moment, using the running server's registry
		// access, so it matches the carrier's current spell. Tests that need another hand or an
		// older fingerprint build the payload by hand instead.
		return new CrossCastRequestPayload(InteractionHand.MAIN_HAND, CrossCastRequestPayload.Action.CAST,
				0, id, CarrierFingerprint.of(carrier, ServerLifecycleHooks.getCurrentServer().registryAccess()), hint);
	}

	static boolean request(final ServerPlayer player, final ItemStack carrier,
								   final CastTargetHint hint) {
		// Each call draws a new random request id, so repeated calls are never treated as replays.
		// duplicateRequestId_castsOnce reuses one id by calling packet directly. Returns whatever
		// process reports.
		return CrossCastRequestPayload.process(player, packet(carrier, UUID.randomUUID(), hint));
	}

	static CastTargetHint blockHint(final ServerPlayer player, final BlockPos pos, final Direction face) {
		// Captures the player's current yaw and pitch, so it must be built after aimAt. The hit
		// point is the block centre, and the position passed in must already be absolute, which is
		// why callers wrap it in helper.absolutePos.
		return CastTargetHint.block(player.getYRot(), player.getXRot(), player.level().dimension().location(), pos, face,
				Vec3.atCenterOf(pos));
	}

	static CastTargetHint entityHint(final ServerPlayer player, final Entity entity) {
		// Names the entity by its network id and current position, and captures the same yaw and
		// pitch as blockHint.
		return CastTargetHint.entity(player.getYRot(), player.getXRot(), player.level().dimension().location(),
				entity.getId(), entity.position());
	}

	static void fundArs(final ServerPlayer player) {
		// The Ars capability is accessed inside NativeManaAccess.with for the ARS_MANA unit; the
		// lambda returns null only because with expects a value. Both the maximum and the current
		// mana go to 10000, so one cast cannot run the player dry. When Iron's is loaded, its mana
		// is filled to the same level.
		NativeManaAccess.with(player, ResourceUnit.ARS_MANA, () -> {
			final ManaCap mana = CapabilityRegistry.getMana(player);
			mana.setMaxMana(10000);
			mana.setMana(10000.0);
			return null;
		});
		if (IronsCompat.isLoaded()) {
			IronsProxyCastDriver.setIronsMana(player, 10000.0F);
		}
	}

	static double arsMana(final ServerPlayer player) {
		final double ars = NativeManaAccess.with(player, ResourceUnit.ARS_MANA,
				() -> CapabilityRegistry.getMana(player).getCurrentMana());
		// Sums both pools when Iron's is loaded, so a payment drawn from either one lowers the
		// total. For example, after fundArs the total is 10000 + 10000 = 20000, and any smaller
		// reading after the cast counts as paid.
		return IronsCompat.isLoaded() ? ars + IronsProxyCastDriver.ironsMana(player) : ars;
	}

	static int affinity(final ServerPlayer player, final Spell spell) {
		// Looks up the school key that SpellAnalysis derives from the spell, then reads that
		// school's trained level from the player's AFFINITY attachment. Tests read it before and
		// after a cast and compare the two.
		final String key = SpellAnalysis.analyze(spell).schoolKey();
		return player.getData(AttachmentTypes.AFFINITY).getLevel(key);
	}

	/** A native Ars book used on an aimed block must break it. */
	@GameTest(template = "platform")
	public static void touchBreak_nativeArsBook_breaksTheTargetedBlock(final GameTestHelper helper) {
		final ServerPlayer player = aimingPlayer(helper, "touch_native_blk");
		final BlockPos target = dirtInFront(helper);
		aimAt(player, helper.absoluteVec(Vec3.atCenterOf(target)));

		final ItemStack book = nativeBook(touchBreak());
		player.setItemInHand(InteractionHand.MAIN_HAND, book);
		// No hint exists on this path, so the target can only come from where the player is
		// looking, which aimAt set just before.
		player.gameMode.useItem(player, helper.getLevel(), book, InteractionHand.MAIN_HAND);

		helper.assertBlockPresent(Blocks.AIR, target);
		helper.succeed();
	}

	/** A native Ars book used at the sky must neither cost mana nor train the school. */
	@GameTest(template = "platform")
	public static void touchMiss_nativeArsBook_trainsNothing(final GameTestHelper helper) {
		final ServerPlayer player = aimingPlayer(helper, "touch_native_miss");
		// Survival mode is set because a creative-mode cast may not be charged. The mana equality
		// below only proves something if a hit would have cost mana.
		player.setGameMode(GameType.SURVIVAL);
		fundArs(player);
		lookAtSky(player);

		final ItemStack book = nativeBook(touchBreak());
		player.setItemInHand(InteractionHand.MAIN_HAND, book);
		// The baselines are read after funding and aiming but before the use, so only the cast
		// itself can move them.
		final int affinity = affinity(player, touchBreak());
		final double mana = arsMana(player);

		player.gameMode.useItem(player, helper.getLevel(), book, InteractionHand.MAIN_HAND);

		// Exact double equality is intended: any deduction, however small, fails the test.
		helper.assertTrue(arsMana(player) == mana, "a native Touch miss must not cost mana");
		helper.assertTrue(affinity(player, touchBreak()) == affinity,
				"a native Touch miss must not train the spell's school: Ars posts SpellCastEvent before Touch"
						+ " fails, so training is credited only when the resolver spends");
		helper.succeed();
	}

	/** A generic carrier's Touch -> Break request must break the aimed block. */
	@GameTest(template = "platform")
	public static void touchBreak_genericCarrier_breaksTheTargetedBlock(final GameTestHelper helper) {
		final ServerPlayer player = aimingPlayer(helper, "touch_generic_blk");
		final BlockPos target = dirtInFront(helper);
		aimAt(player, helper.absoluteVec(Vec3.atCenterOf(target)));

		final ItemStack carrier = genericCarrier(touchBreak());
		player.setItemInHand(InteractionHand.MAIN_HAND, carrier);

		// The hinted position must be absolute, and face UP is the top face of the dirt block.
		helper.assertTrue(request(player, carrier, blockHint(player, helper.absolutePos(target), Direction.UP)),
				"the request for an aimed Touch cast must resolve");
		helper.assertBlockPresent(Blocks.AIR, target);
		helper.succeed();
	}

	/** A generic carrier's Touch -> Harm must hurt the aimed mob and not the caster. */
	@GameTest(template = "platform")
	public static void touchHarm_genericCarrier_harmsTheTargetedMob(final GameTestHelper helper) {
		final ServerPlayer player = aimingPlayer(helper, "touch_generic_mob");
		final Pig pig = pigInFront(helper);
		aimAt(player, pig.getBoundingBox().getCenter());
		final ItemStack carrier = genericCarrier(new Spell(MethodTouch.INSTANCE, EffectHarm.INSTANCE));
		player.setItemInHand(InteractionHand.MAIN_HAND, carrier);
		// Health is read before the request, so the comparison measures only this cast's damage.
		final float before = pig.getHealth();

		helper.assertTrue(request(player, carrier, entityHint(player, pig)),
				"the aimed Touch cast must resolve");
		helper.assertTrue(pig.getHealth() < before, "Touch -> Harm must hurt the mob it was aimed at");
		// Expects the caster to still be at exactly 10 health, the same level the Self -> Heal
		// control must rise above. A Harm applied to the caster instead of the pig would lower it.
		helper.assertTrue(player.getHealth() == 10.0F, "Touch -> Harm must not hurt the caster");
		helper.succeed();
	}

	/** Touch -> Sensitive -> Freeze aimed at water must freeze it, even without a hint. */
	@GameTest(template = "platform")
	public static void touchSensitiveFreeze_genericCarrier_freezesTheWaterItWasAimedAt(final GameTestHelper helper) {
		final ServerPlayer player = aimingPlayer(helper, "touch_sensitive");
		// The water sits at relative (3, 2, 1), away from the dirt spot. No hint is sent (ABSENT),
		// so the server must find the fluid from the player's aim alone. The assertion expects the
		// Sensitive augment to let the cast land on the water and turn it into ice.
		final BlockPos water = new BlockPos(3, 2, 1);
		helper.setBlock(water, Blocks.WATER);
		aimAt(player, helper.absoluteVec(Vec3.atCenterOf(water)));

		final ItemStack carrier = genericCarrier(new Spell(MethodTouch.INSTANCE, AugmentSensitive.INSTANCE,
				EffectFreeze.INSTANCE));
		player.setItemInHand(InteractionHand.MAIN_HAND, carrier);

		helper.assertTrue(request(player, carrier, CastTargetHint.ABSENT),
				"Sensitive Touch at water must resolve");
		helper.assertBlockPresent(Blocks.ICE, water);
		helper.succeed();
	}

	/**
	 * Negative control, part 1: a Self spell must keep working with a block
	 * under the crosshair, and must leave that block alone.
	 */
	@GameTest(template = "platform")
	public static void selfHeal_genericCarrier_healsTheCaster(final GameTestHelper helper) {
		// The block hint is sent on purpose. It checks that a Self cast ignores a targeted block,
		// healing the player and leaving the dirt in place.
		final ServerPlayer player = aimingPlayer(helper, "touch_ctl_self");
		final BlockPos target = dirtInFront(helper);
		aimAt(player, helper.absoluteVec(Vec3.atCenterOf(target)));
		final ItemStack carrier = genericCarrier(new Spell(MethodSelf.INSTANCE, EffectHeal.INSTANCE));
		player.setItemInHand(InteractionHand.MAIN_HAND, carrier);

		helper.assertTrue(request(player, carrier, blockHint(player, helper.absolutePos(target), Direction.UP)),
				"a Self cast aimed at a block must still resolve");
		// Passing requires health above 10, so the caster must start at or below that level for
		// the heal to show.
		helper.assertTrue(player.getHealth() > 10.0F, "Self -> Heal must heal the caster even when a block is targeted");
		helper.assertBlockPresent(Blocks.DIRT, target);
		helper.succeed();
	}

	/** Negative control, part 2: a Projectile cast aimed at a block must still launch its projectile. */
	@GameTest(template = "platform")
	public static void projectileHarm_genericCarrier_launchesItsProjectile(final GameTestHelper helper) {
		final ServerPlayer player = aimingPlayer(helper, "touch_ctl_proj");
		final BlockPos target = dirtInFront(helper);
		aimAt(player, helper.absoluteVec(Vec3.atCenterOf(target)));
		final ItemStack carrier = genericCarrier(new Spell(MethodProjectile.INSTANCE, EffectHarm.INSTANCE));
		player.setItemInHand(InteractionHand.MAIN_HAND, carrier);
		// Projectiles are counted in a box inflated 4 blocks around the player's block position.
		// The count taken before the request excludes any projectiles already present, so only a
		// newly launched one raises the number.
		final AABB around = new AABB(player.blockPosition()).inflate(4.0);
		final int before = helper.getLevel().getEntitiesOfClass(EntityProjectileSpell.class, around).size();

		helper.assertTrue(request(player, carrier, blockHint(player, helper.absolutePos(target), Direction.UP)),
				"a Projectile cast aimed at a block must still resolve");
		helper.assertTrue(helper.getLevel().getEntitiesOfClass(EntityProjectileSpell.class, around).size() > before,
				"Projectile -> Harm must launch its projectile instead of acting on the block it was aimed at");
		// The dirt must survive, showing that the Projectile method did not act on the hinted
		// block straight away.
		helper.assertBlockPresent(Blocks.DIRT, target);
		helper.succeed();
	}

	/** A generic Touch request with nothing in reach must fail without spending or training. */
	@GameTest(template = "platform")
	public static void touchMiss_genericCarrier_spendsAndTrainsNothing(final GameTestHelper helper) {
		final ServerPlayer player = aimingPlayer(helper, "touch_generic_miss");
		player.setGameMode(GameType.SURVIVAL);
		fundArs(player);
		lookAtSky(player);

		final ItemStack carrier = genericCarrier(touchBreak());
		player.setItemInHand(InteractionHand.MAIN_HAND, carrier);
		final int affinity = affinity(player, touchBreak());
		final double mana = arsMana(player);

		// With ABSENT and a sky-facing player, there is nothing for the server to pick, so process
		// must return false.
		helper.assertTrue(!request(player, carrier, CastTargetHint.ABSENT),
				"a Touch cast with nothing in reach must not succeed");
		helper.assertTrue(arsMana(player) == mana, "a Touch miss must not cost mana");
		helper.assertTrue(affinity(player, touchBreak()) == affinity,
				"a Touch miss must not train the spell's school");
		helper.succeed();
	}

	/** A generic Touch request that hits must be paid and train its school exactly once. */
	@GameTest(template = "platform")
	public static void touchHit_genericCarrier_paysAndTrainsOnce(final GameTestHelper helper) {
		final ServerPlayer player = aimingPlayer(helper, "touch_generic_paid");
		player.setGameMode(GameType.SURVIVAL);
		fundArs(player);
		final BlockPos target = dirtInFront(helper);
		aimAt(player, helper.absoluteVec(Vec3.atCenterOf(target)));

		final ItemStack carrier = genericCarrier(touchBreak());
		player.setItemInHand(InteractionHand.MAIN_HAND, carrier);
		// Unlike the miss tests, this one expects the summed mana to drop and affinity to rise by
		// exactly one level. A cast trained twice would show +2 and fail, and the message reports
		// the actual difference.
		final int affinity = affinity(player, touchBreak());
		final double mana = arsMana(player);

		helper.assertTrue(request(player, carrier, blockHint(player, helper.absolutePos(target), Direction.UP)),
				"a funded survival Touch cast must resolve");
		helper.assertBlockPresent(Blocks.AIR, target);
		helper.assertTrue(arsMana(player) < mana, "a resolved survival Touch cast must be paid");
		helper.assertTrue(affinity(player, touchBreak()) == affinity + 1,
				"a resolved Touch cast must train its school exactly once, got "
						+ (affinity(player, touchBreak()) - affinity));
		helper.succeed();
	}

	/**
	 * A block past the player's block reach is a miss even when the client's
	 * hint names it; the reach is shortened with a temporary attribute modifier.
	 */
	@GameTest(template = "platform")
	public static void touchOutOfReach_genericCarrier_isAMiss(final GameTestHelper helper) {
		final ServerPlayer player = aimingPlayer(helper, "touch_out_of_reach");
		// Relative (4, 2, 4) has its centre at (4.5, 2.5, 4.5), about 5.66 blocks horizontally
		// from the player's column.
		final BlockPos target = new BlockPos(4, 2, 4);
		helper.setBlock(target, Blocks.DIRT);
		aimAt(player, helper.absoluteVec(Vec3.atCenterOf(target)));

		final AttributeInstance reach = player.getAttribute(Attributes.BLOCK_INTERACTION_RANGE);
		// The -4.0 ADD_VALUE modifier subtracts from block interaction range; for example, a base
		// of 4.5 drops to 0.5. That leaves the block out of reach even though the hint names it.
		// The modifier is transient and carries a namespaced id, so removeModifier can take the
		// same one off again.
		final AttributeModifier shortArms = new AttributeModifier(
				ResourceLocation.fromNamespaceAndPath("ars_n_spells", "test/short_arms"), -4.0,
				AttributeModifier.Operation.ADD_VALUE);
		reach.addTransientModifier(shortArms);
		try {
			final ItemStack carrier = genericCarrier(touchBreak());
			player.setItemInHand(InteractionHand.MAIN_HAND, carrier);
			helper.assertTrue(!request(player, carrier, blockHint(player, helper.absolutePos(target), Direction.UP)),
					"a block beyond the caster's reach is a miss even when the client claims it");
			helper.assertBlockPresent(Blocks.DIRT, target);
		} finally {
			// Runs even if an assertion throws, so a failure does not leave the player with the
			// shortened reach.
			reach.removeModifier(shortArms);
		}
		helper.succeed();
	}

	/**
	 * The client's hint names a different block than the player is aimed at;
	 * the cast must act on the aimed block and leave the claimed one alone.
	 */
	@GameTest(template = "platform")
	public static void staleOrForgedHint_isNeverAuthority(final GameTestHelper helper) {
		final ServerPlayer player = aimingPlayer(helper, "touch_forged_hint");
		final BlockPos aimed = dirtInFront(helper);
		// The claimed block at relative (0, 2, 4) lies off the aim line toward (2, 2, 2), and the
		// hint names it with face NORTH. The assertions require the aimed dirt to break and the
		// claimed dirt to remain, so the server's own pick decides the target.
		final BlockPos claimed = new BlockPos(0, 2, 4);
		helper.setBlock(claimed, Blocks.DIRT);
		aimAt(player, helper.absoluteVec(Vec3.atCenterOf(aimed)));

		final ItemStack carrier = genericCarrier(touchBreak());
		player.setItemInHand(InteractionHand.MAIN_HAND, carrier);

		helper.assertTrue(request(player, carrier, blockHint(player, helper.absolutePos(claimed), Direction.NORTH)),
				"a cast with a stale hint still resolves against the server's own pick");
		helper.assertBlockPresent(Blocks.AIR, aimed);
		helper.assertBlockPresent(Blocks.DIRT, claimed);
		helper.succeed();
	}

	/** The same request id arriving twice must cast once and be refused the second time. */
	@GameTest(template = "platform")
	public static void duplicateRequestId_castsOnce(final GameTestHelper helper) {
		final ServerPlayer player = aimingPlayer(helper, "touch_duplicate");
		// Health drops to 4 so that a heal is visible. Both calls build their payload with the
		// same UUID through packet, skipping the fresh id that request would draw.
		player.setHealth(4.0F);
		final ItemStack carrier = genericCarrier(new Spell(MethodSelf.INSTANCE, EffectHeal.INSTANCE));
		player.setItemInHand(InteractionHand.MAIN_HAND, carrier);
		final UUID id = UUID.randomUUID();

		helper.assertTrue(CrossCastRequestPayload.process(player, packet(carrier, id, CastTargetHint.ABSENT)),
				"the first request must cast");
		final float healed = player.getHealth();
		helper.assertTrue(healed > 4.0F, "the first request must heal the caster");
		helper.assertTrue(!CrossCastRequestPayload.process(player, packet(carrier, id, CastTargetHint.ABSENT)),
				"a replayed request id must be refused");
		// Exact float equality with the value after the first heal shows the second packet applied
		// nothing.
		helper.assertTrue(player.getHealth() == healed, "a replayed request id must not cast a second time");
		helper.succeed();
	}

	/** A vanilla use of the carrier right after its request must not cast a second time. */
	@GameTest(template = "platform")
	public static void vanillaUsePacketAfterRequest_doesNotCastAgain(final GameTestHelper helper) {
		final ServerPlayer player = aimingPlayer(helper, "touch_use_overlap");
		// Starts at 4 health for the same reason as the duplicate test. The vanilla use comes
		// right after the request and targets the same carrier stack.
		player.setHealth(4.0F);
		final ItemStack carrier = genericCarrier(new Spell(MethodSelf.INSTANCE, EffectHeal.INSTANCE));
		player.setItemInHand(InteractionHand.MAIN_HAND, carrier);

		// The request heals once; the native use of the same carrier afterwards
		// must leave health unchanged.
		helper.assertTrue(request(player, carrier, CastTargetHint.ABSENT), "the request must cast");
		final float healed = player.getHealth();
		player.gameMode.useItem(player, helper.getLevel(), carrier, InteractionHand.MAIN_HAND);
		helper.assertTrue(player.getHealth() == healed, "the native use of the same click must not cast again");
		helper.succeed();
	}

	/** Off-hand requests and requests from a dead sender must be refused without casting. */
	@GameTest(template = "platform")
	public static void offhandOrDeadSender_isRefused(final GameTestHelper helper) {
		final ServerPlayer player = aimingPlayer(helper, "touch_bad_sender");
		final BlockPos target = dirtInFront(helper);
		aimAt(player, helper.absoluteVec(Vec3.atCenterOf(target)));
		final ItemStack carrier = genericCarrier(touchBreak());
		// The hand holding the carrier and the payload's hand are both OFF_HAND, so the refusal
		// comes from the off hand itself rather than from a mismatch between them.
		player.setItemInHand(InteractionHand.OFF_HAND, carrier);

		final CrossCastRequestPayload offhand = new CrossCastRequestPayload(InteractionHand.OFF_HAND,
				CrossCastRequestPayload.Action.CAST, 0, UUID.randomUUID(),
				CarrierFingerprint.of(carrier, player.level().registryAccess()), CastTargetHint.ABSENT);
		helper.assertTrue(!CrossCastRequestPayload.process(player, offhand), "an off-hand request must never cast");
		helper.assertBlockPresent(Blocks.DIRT, target);
		// The carrier moves to the main hand before the dead-sender check, so only death, not the
		// hand, can cause the second refusal.
		player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
		player.setItemInHand(InteractionHand.MAIN_HAND, carrier);

		// Zero health makes the player dead for this check. The dirt must still be there
		// afterwards.
		player.setHealth(0.0F);
		helper.assertTrue(!request(player, carrier, CastTargetHint.ABSENT), "a dead sender must never cast");
		helper.assertBlockPresent(Blocks.DIRT, target);
		helper.succeed();
	}

	/** A request carrying the fingerprint of the carrier before its spell changed must be refused. */
	@GameTest(template = "platform")
	public static void staleCarrierFingerprint_isRefused(final GameTestHelper helper) {
		final ServerPlayer player = aimingPlayer(helper, "touch_stale_print");
		final BlockPos target = dirtInFront(helper);
		aimAt(player, helper.absoluteVec(Vec3.atCenterOf(target)));
		final ItemStack carrier = genericCarrier(touchBreak());
		// The fingerprint is taken while the carrier still holds Touch -> Break. Adding Self ->
		// Heal afterwards changes the carrier, so the saved fingerprint is expected to no longer
		// match.
		final String staleFingerprint = CarrierFingerprint.of(carrier, player.level().registryAccess());

		CrossCastingHandler.addCrossModSpell(carrier,
				new Spell(MethodSelf.INSTANCE, EffectHeal.INSTANCE));
		player.setItemInHand(InteractionHand.MAIN_HAND, carrier);

		final CrossCastRequestPayload stale = new CrossCastRequestPayload(InteractionHand.MAIN_HAND,
				CrossCastRequestPayload.Action.CAST, 0, UUID.randomUUID(), staleFingerprint, CastTargetHint.ABSENT);
		helper.assertTrue(!CrossCastRequestPayload.process(player, stale),
				"a request made against an older carrier must be refused");
		// The surviving dirt also rules out the older Touch -> Break having been cast.
		helper.assertBlockPresent(Blocks.DIRT, target);
		helper.succeed();
	}

	/**
	 * An exported Iron's scroll carrying Touch -> Break must break the aimed
	 * block and stay in hand, since it is not consumed by casting.
	 */
	@GameTest(template = "platform")
	public static void ironsLoaded_touchBreak_exportedScroll_breaksTheTargetedBlock(final GameTestHelper helper) {
		// Stops here when the irons_spellbooks mod is missing, leaving the test's outcome to
		// OptionalModGate; succeed is not called on this path.
		if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
			return;
		}
		final ServerPlayer player = aimingPlayer(helper, "touch_scroll_blk");
		final BlockPos target = dirtInFront(helper);
		aimAt(player, helper.absoluteVec(Vec3.atCenterOf(target)));

		final ItemStack scroll = ArsSpellExportUtil.createIronsScrollCarrier(touchBreak());
		helper.assertTrue(!scroll.isEmpty(), "the Loom export must produce a real Iron's scroll carrier");
		player.setItemInHand(InteractionHand.MAIN_HAND, scroll);

		helper.assertTrue(request(player, scroll, blockHint(player, helper.absolutePos(target), Direction.UP)),
				"the exported scroll's Touch cast must resolve");
		helper.assertBlockPresent(Blocks.AIR, target);
		// Reference equality checks that the very same stack object is still in the main hand, not
		// a replacement. isEmpty checks that casting did not use up its count.
		helper.assertTrue(player.getMainHandItem() == scroll && !scroll.isEmpty(),
				"an exported carrier scroll is a reusable ANS carrier and is not consumed by casting");
		helper.succeed();
	}

	@GameTest(template = "platform")
	public static void ironsLoaded_touchHarm_exportedScroll_harmsTheTargetedMob(final GameTestHelper helper) {
		if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
			return;
		}
		final ServerPlayer player = aimingPlayer(helper, "touch_scroll_mob");
		final Pig pig = pigInFront(helper);
		aimAt(player, pig.getBoundingBox().getCenter());

		final ItemStack scroll = ArsSpellExportUtil.createIronsScrollCarrier(
				new Spell(MethodTouch.INSTANCE, EffectHarm.INSTANCE));
		player.setItemInHand(InteractionHand.MAIN_HAND, scroll);
		final float before = pig.getHealth();

		helper.assertTrue(request(player, scroll, entityHint(player, pig)),
				"the exported scroll's Touch cast must resolve");
		helper.assertTrue(pig.getHealth() < before, "Touch -> Harm from an exported scroll must hurt the mob it was aimed at");
		helper.succeed();
	}

	/** A Touch -> Break spell bound into an Iron's book and cast by hotkey must break the aimed block. */
	@GameTest(template = "platform")
	public static void ironsLoaded_touchBreak_boundBookHotkey_breaksTheTargetedBlock(final GameTestHelper helper) {
		if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
			return;
		}
		// The book is bound before the player exists. bound asserts the spell lands in proxy pool
		// 1, which slotOf and the cooldown check in the miss test rely on.
		final ItemStack book = bound(helper, touchBreak(), "Touch Break Wheel");
		final ServerPlayer player = aimingPlayer(helper, "touch_wheel_blk");
		final BlockPos target = dirtInFront(helper);
		aimAt(player, helper.absoluteVec(Vec3.atCenterOf(target)));

		// slotOf maps pool 1 to its wheel slot in the book's container, and hotkeyCast starts the
		// cast from that slot.
		helper.assertTrue(IronsProxyCastDriver.hotkeyCast(player, book, slotOf(helper, book)),
				"Iron's must start the hotkey cast of the bound Touch spell from the Curios book");
		helper.assertBlockPresent(Blocks.AIR, target);
		helper.succeed();
	}

	/** A Touch -> Harm spell bound into an Iron's book and cast through a staff must hurt the aimed mob. */
	@GameTest(template = "platform")
	public static void ironsLoaded_touchHarm_boundBookStaff_harmsTheTargetedMob(final GameTestHelper helper) {
		if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
			return;
		}
		final ItemStack book = bound(helper, new Spell(MethodTouch.INSTANCE, EffectHarm.INSTANCE), "Touch Harm Staff");
		final ServerPlayer player = aimingPlayer(helper, "touch_staff_mob");
		final Pig pig = pigInFront(helper);
		aimAt(player, pig.getBoundingBox().getCenter());
		final float before = pig.getHealth();

		// Uses the same binding as the hotkey test, but starts the cast by right-clicking with the
		// staff IronsProxyCastDriver.staff supplies, passing the bound book and its slot.
		helper.assertTrue(IronsProxyCastDriver.castViaStaffRightClick(player, book, slotOf(helper, book),
				IronsProxyCastDriver.staff()), "Iron's must start the staff cast of the bound Touch spell");
		helper.assertTrue(pig.getHealth() < before,
				"a staff cast of Touch -> Harm must hurt the mob it was aimed at");
		helper.succeed();
	}

	/** A hotkey Touch cast that hits nothing must start no native cooldown and train nothing. */
	@GameTest(template = "platform")
	public static void ironsLoaded_touchMiss_boundBookHotkey_startsNoCooldown(final GameTestHelper helper) {
		if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
			return;
		}
		final ItemStack book = bound(helper, touchBreak(), "Touch Miss Wheel");
		final ServerPlayer player = aimingPlayer(helper, "touch_wheel_miss");
		// Neither survival mode nor funding is set here, so mana is not measured; only cooldown
		// and affinity are checked.
		lookAtSky(player);
		final int affinity = affinity(player, touchBreak());

		// The result is left unchecked; the assertions look only at cooldown and affinity
		// afterwards.
		IronsProxyCastDriver.hotkeyCast(player, book, slotOf(helper, book));

		// spellId(1) names the proxy for pool 1, the pool that bound asserted this book's spell
		// occupies.
		helper.assertTrue(!IronsProxyCastDriver.onNativeCooldown(player,
						ArsCrossProxyRegistry.spellId(1).toString()),
				"a wheel Touch cast that hit nothing must not start the proxy's native cooldown");
		helper.assertTrue(affinity(player, touchBreak()) == affinity,
				"a wheel Touch miss must not train the spell's school");
		helper.succeed();
	}

	/** Both {@code onCastOnBlock} overloads must resolve and break their block. */
	@GameTest(template = "platform")
	public static void resolverReturnHook_coversBothBlockOverloads(final GameTestHelper helper) {
		final ServerPlayer player = aimingPlayer(helper, "touch_overloads");
		final BlockPos target = dirtInFront(helper);
		final BlockPos second = new BlockPos(3, 2, 3);
		helper.setBlock(second, Blocks.DIRT);
		aimAt(player, helper.absoluteVec(Vec3.atCenterOf(target)));
		final Spell spell = touchBreak();

		// Each pass targets its own dirt block, the first through UseOnContext and the second
		// through a raw BlockHitResult. The second pass therefore cannot succeed on a block the
		// first pass already broke.
		for (boolean useOnContext : new boolean[]{true, false}) {
			final BlockPos pos = useOnContext ? target : second;
			// Each pass gets a fresh context and resolver, with a PlayerCaster and an empty
			// casting stack, so no state from the first overload carries into the second.
			final SpellContext context = new SpellContext(helper.getLevel(), spell, player,
					new PlayerCaster(player), ItemStack.EMPTY);
			final SpellResolver resolver = new SpellResolver(context);
			// The hit is built in absolute coordinates at the block centre on the top face, with
			// the inside flag set to false.
			final BlockHitResult hit = new BlockHitResult(
					helper.absoluteVec(Vec3.atCenterOf(pos)), Direction.UP, helper.absolutePos(pos), false);
			final boolean ok = useOnContext
					? resolver.onCastOnBlock(new UseOnContext(player,
							InteractionHand.MAIN_HAND, hit))
					: resolver.onCastOnBlock(hit);
			helper.assertTrue(ok, "Touch -> Break through onCastOnBlock("
					+ (useOnContext ? "UseOnContext" : "BlockHitResult") + ") must resolve");
			helper.assertBlockPresent(Blocks.AIR, pos);
		}
		helper.succeed();
	}

	/**
	 * Logs whether a generic Touch -> Break at a block applied its effect and
	 * what the request reported, and requires the two to agree.
	 */
	@GameTest(template = "platform")
	public static void exportedOrGenericBlockCast_reportsWhatItDid(final GameTestHelper helper) {
		final ServerPlayer player = aimingPlayer(helper, "touch_evidence");
		final BlockPos target = dirtInFront(helper);
		aimAt(player, helper.absoluteVec(Vec3.atCenterOf(target)));
		final ItemStack carrier = genericCarrier(touchBreak());
		player.setItemInHand(InteractionHand.MAIN_HAND, carrier);

		final boolean reported = request(player, carrier, blockHint(player, helper.absolutePos(target), Direction.UP));
		// Whether the block broke is read straight from the level at the absolute position,
		// independently of what process returned.
		final boolean broken = helper.getLevel().getBlockState(helper.absolutePos(target)).isAir();
		LoggerFactory.getLogger("ANS-TouchEvidence").info(
				"[ANS-TouchEvidence] generic Touch->Break at a block: effect_applied={} reported_resolved={}",
				broken, reported);
		// The check demands agreement, not success: both true or both false passes. The log line
		// above records which case occurred.
		helper.assertTrue(broken == reported,
				"ANS reported resolved=" + reported + " for a cast whose effect_applied=" + broken);
		helper.succeed();
	}

	/** Binds the spell into a fresh Iron's spellbook and checks that it lands in proxy pool 1. */
	static ItemStack bound(final GameTestHelper helper, final Spell spell, final String name) {
		// IronsTableDriver.freshBook supplies the book. An empty stack means no spellbook item was
		// found, and the calling test fails at this point.
		final ItemStack book = IronsTableDriver.freshBook();
		helper.assertTrue(!book.isEmpty(), "no Iron's spellbook item is registered despite Iron's being loaded");
		// The spell is encoded with CrossCastingHandler.encodeArsSpell and appended under the
		// given name, with the remaining arguments fixed. Any result other than ADDED fails the
		// calling test.
		final IronsBookBindingUtil.AppendResult result = IronsBookBindingUtil.appendArsSpellToBook(
				book, CrossCastingHandler.encodeArsSpell(spell), name, "water", "heart", -1);
		helper.assertTrue(result == IronsBookBindingUtil.AppendResult.ADDED, "binding " + name + " must ADD, got " + result);
		// Pool 1 is expected because each call starts from a new book, so this spell is the first
		// binding on it.
		helper.assertTrue(CrossModSpellComponents.findEntryByProxyPoolId(book,
				1).isPresent(), name + " must land in proxy pool 1");
		return book;
	}

	/** Wheel slot index of the proxy bound at pool 1 in the book's Iron's container. */
	static int slotOf(final GameTestHelper helper, final ItemStack book) {
		// A negative index means the pool-1 proxy has no wheel slot, and the test fails before any
		// cast is attempted.
		final int index = IronsProxyCastDriver.proxySlotIndex(book, 1);
		helper.assertTrue(index >= 0, "the bound proxy must occupy a wheel slot in the book's Iron's container");
		return index;
	}
}
