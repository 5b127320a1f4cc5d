/*
 * The two outcomes a mobile API response can report.
 */
package ru.ip.server.rest.m.v1.response;

public enum ResponseStatus {
	SUCCESS, ERROR
}
