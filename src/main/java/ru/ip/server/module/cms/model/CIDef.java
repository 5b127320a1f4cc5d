/*
 * Value object naming one configuration item by its type id and item id. It equals any other CIDef
 * with the same two ids and converts back to an rsm id through RSMUtils.
 */
package ru.ip.server.module.cms.model;

import java.util.Objects;

import ru.ip.server.module.cms.RSMUtils;
import ru.ip.server.utils.CastUtils;

public class CIDef {

    private final int ciTypeId;
    private final int ciId;

    public CIDef(int ciTypeId, int ciId) {
        this.ciTypeId = ciTypeId;
        this.ciId = ciId;
    }

    /**
     * The part before the first underscore becomes the type id and the next part the item id; for
     * example "12_345" gives type 12 and item 345, and anything after a second underscore is
     * ignored. A string with no underscore throws ArrayIndexOutOfBoundsException.
     */
    public CIDef(String rsmId) {
        String[] idParts = rsmId.split("_");

        this.ciTypeId = CastUtils.getIntegerValue(idParts[0]);
        this.ciId = CastUtils.getIntegerValue(idParts[1]);
    }

    public int getCiTypeId() {
        return ciTypeId;
    }

    public int getCiId() {
        return ciId;
    }

    public String getRsmId() {
        return RSMUtils.getRsmId(ciTypeId, ciId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CIDef ciDef = (CIDef) o;
        return ciTypeId == ciDef.ciTypeId && ciId == ciDef.ciId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(ciTypeId, ciId);
    }
}
