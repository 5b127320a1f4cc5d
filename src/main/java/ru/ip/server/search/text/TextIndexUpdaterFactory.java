/*
 * Picks an index updater from the configured provider, with Lucene for EMBEDDED and the
 * Elasticsearch service for ELASTIC_SEARCH.
 */
package ru.ip.server.search.text;

import ru.ip.server.SystemProperties;

public class TextIndexUpdaterFactory {

    private TextIndexUpdaterFactory() { }

    public static TextIndexUpdater getIndexUpdater() {
        TextSearchProvider searchProvider = SystemProperties.getInstance().getTextSearchProvider();
        if (TextSearchProvider.EMBEDDED.equals(searchProvider)) {
            return new LuceneIndexUpdater();
        }
        else if(TextSearchProvider.ELASTIC_SEARCH.equals(searchProvider)){
            return new ElasticSearchService();
        }

        // Every other provider, NEURAL_NETWORK included, gets DisabledSearchService.
        return new DisabledSearchService();
    }
}
