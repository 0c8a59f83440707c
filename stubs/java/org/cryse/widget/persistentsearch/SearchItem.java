// Stand-in for the persistent search widget's SearchItem (org.cryse.widget.persistentsearch):
// one suggestion row, a title to show and a value to search for.
package org.cryse.widget.persistentsearch;

public class SearchItem {
    private final String title;
    private final String value;

    public SearchItem(String title, String value) {
        this.title = title;
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }
}
