/*
 * Keeps the loom draft (name, icon, background and school) as fields on the client, and recreates
 * the widgets from them each time init runs, including after a picker returns. Each request
 * carries a fresh LoomRequestContext with a random id, the menu's inventory revision and the
 * school-mapping digest. Only a reply whose context equals the latest one is passed to
 * LoomFeedback. Every container tick asks LoomFeedback whether to resend, then refresh sets the
 * action buttons from its verdicts.
 */
package com.selradex.arsnspells.client.screen;

import com.selradex.arsnspells.icons.IconCatalog;
import com.selradex.arsnspells.inscription.LoomFeedback;
import com.selradex.arsnspells.menu.SpellLoomMenu;
import com.selradex.arsnspells.network.LoomInventoryRevision;
import com.selradex.arsnspells.network.LoomRequestContext;
import com.selradex.arsnspells.network.SpellLoomExportPacket;
import com.selradex.arsnspells.spell.SpellSchoolNames;
import com.selradex.arsnspells.util.SchoolMappings;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Screen of the Spell Loom: the carrier's name, its icon and background (SpellIconPickerScreen) and its school
 * (SpellSchoolPickerScreen), and the requests Preview, Inscribe, Convert and Set school. The status line shows what
 * the carrier will be, or the server's refusal of the request for exactly this draft; a stale or rejected request
 * is sent again once.
 */
public class SpellLoomScreen extends AbstractContainerScreen<SpellLoomMenu> {
    /**
     * Holds the server's replies and decides retries, button enablement and the status text; the
     * screen only feeds it drafts, actions and ticks.
     */
    private final LoomFeedback feedback = new LoomFeedback();
    private String name = "";
    private String icon = IconCatalog.DEFAULT;
    private String background = IconCatalog.background(null);
    private String school = "";
    private @Nullable LoomRequestContext latestRequest;
    /**
     * The action of the latest request; it is resent on retry and used to file a reply that is not
     * a preview.
     */
    private int latestAction;
    private long ticks;
    private Button inscribeButton;
    private Button convertButton;
    private Button schoolButton;

    public SpellLoomScreen(SpellLoomMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageHeight = 222;
        // The taller background moves the inventory label down: 222 - 94 puts it at y 128.
        inventoryLabelY = imageHeight - 94;
    }

    @Override
    protected void init() {
        super.init();
        int x = leftPos;
        int y = topPos;
        EditBox nameBox = addRenderableWidget(new EditBox(font, x + 8, y + 42, 160, 16,
                Component.translatable("ars_n_spells.spell_loom.name")));
        nameBox.setMaxLength(50);
        // The typed name survives a picker round trip because the responder keeps the field
        // current and init reloads the box from it.
        nameBox.setValue(name);
        nameBox.setResponder(value -> name = value);
        setFocused(nameBox);
        // The picker's callback writes straight into this screen's fields before returning, so the
        // reopened init shows the new icon and background.
        addRenderableWidget(Button.builder(Component.translatable("ars_n_spells.spell_loom.icon"),
                b -> minecraft.setScreen(new SpellIconPickerScreen(this, icon, background, (i, bg) -> {
                    icon = i;
                    background = bg;
                }))).bounds(x + 8, y + 62, 78, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("ars_n_spells.spell_loom.school"),
                b -> minecraft.setScreen(new SpellSchoolPickerScreen(this, school,
                        Component.translatable("ars_n_spells.school.automatic"), s -> school = s)))
                .bounds(x + 90, y + 62, 78, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("ars_n_spells.spell_loom.preview"),
                b -> send(LoomFeedback.PREVIEW)).bounds(x + 8, y + 86, 38, 20).build());
        inscribeButton = addRenderableWidget(Button.builder(Component.translatable("ars_n_spells.spell_loom.inscribe"),
                b -> send(LoomFeedback.INSCRIBE)).bounds(x + 48, y + 86, 38, 20).build());
        convertButton = addRenderableWidget(Button.builder(Component.translatable("ars_n_spells.spell_loom.convert"),
                b -> send(LoomFeedback.CONVERT)).bounds(x + 88, y + 86, 38, 20).build());
        schoolButton = addRenderableWidget(Button.builder(Component.translatable("ars_n_spells.spell_loom.set_school"),
                b -> send(LoomFeedback.SET_SCHOOL)).bounds(x + 128, y + 86, 40, 20).build());
        // refresh reads the action buttons, so it has to run after they are created.
        refresh();
    }

