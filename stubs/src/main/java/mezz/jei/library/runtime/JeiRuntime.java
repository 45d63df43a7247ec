// Stand-in for JEI itself, the client mod: it makes the plugins' categories, recipes and catalysts, hands the
// plugins the runtime, and keeps each category's recipes with the ones hidden; a recipe's slots and text are what
// its category lays out. Its recipe screen only records which categories it shows. A stand-in written from this
// mod's call sites; not JEI's code.
package mezz.jei.library.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.placement.IPlaceable;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.gui.widgets.ITextWidget;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.IRecipeLookup;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class JeiRuntime implements IJeiRuntime, IRecipeManager, IRecipesGui, IJeiHelpers, IGuiHelper, IFocusFactory {
    private final List<IModPlugin> plugins;
    private final Map<ResourceLocation, IRecipeCategory<?>> categories = new LinkedHashMap<>();
    private final Map<ResourceLocation, List<Object>> recipes = new LinkedHashMap<>();
    private final Map<ResourceLocation, List<Object>> hidden = new LinkedHashMap<>();
    private final Map<ResourceLocation, List<ItemLike>> catalysts = new LinkedHashMap<>();
    private List<RecipeType<?>> shown = List.of();

    private JeiRuntime(List<IModPlugin> plugins) {
        this.plugins = plugins;
    }

    /** Host side: JEI starts with these plugins, once the player has joined a world. */
    public static JeiRuntime start(List<IModPlugin> plugins) {
        JeiRuntime jei = new JeiRuntime(plugins);
        // Only these four plugin hooks are called here; JEI also calls the plugins' other register
        // methods, for example for subtypes and GUI handlers.
        plugins.forEach(plugin -> plugin.registerCategories(new IRecipeCategoryRegistration() {
            @Override
            public void addRecipeCategories(IRecipeCategory<?>... added) {
                for (IRecipeCategory<?> category : added) {
                    jei.categories.put(category.getRecipeType().getUid(), category);
                }
            }

            @Override
            public IJeiHelpers getJeiHelpers() {
                return jei;
            }
        }));
        plugins.forEach(plugin -> plugin.registerRecipes(new IRecipeRegistration() {
            @Override
            public <T> void addRecipes(RecipeType<T> recipeType, List<T> added) {
                jei.addRecipes(recipeType, added);
            }
        }));
        plugins.forEach(plugin -> plugin.registerRecipeCatalysts((ingredient, types) -> {
            for (RecipeType<?> type : types) {
                jei.catalysts.computeIfAbsent(type.getUid(), uid -> new ArrayList<>()).add(ingredient);
            }
        }));
        plugins.forEach(plugin -> plugin.onRuntimeAvailable(jei));
        return jei;
    }

    /** Host side: the player leaves the world. */
    public void stop() {
        plugins.forEach(IModPlugin::onRuntimeUnavailable);
    }

    /** Host side: the items that make the category's recipes, and the categories the recipe screen last showed. */
    public List<ItemLike> catalysts(RecipeType<?> type) {
        return catalysts.getOrDefault(type.getUid(), List.of());
    }

    public List<RecipeType<?>> shown() {
        return shown;
    }

    /** Host side: what the recipe's category lays out: each slot's stacks, and its text lines. */
    @SuppressWarnings("unchecked")
    public <T> Layout layout(RecipeType<T> type, T recipe) {
        IRecipeCategory<T> category = (IRecipeCategory<T>) categories.get(type.getUid());
        Layout layout = new Layout(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        IFocusGroup noFocus = new IFocusGroup() {
        };
        category.setRecipe(new IRecipeLayoutBuilder() {
            @Override
            public IRecipeSlotBuilder addInputSlot(int x, int y) {
                // The position is ignored here, though JEI would draw the slot at x and y; the
                // layout keeps only each slot's stacks, in the order added.
                return layout.slot(layout.inputs());
            }

            @Override
            public IRecipeSlotBuilder addOutputSlot(int x, int y) {
                return layout.slot(layout.outputs());
            }
        }, recipe, noFocus);
        category.createRecipeExtras(new IRecipeExtrasBuilder() {
            @Override
            public IPlaceable<?> addAnimatedRecipeArrow(int ticksPerCycle) {
                // JEI returns an animated arrow; here an inert widget is returned instead.
                return new Widget();
            }

            @Override
            public ITextWidget addText(List<FormattedText> text, int maxWidth, int maxHeight) {
                // Only the plain strings are kept; JEI keeps the styles and fits the text into
                // maxWidth by maxHeight.
                text.forEach(line -> layout.text().add(line.getString()));
                return new Widget();
            }
        }, recipe, noFocus);
        return layout;
    }

    /** A recipe's slots (each a list of the stacks it cycles through) and text lines. */
    public record Layout(List<List<ItemStack>> inputs, List<List<ItemStack>> outputs, List<String> text) {
        private IRecipeSlotBuilder slot(List<List<ItemStack>> role) {
            List<ItemStack> stacks = new ArrayList<>();
            role.add(stacks);
            return new IRecipeSlotBuilder() {
                @Override
                public IRecipeSlotBuilder setStandardSlotBackground() {
                    return this;
                }

                @Override
                public IRecipeSlotBuilder addItemStack(ItemStack stack) {
                    stacks.add(stack);
                    return this;
                }

                @Override
                public IRecipeSlotBuilder addItemStacks(List<ItemStack> added) {
                    stacks.addAll(added);
                    return this;
                }
            };
        }
    }

    /**
     * Position and colour change nothing here; JEI's widgets move and recolour what they draw.
     */
    private static final class Widget implements ITextWidget {
        @Override
        public ITextWidget setPosition(int x, int y) {
            return this;
        }

        @Override
        public ITextWidget setColor(int color) {
            return this;
        }
    }

    private record Focus<V>(RecipeIngredientRole role, V ingredient) implements IFocus<V> {
    }

    @Override
    public IRecipeManager getRecipeManager() {
        return this;
    }

    @Override
    public IRecipesGui getRecipesGui() {
        return this;
    }

    @Override
    public IJeiHelpers getJeiHelpers() {
        return this;
    }

    @Override
    public IGuiHelper getGuiHelper() {
        return this;
    }

    @Override
    public IFocusFactory getFocusFactory() {
        return this;
    }

    @Override
    public Optional<RecipeType<?>> getRecipeType(ResourceLocation uid) {
        return Optional.ofNullable(categories.get(uid)).map(IRecipeCategory::getRecipeType);
    }

    @Override
    public IDrawable createDrawableItemLike(ItemLike item) {
        // Draws nothing here; JEI's drawable renders the item as an icon.
        return new IDrawable() {
        };
    }

    @Override
    public <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> ingredientType, V ingredient) {
        // The ingredient type is dropped here, so holds matches only ItemStack ingredients.
        return new Focus<>(role, ingredient);
    }

    @Override
    public void showTypes(List<RecipeType<?>> recipeTypes) {
        shown = List.copyOf(recipeTypes);
    }

    @Override
    public <T> void addRecipes(RecipeType<T> recipeType, List<T> added) {
        recipes.computeIfAbsent(recipeType.getUid(), uid -> new ArrayList<>()).addAll(added);
    }

    @Override
    public <T> void hideRecipes(RecipeType<T> recipeType, Collection<T> toHide) {
        hidden.computeIfAbsent(recipeType.getUid(), uid -> new ArrayList<>()).addAll(toHide);
    }

    @Override
    public <T> void unhideRecipes(RecipeType<T> recipeType, Collection<T> toShow) {
        hidden.getOrDefault(recipeType.getUid(), new ArrayList<>()).removeAll(toShow);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> IRecipeLookup<T> createRecipeLookup(RecipeType<T> recipeType) {
        List<T> visible = new ArrayList<>();
        for (Object recipe : recipes.getOrDefault(recipeType.getUid(), List.of())) {
            if (!hidden.getOrDefault(recipeType.getUid(), List.of()).contains(recipe)) visible.add((T) recipe);
        }
        return new IRecipeLookup<>() {
            private List<? extends IFocus<?>> focuses = List.of();

            @Override
            public IRecipeLookup<T> limitFocus(Collection<? extends IFocus<?>> limit) {
                focuses = List.copyOf(limit);
                return this;
            }

            @Override
            public Stream<T> get() {
                return visible.stream().filter(recipe -> focuses.isEmpty() || focuses.stream().anyMatch(focus -> holds(recipeType, recipe, (Focus<?>) focus)));
            }
        };
    }

    /** Whether one of the recipe's slots in the focus's role shows the focused stack. */
    private <T> boolean holds(RecipeType<T> type, T recipe, Focus<?> focus) {
        Layout layout = layout(type, recipe);
        List<List<ItemStack>> slots = focus.role() == RecipeIngredientRole.INPUT ? layout.inputs() : layout.outputs();
        return focus.ingredient() instanceof ItemStack wanted && slots.stream().flatMap(List::stream)
                .anyMatch(stack -> ItemStack.isSameItemSameComponents(stack, wanted));
    }
}
