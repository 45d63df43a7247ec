// Stand-in for the client's one-line text field: it holds a value of at most the maximum length and a cursor,
// takes typed characters and Backspace while focused, and tells its responder each time the value changes.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class EditBox extends AbstractWidget {
    private static final int KEY_BACKSPACE = 259;

    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private @Nullable Component hint;
    private @Nullable Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            setValue(value.substring(0, maxLength));
        }
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public String getValue() {
        return value;
    }

    /** Replaces the value (cut to the maximum length) and puts the cursor at its end. */
    public void setValue(String text) {
        String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
        boolean changed = !next.equals(value);
        value = next;
        cursor = value.length();
        // The responder hears only real changes here; the game's EditBox calls it on every
        // setValue, even when the value stays the same.
        if (changed && responder != null) {
            responder.accept(value);
        }
    }

    public int getCursorPosition() {
        return cursor;
    }

    public void setCursorPosition(int position) {
        cursor = Math.max(0, Math.min(value.length(), position));
    }

    /** Whether the field takes typed input now: it is active and focused. */
    public boolean canConsumeInput() {
        return isActive() && isFocused();
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!isActive() || !isFocused() || Character.isISOControl(codePoint) || value.length() >= maxLength) {
            return false;
        }
        int at = cursor;
        setValue(value.substring(0, at) + codePoint + value.substring(at));
        cursor = at + 1;
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Only Backspace is handled here; the game's field also takes Delete, the arrow keys,
        // Home, End and clipboard shortcuts.
        if (!isActive() || !isFocused() || keyCode != KEY_BACKSPACE || cursor == 0) {
            return false;
        }
        int at = cursor - 1;
        setValue(value.substring(0, at) + value.substring(cursor));
        cursor = at;
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.translatable("narration.edit_box", value));
    }
}