    /** A picker hands control back: this screen opens again with the choice made. */
    public void returnFromPicker() {
        // Setting this screen again runs init, which rebuilds every widget from the saved fields.
        minecraft.setScreen(this);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The inventory key would close a container screen; while the name box takes input, the
        // key goes to the box instead, so its letter can be typed.
        if (getFocused() instanceof EditBox box && box.canConsumeInput()
                && minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            box.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private String draft() {
        // The draft includes the inventory revision and school digest as well as the choices, so
        // feedback for a different inventory or mapping does not match it.
        return LoomFeedback.draft(LoomInventoryRevision.of(menu), SchoolMappings.get().digest(), school, name,
                background, icon);
    }

    private void send(int action) {
        // The random id makes each request distinct even when every other field repeats, so an
        // older reply never equals latestRequest.
        LoomRequestContext context = new LoomRequestContext(menu.containerId, menu.sessionId(), UUID.randomUUID(),
                LoomInventoryRevision.of(menu), SchoolMappings.get().digest());
        // Only the reply to the latest request is taken.
        latestRequest = context;
        latestAction = action;
        PacketDistributor.sendToServer(new SpellLoomExportPacket(action, name, background, icon, school, context));
    }

    /** Takes the server's reply if it answers this screen's latest request. */
    public static void acceptResult(String reason, boolean preview, LoomRequestContext context) {
        if (Minecraft.getInstance().screen instanceof SpellLoomScreen screen && context.equals(screen.latestRequest)) {
            // A preview reply is filed as PREVIEW whatever was sent last; any other reply is filed
            // under the latest action.
            screen.feedback.accept(preview ? LoomFeedback.PREVIEW : screen.latestAction, reason, screen.draft(),
                    screen.ticks);
            screen.refresh();
        }
    }

    @Override
    protected void containerTick() {
        ticks++;
        // A resend goes through send, which replaces latestRequest, so any late reply to the
        // abandoned request is then ignored.
        if (feedback.retryDue(draft(), ticks)) send(latestAction);
        refresh();
    }

    /** What the carrier will be: its name, school and background. */
    private String result() {
        return (name.isBlank() ? "-" : name.trim()) + " / " + SpellSchoolNames.name(school).getString() + " / "
                + background;
    }

    private void refresh() {
        String draft = draft();
        String result = result();
        // A button is active only when LoomFeedback hands the result back unchanged; any other
        // string, such as a refusal, disables it. Convert always follows Inscribe.
        inscribeButton.active = feedback.inscribeEnablement(result, draft).equals(result);
        convertButton.active = inscribeButton.active;
        schoolButton.active = feedback.schoolEnablement(result, draft).equals(result);
    }

    /** The status line: the result, or the refusal of this draft. */
    public String status() {
        String draft = draft();
        String shown = feedback.inscribeDisplay(result(), draft);
        // An inscribe refusal takes precedence; the school check is consulted only when the
        // inscribe display is the plain result.
        return shown.equals(result()) ? feedback.schoolDisplay(shown, draft) : shown;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        VanillaGui.panel(graphics, leftPos, topPos, imageWidth, imageHeight);
        for (Slot slot : menu.slots) {
            VanillaGui.slot(graphics, leftPos + slot.x, topPos + slot.y);
        }
        // The status is cut to the panel width less 16 pixels, which is 160 at the default width
        // of 176, so it stays inside the panel.
        graphics.drawString(font, VanillaGui.ellipsize(font, status(), imageWidth - 16),
                leftPos + 8, topPos + 112, 0x404040, false);
    }
}
