/*
 * Describes a rule that links a value range of a source parameter to a value of a target
 * parameter. The bounds are kept as strings and parsed only when a check runs. An instance can be
 * built empty and filled through setters, or read from a citypeparamrange record; isInRange then
 * tests a source value against the bounds.
 */
package ru.ip.server.module.cms.model;

import java.util.Arrays;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

public class CITypeParamRange {

    public static final String TABLE_NAME = "citypeparamrange";

    private Integer targetParamId;
    private String targetParamValue;
    private Integer sourceParamId;
    /**
     * The bounds are stored as text so the same row can serve numeric and string parameters;
     * isInRange decides how to read them.
     */
    private String sourceLowerValue;
    private String sourceUpperValue;

    public CITypeParamRange() {
    }

    public CITypeParamRange(EntityDTO paramRangeDTO) {
        this.targetParamId = paramRangeDTO.getAsInteger("ciTypeParamId");
        this.targetParamValue = paramRangeDTO.getAsString("paramValue");
        this.sourceParamId = paramRangeDTO.getAsInteger("sourceCiTypeParamId");
        this.sourceLowerValue = paramRangeDTO.getAsString("sourceLowerValue");
        this.sourceUpperValue = paramRangeDTO.getAsString("sourceUpperValue");
    }

    public Integer getTargetParamId() {
        return targetParamId;
    }

    public void setTargetParamId(Integer targetParamId) {
        this.targetParamId = targetParamId;
    }

    public String getTargetParamValue() {
        return targetParamValue;
    }

    public void setTargetParamValue(String targetParamValue) {
        this.targetParamValue = targetParamValue;
    }

    public Integer getSourceParamId() {
        return sourceParamId;
    }

    public void setSourceParamId(Integer sourceParamId) {
        this.sourceParamId = sourceParamId;
    }

    public String getSourceLowerValue() {
        return sourceLowerValue;
    }

    public void setSourceLowerValue(String sourceLowerValue) {
        this.sourceLowerValue = sourceLowerValue;
    }

    public String getSourceUpperValue() {
        return sourceUpperValue;
    }

    public void setSourceUpperValue(String sourceUpperValue) {
        this.sourceUpperValue = sourceUpperValue;
    }

    /**
     * Numeric types are compared as doubles: an INTEGER value 7 with bounds "5" and "10" becomes
     * checkInRange(7.0, 5.0, 10.0). STRING compares the text forms. Any other data type, including
     * null, returns false.
     */
    public Boolean isInRange(Object value, SystemDataType dataType) {
        if (Arrays.asList(SystemDataType.INTEGER, SystemDataType.DOUBLE).contains(dataType)) {
            return CommonUtils.checkInRange(CastUtils.getDoubleValue(value),
                    CastUtils.getDoubleValue(sourceLowerValue),
                    CastUtils.getDoubleValue(sourceUpperValue));
        } else if (SystemDataType.STRING == dataType) {
            return CommonUtils.checkInRange(CastUtils.getStringValue(value),
                    CastUtils.getStringValue(sourceLowerValue),
                    CastUtils.getStringValue(sourceUpperValue));
        } else {
            return false;
        }

    }
}
