/*
 * Empty abstract supertype that every field format metadata class here descends from. It lets them
 * be handled as one type.
 */
package ru.ip.server.rest.v2.meta.fieldformat;

public abstract class FieldFormatMetadata {

}
