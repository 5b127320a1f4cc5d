/*
 * Adds no members to its parent type. It gives global search its own request class.
 */
package ru.ip.server.rest.v2.request;

public class GlobalSearchRequest extends TextSearchRequest {
    
}
