/*
 * The tree has a fixed depth of three: the top category, then SubCatListXX, then SubCatListX,
 * which has no list of its own. Each level carries its own ageRestricted flag, and nothing here
 * derives a child's flag from its parent. Every level is Serializable, so the whole tree can
 * travel in one Bundle.
 */
package com.galrodor.androidclient.models.product;

import java.io.Serializable;
import java.util.List;

/**
 * A shop's category of category/getList with its subcategories, three levels deep; passed on to
 * the subcategory screens as a Serializable.
 */
public class CategoryGetListModel implements Serializable {
    /**
     * Category ids are plain Strings here, not OidModel wrappers.
     */
    private String id;
    private String name;
    private boolean ageRestricted;
    private List<SubCatListXX> subCat;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isAgeRestricted() {
        return ageRestricted;
    }

    public List<SubCatListXX> getSubCat() {
        return subCat;
    }

    public static class SubCatListXX implements Serializable {
        private String id;
        private String name;
        private boolean ageRestricted;
        private List<SubCatListX> subCat;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isAgeRestricted() {
            return ageRestricted;
        }

        public List<SubCatListX> getSubCat() {
            return subCat;
        }

        /**
         * The innermost level has no subCat list, so any deeper nesting cannot be held.
         */
        public static class SubCatListX implements Serializable {
            private String id;
            private String name;
            private boolean ageRestricted;

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public boolean isAgeRestricted() {
                return ageRestricted;
            }
        }
    }
}
