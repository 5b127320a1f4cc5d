/*
 * A text search provider that does nothing, implementing both the searcher and updater interfaces:
 * both search methods return a new empty list, and every index operation returns at once without
 * effect. Code that holds either interface can therefore run unchanged when no text index engine
 * is in use.
 */
package ru.ip.server.search.text;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;

public class DisabledSearchService implements TextIndexSearcher, TextIndexUpdater {

    @Override
    public List<TextSearchResult> search(String tableName, TextSearchQuery textFieldMap) {
        // A fresh mutable list is returned on each call, so a caller that adds to the result does
        // not share state with other calls.
        return new ArrayList<>();
    }

    @Override
    public List<TextSearchResult> searchGlobal(List<EntityDescription> entityDescriptionList, String searchPhrase) {
        return new ArrayList<>();
    }

    @Override
    public void createIndex(EntityDescription entityDescription) {
        //ignore
    }

    @Override
    public void dropIndex(EntityDescription entityDescription) {
        //ignore
    }

    @Override
    public void indexRecord(EntityDescription entityDescription, EntityDTO entityDTO) {
        //ignore
    }

    @Override
    public void indexRecordsByQuery(EntityDescription entityDescription, QueryWherePart queryWherePart) {
        //ignore
    }

    @Override
    public void removeRecord(EntityDescription entityDescription, Integer entityId) {
        //ignore
    }
}
