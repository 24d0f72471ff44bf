/*
 * Routes a tapped category to the matching screen and reshapes the category list for display:
 * child counts and active sessions are rolled up into parents, a nearby category is inserted, and
 * certain ids are moved to fixed positions. The list helpers mutate the passed list in place.
 */
package net.ralnera.vivo_chat.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import net.ralnera.vivo_chat.activities.AllCategoriesActivity_;
import net.ralnera.vivo_chat.activities.ListRoomsActivity_;
import net.ralnera.vivo_chat.activities.NearbyPeopleActivity_;
import net.ralnera.vivo_chat.activities.PersonalRoomListActivity_;
import net.ralnera.vivo_chat.models.Category;

public class CategoriesHelper {

    public static void openNextActivityFor(Category category, int themeId, Context context) {

        // Negative ids are synthetic categories such as the one addIrisCategories inserts with id
        // -1.
        boolean isIrisCategory = category.idCategory < 0;

        if (isIrisCategory) {
            NearbyPeopleActivity_.intent(context).themeId(themeId).start();
        } else {

            if (category.idCategory == 1) {

                PersonalRoomListActivity_.intent(context).category(category).themeId(themeId).start();
            } else {
                // subCategoryCount is filled by processSubcategories, so that must run first for
                // parents to open the category browser scoped to them.
                if (category.subCategoryCount == 0) {
                    ListRoomsActivity_.intent(context).category(category).themeId(themeId).start();
                } else {
                    AllCategoriesActivity_.intent(context).themeId(themeId).idCategoryParent(category.idCategory).start();
                }
            }

        }

    }

    /**
     * Two passes: the first counts, per parent id, the children pointing at it and sums their
     * sessions; the second overwrites the matching parent's counts. Example: two children of
     * parent 5 with 3 and 4 sessions give category 5 subCategoryCount 2 and activeSessionsCount 7.
     * Returns the same list.
     */
    public static List<Category> processSubcategories(List<Category> categories) {

        HashMap<Integer, Category> parentCategoryHash = new HashMap<Integer, Category>();

        for (Category c : categories) {
            // Null or non-positive parent ids mark top-level categories.
            if (c.idCategoryParent != null && c.idCategoryParent > 0) {

                Category parent = parentCategoryHash.get(c.idCategoryParent);

                if (parent == null) {
                    parent = new Category();
                    parent.activeSessionsCount = 0;
                    parent.subCategoryCount = 0;
                }

                parent.subCategoryCount++;
                parent.activeSessionsCount = parent.activeSessionsCount + c.activeSessionsCount;

                parentCategoryHash.put(c.idCategoryParent, parent);
            }
        }

        for (Category c : categories) {
            Category parent = parentCategoryHash.get(c.idCategory);
            if (parent != null) {
                c.activeSessionsCount = parent.activeSessionsCount;
                c.subCategoryCount = parent.subCategoryCount;
            }

        }

        return categories;
    }

    public static void addIrisCategories(List<Category> rawCategories) {
        Category irisCat = new Category();
        irisCat.idCategory = -1;
        irisCat.name = "Próximo a mim";
        // List.add at index 6 needs at least six items already in the list, or it throws
        // IndexOutOfBoundsException.
        rawCategories.add(6, irisCat);
    }

    public static void bringInteractiveCategoriesToFront(List<Category> rawCategories) {
        // Coloca as categorias interativas em 1o lugar

        for (Category cat : rawCategories) {
            if (cat.idCategory == 79) { //Interativo
                // Removing inside the for-each works only because the loop breaks right away;
                // iterating on would throw ConcurrentModificationException.
                rawCategories.remove(cat);
                rawCategories.add(0, cat);
                break;
            }
        }
    }

    public static void hidePersonalCategory(List<Category> rawCategories) {
        for (Category cat : rawCategories) {
            // Moves the first category with id 1 to the end rather than removing it.
            if (cat.idCategory == 1) {
                rawCategories.remove(cat);
                rawCategories.add(rawCategories.size(), cat);
                break;
            }
        }
    }

    public static void bringBatePapoCatToHugeSpace(List<Category> rawCategories) {

        // Coloca a categoria BATE PAPO NA POSICÃO 3

        for (Category cat : rawCategories) {
            if (cat.idCategory == 2) {
                rawCategories.remove(cat);
                // Inserting at 3 needs at least three items left after the removal.
                rawCategories.add(3, cat);
                break;
            }
        }
    }
}
