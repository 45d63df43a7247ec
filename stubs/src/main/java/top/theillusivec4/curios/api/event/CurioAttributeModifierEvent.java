// Stand-in for Curios' CurioAttributeModifierEvent: posted on the game bus for a curio slot's worn stack, it
// gathers the attribute modifiers that stack gives its wearer there. No curio slots exist in this stand-in host, so
// nothing posts it. A stand-in written from this mod's call sites; not Curios' code.
package top.theillusivec4.curios.api.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.neoforged.bus.api.Event;
import top.theillusivec4.curios.api.SlotContext;

public class CurioAttributeModifierEvent extends Event {
    private final SlotContext slotContext;
    private final Map<Holder<Attribute>, List<AttributeModifier>> modifiers = new LinkedHashMap<>();

    public CurioAttributeModifierEvent(SlotContext slotContext) {
        this.slotContext = slotContext;
    }

    public SlotContext getSlotContext() {
        return slotContext;
    }

    public void addModifier(Holder<Attribute> attribute, AttributeModifier modifier) {
        modifiers.computeIfAbsent(attribute, key -> new ArrayList<>()).add(modifier);
    }

    /** What the listeners added, by attribute. */
    public Map<Holder<Attribute>, List<AttributeModifier>> getModifiers() {
        // This stub hands back its live, changeable map, whereas Curios' event returns an
        // unmodifiable Multimap view.
        return modifiers;
    }
}
