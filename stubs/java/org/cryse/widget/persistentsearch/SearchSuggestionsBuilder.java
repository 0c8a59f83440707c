// Stand-in for the persistent search widget's SearchSuggestionsBuilder
// (org.cryse.widget.persistentsearch): gives the suggestions the search view lists.
package org.cryse.widget.persistentsearch;

import java.util.Collection;

public interface SearchSuggestionsBuilder {
    Collection<SearchItem> buildSearchSuggestion(int maxCount, String query);

    Collection<SearchItem> buildEmptySearchSuggestion(int maxCount);
}
