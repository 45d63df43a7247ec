// Stand-in for Minecraft's ResourceLocationException (1.21.1): thrown for an id that breaks the id rules.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
