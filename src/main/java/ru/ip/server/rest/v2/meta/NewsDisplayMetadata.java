package ru.ip.server.rest.v2.meta;

import ru.ip.server.presentation.DisplayDescription;

/**
 * News feed metadata; the feed items carry their own data, so nothing is added to the base
 * metadata beyond its own type.
 */
public class NewsDisplayMetadata extends DisplayMetadata {

    public NewsDisplayMetadata(DisplayDescription displayDescription, DisplayMetadataMode metadataMode) {
        // Only passes through; the class itself marks the metadata as news.
        super(displayDescription, metadataMode);
    }
}
