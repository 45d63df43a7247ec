// Stand-in for Curios' SlotContext: which curio slot of which entity a stack is worn in. A stand-in written from this
// mod's call sites; not Curios' code.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;

/**
 * Curios' own SlotContext record also carries cosmetic and visible flags, which this stub leaves
 * out.
 */
public record SlotContext(String identifier, LivingEntity entity, int index) {
}
