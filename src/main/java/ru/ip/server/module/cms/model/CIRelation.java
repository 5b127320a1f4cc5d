/*
 * Directed link from an upper configuration item to a lower one, each held as a CIDef, with up
 * reported as the from end and down as the to end. Equality and hashing use both ends in order, so
 * A to B and B to A are different relations.
 */
package ru.ip.server.module.cms.model;

import java.util.Objects;

public class CIRelation {

    private static final String RELATION_SIGN = "->";

    private final CIDef upCiDef;
    private final CIDef downCiDef;

    public CIRelation(CIDef upCiDef, CIDef downCiDef) {
        this.upCiDef = upCiDef;
        this.downCiDef = downCiDef;
    }

    public CIRelation(int upTypeId, int upId, int downTypeId, int downId) {
        this.upCiDef = new CIDef(upTypeId, upId);
        this.downCiDef = new CIDef(downTypeId, downId);
    }

    /**
     * Both strings are parsed by CIDef, so each needs at least two underscore-separated integer
     * parts.
     */
    public CIRelation(String upRsmId, String downRsmId) {
        this.upCiDef = new CIDef(upRsmId);
        this.downCiDef = new CIDef(downRsmId);
    }

    public String getUpRsmId() {
        return upCiDef.getRsmId();
    }

    public String getDownRsmId() {
        return downCiDef.getRsmId();
    }

    public String getFromRsmId() {
        return getUpRsmId();
    }

    public String getToRsmId() {
        return getDownRsmId();
    }

    /**
     * Keeps direction in text form: swapping the two ends gives a different signature.
     */
    public String getSignature() {
        return getUpRsmId() + RELATION_SIGN + getDownRsmId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CIRelation that = (CIRelation) o;
        return upCiDef.equals(that.upCiDef) && downCiDef.equals(that.downCiDef);
    }

    @Override
    public int hashCode() {
        return Objects.hash(upCiDef, downCiDef);
    }
}
