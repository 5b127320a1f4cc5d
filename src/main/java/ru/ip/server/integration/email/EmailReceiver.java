/*
 * Declares an empty class with no fields or methods.
 */
package ru.ip.server.integration.email;

public class EmailReceiver {
}
