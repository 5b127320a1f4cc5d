package ru.ip.server.rest.v2.meta;

/**
 * Controls how much each metadata subtype fills in its constructor.
 */
public enum DisplayMetadataMode {
    SIMPLE, // only main fields
    FULL // all fields
}
