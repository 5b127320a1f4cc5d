/*
 * Holds the value of one parameter for one configuration item and writes it back as a ciparam row.
 * It is built either from a stored row, keeping its id, or from the type parameter's default with
 * no id. setCurrentValue compares values using the parameter's field type and keeps a flag that,
 * once set, stays set. saveValue uses the id and that flag to skip, update the existing row or
 * insert a new one.
 */
package ru.ip.server.module.cms;

import java.sql.Timestamp;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.module.cms.cache.CITypeCache;
import ru.ip.server.module.cms.model.CIType;
import ru.ip.server.module.cms.model.CITypeParam;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class CIParam {
    private static final Log log = Log.getLogger(CIParam.class.getName());

    /**
     * Entity name used both to reread the row on update and to insert a new one.
     */
    public static final String CI_PARAM  = "ciparam";

    Integer id;
    Integer ciTypeParamId;
    Integer ciTypeId;
    Integer ciId;
    CITypeParam ciTypeParam;
    Object currentValue;
    Boolean isChanged = false;

    /**
     * Has no id, so the first saveValue inserts a row; the value starts as the type's default
     * converted to its field type.
     */
    public CIParam(Integer ciId, CITypeParam ciTypeParam) {
        this.id = null;
        this.ciTypeId = ciTypeParam.getCiTypeId();
        this.ciId = ciId;
        this.ciTypeParamId = ciTypeParam.getId();
        this.ciTypeParam = ciTypeParam;
        this.currentValue = CastUtils.toType(ciTypeParam.getDefaultValue(), this.ciTypeParam.getFieldType());
    }

    /**
     * A stored null value is replaced by the converted default and marked changed, so saveValue
     * writes the default back into the row.
     */
    public CIParam(EntityDTO record, CITypeParam ciTypeParam) {
        this.id = record.getId();
        this.ciTypeId = record.getAsInteger("ciType");
        this.ciId = record.getAsInteger("ci");
        this.ciTypeParamId = record.getAsInteger("ciParam");
        this.ciTypeParam = ciTypeParam;
        this.currentValue = CastUtils.toType(record.get("value"), this.ciTypeParam.getFieldType());
        if (currentValue == null) {
            this.isChanged = true;
            this.currentValue = CastUtils.toType(this.ciTypeParam.getDefaultValue(), this.ciTypeParam.getFieldType());
        }
    }

    public Integer getId() {
        return id;
    }

    public Integer getCiTypeParamId() {
        return ciTypeParamId;
    }

    public Integer getCiTypeId() {
        return ciTypeId;
    }

    public Integer getCiId() {
        return ciId;
    }

    public String getCITypeName() {
        CIType ciType = CITypeCache.getInstance().get(ciTypeId);
        return ciType.getShortName();
    }

    public String getParamName() {
        return ciTypeParam.getParamName();
    }

    public Timestamp getValueAsTimestamp() {
        return CastUtils.getTimestampValue(getCurrentValue());
    }

    public Boolean getValueAsBoolean() {
        return CastUtils.getBooleanValue(getCurrentValue());
    }

    public Integer getValueAsInteger() {
        return CastUtils.getIntegerValue(getCurrentValue());
    }

    public Double getValueAsDouble() {
        return CastUtils.getDoubleValue(getCurrentValue());
    }

    public Object getValue() {
        return currentValue;
    }

    public Object getCurrentValue() {
        return getValue();
    }

    /**
     * ORs in whether the new value differs from the current one under the field type's comparison,
     * so once true the flag stays true. For example, setting 5.0 over 5.0 returns false unless an
     * earlier call already changed it. The value is replaced and logged either way.
     */
    public Boolean setCurrentValue(Object newValue) {
        this.isChanged = isChanged || !CommonUtils.isSame(currentValue, newValue, ciTypeParam.getFieldType());
        log.info("Param " + ciTypeParam.getParamName() + " for ci=" + ciId + " changed= " + isChanged +
                " from '" + currentValue + "' to '" + newValue + "'");
        this.currentValue = newValue;
        return this.isChanged;
    }

    public Boolean getIsChanged() {
        return isChanged;
    }

    /**
     * Skips a stored row with no change. For a stored row it rereads the record and updates only
     * if the stored value differs from the current one. Otherwise it inserts a new row and keeps
     * its id, so later saves update. The change flag is not cleared, so a later save of a changed
     * row rereads it again.
     */
    public void saveValue() {
        if (id != null && !isChanged) return; // Не было сохранения или пересчета
        if (id != null) {
            // обновляем
            EntityDTO ciParamDTO = QueryUtils.getRecordById(CI_PARAM, id);
            if (!CommonUtils.isSame(ciParamDTO.get("value"), currentValue, ciTypeParam.getFieldType())) {
                ciParamDTO.set("value", currentValue);
                ciParamDTO.doUpdate();
                log.info("Param " + getParamName() + " updated");
            } else {
                log.info("Param " + getParamName() + " wasn't changed");
            }
        } else {
            // вставляем
            EntityDTO ciParamDTO = new EntityDTO(CI_PARAM);
            ciParamDTO.set("ci", ciId);
            ciParamDTO.set("ciType", ciTypeId);
            ciParamDTO.set("ciParam", ciTypeParamId);
            ciParamDTO.set("value", currentValue);
            ciParamDTO.doInsert();
            this.id = ciParamDTO.getId();
            log.info("Param " + getParamName() + " created");
        }
    }

    @Override
    public String toString() {
        return "CIParam{" +
                "id=" + id +
                ", ciTypeParamId=" + ciTypeParamId +
                ", ciTypeId=" + ciTypeId +
                ", ciId=" + ciId +
                ", currentValue=" + currentValue +
                '}';
    }
}
