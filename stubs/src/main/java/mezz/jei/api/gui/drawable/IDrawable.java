// Stand-in for JEI's IDrawable: something JEI draws; nothing is drawn on this host. A stand-in written from this
// mod's call sites; not JEI's code.
package mezz.jei.api.gui.drawable;

public interface IDrawable {
}
