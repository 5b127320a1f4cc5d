/*
 * Picks a text searcher from the configured provider. EMBEDDED, ELASTIC_SEARCH and NEURAL_NETWORK
 * each get their own implementation.
 */
package ru.ip.server.search.text;

import ru.ip.server.SystemProperties;

public class TextIndexSearcherFactory {

    private TextIndexSearcherFactory() {
    }

    public static TextIndexSearcher getIndexSearcher() {
        TextSearchProvider searchProvider = SystemProperties.getInstance().getTextSearchProvider();
        if (TextSearchProvider.EMBEDDED.equals(searchProvider)) {
            return new LuceneIndexSearcher();
        } else if (TextSearchProvider.ELASTIC_SEARCH.equals(searchProvider)) {
            return new ElasticSearchService();
        } else if (TextSearchProvider.NEURAL_NETWORK.equals(searchProvider)) {
            return new NeuralNetworkSearchService();
        }

        // DISABLED and any other value fall back to DisabledSearchService.
        return new DisabledSearchService();


    }
}
