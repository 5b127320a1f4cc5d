/*
 * Empty interface with no methods; it only marks types.
 */
package ru.ip.server.rest.v2.meta;

public interface IMetadata {}
