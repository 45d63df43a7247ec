// Stand-in for FML's marker of the extensions a mod hands to the loader (for example its config screen).
package net.neoforged.fml;

public interface IExtensionPoint {
}
