/*
 * Geo map views reuse the plain list data service without changes.
 */
package ru.ip.server.rest.v2.service;

public class GeoMapDataService extends PlainListDataService {

    public GeoMapDataService() {
    }

}
