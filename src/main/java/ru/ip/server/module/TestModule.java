/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package ru.ip.server.module;

public class TestModule {
}
