package ch.feller.common.data.editNameAndFunction;

/**
 * One entry of a "choice" list. The value is kept as a String, so callers parse it as a boolean or
 * a number where they need one.
 */
public class Choice {

    private String title;
    private String value;
    private String symbol;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
