/*
 * Resolves the two-level category/type tree of a convergence portal from flat categories linked by
 * parent ids. validate enforces that shape; the other methods derive each category's root, which
 * categories are hidden or blocked, the types listed for a category, and which category to open
 * when a root is chosen.
 */
package com.melvora.core.api.portal;

import java.util.ArrayList;
import java.util.List;

public final class ConvergenceHierarchy {
    private ConvergenceHierarchy() {}

    /**
     * Throws when a parent id names no category, names the category itself, or names a category
     * that has its own parent, so a tree is at most two levels deep.
     */
    public static void validate(List<PortalModel.Category> categories) {
        for (PortalModel.Category c : categories) {
            if (c.parent().isEmpty()) continue;
            PortalModel.Category parent = categories.stream().filter(p -> p.id().equals(c.parent())).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown convergence parent: " + c.parent()));
            if (c.id().equals(parent.id()) || !parent.parent().isEmpty())
                throw new IllegalArgumentException("Convergence supports category / type (two levels)");
        }
    }

    /**
     * Returns the parent id for a type and the category's own id for a root; an unknown id is
     * returned unchanged.
     */
    public static String root(PortalModel model, String category) {
        return model.categories().stream().filter(c -> c.id().equals(category)).findFirst()
                .map(c -> c.parent().isEmpty() ? c.id() : c.parent()).orElse(category);
    }

    /**
     * A category is hidden when it or its root is an artifact category.
     */
    public static boolean hidden(PortalModel model, String category) {
        return PortalState.isConvergenceArtifactCategory(category)
                || PortalState.isConvergenceArtifactCategory(root(model, category));
    }

    /**
     * Blocked adds the pets root, with all its types, to the hidden ones.
     */
    public static boolean blocked(PortalModel model, String category) {
        return hidden(model, category) || root(model, category).equals("pets");
    }

    public static List<PortalModel.Category> roots(PortalModel model) {
        return model.categories().stream().filter(c -> c.parent().isEmpty() && !hidden(model, c.id())).toList();
    }

    /**
     * Returns an empty list when the root has no children. With root "gear", children "armor" and
     * "weapons", and an entry filed directly under "gear", the result is gear, armor, weapons.
     */
    public static List<PortalModel.Category> types(PortalModel model, String category) {
        String root = root(model, category);
        List<PortalModel.Category> children = model.categories().stream().filter(c -> c.parent().equals(root))
                .toList();
        if (children.isEmpty()) return List.of();
        ArrayList<PortalModel.Category> result = new ArrayList<>();
        // The root itself is listed as a type only when it holds entries of its own.
        if (model.entries().stream().anyMatch(e -> e.category().equals(root)))
            model.categories().stream().filter(c -> c.id().equals(root)).findFirst().ifPresent(result::add);
        result.addAll(children);
        return List.copyOf(result);
    }

    /**
     * A root with no entries of its own resolves to its first type, which is then its first child;
     * any other category resolves to itself.
     */
    public static String leaf(PortalModel model, String category) {
        List<PortalModel.Category> types = types(model, category);
        boolean own = model.entries().stream().anyMatch(e -> e.category().equals(category));
        return !own && root(model, category).equals(category) && !types.isEmpty() ? types.get(0).id() : category;
    }
}
