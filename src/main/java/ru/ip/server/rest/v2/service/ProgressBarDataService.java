/*
 * Serves progress bar data through PlainListDataService's inherited list behaviour, with nothing
 * changed.
 */
package ru.ip.server.rest.v2.service;

public class ProgressBarDataService extends PlainListDataService {


}
