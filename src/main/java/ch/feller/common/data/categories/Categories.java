/*
 * Pairs each KNX category constant with a fixed string key, for example LIGHTS with STR_LIGHTS,
 * which getCategory returns unchanged.
 */
package ch.feller.common.data.categories;

public class Categories {

    public static enum CategoryKnx {
        BLINDS("STR_JALOUSIES"),
        CLIMATE("STR_CLIMATE"),
        LIGHTS("STR_LIGHTS"),
        OTHERS("STR_OTHER_FUNCTIONS"),
        PLUGS("STR_PLUGS"),
        SECURITY("STR_SECURITY");

        private String category;

        CategoryKnx(String category) {
            this.category = category;
        }

        public String getCategory() {
            return category;
        }
    }
}
