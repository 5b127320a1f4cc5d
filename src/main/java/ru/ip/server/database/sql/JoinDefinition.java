/*
 * Holds one join between two entity tables, either as a pair of entity fields each with a table
 * number, or as a base field plus a ready SQL join fragment flagged as native SQL. The
 * four-argument constructor rejects any null argument. The native constructor accepts what it is
 * given and leaves baseTableNumber and joinEntityField null. Lookups of the joined entity resolve
 * the join field's entity type id through the CacheManager, so they work only for field-based
 * joins and throw IllegalStateException for native ones.
 */
package ru.ip.server.database.sql;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.logging.Log;

/**
 * Describes a join between two entity tables or a native SQL join part.
 */
public class JoinDefinition {

    private static final Log log = Log.getLogger(JoinDefinition.class.getName());

    private EntityField baseEntityField;
    private EntityField joinEntityField;
    private Integer baseTableNumber;
    private Integer joinTableNumber;
    private String sqlJoinPart;
    /**
     * Only the three-argument constructor sets this to true; a true value means sqlJoinPart
     * carries the join while baseTableNumber and joinEntityField stay null.
     */
    private Boolean isNativeSql = false;

    private JoinDefinition() {
    }

    public JoinDefinition(EntityField baseEntityField, Integer baseTableNumber, EntityField joinEntityField, Integer joinTableNumber) {
        if (baseEntityField == null) {
            throw new IllegalArgumentException("baseEntityField can't be null");
        }
        if (baseTableNumber == null) {
            throw new IllegalArgumentException("baseTableNumber can't be null");
        }
        if (joinEntityField == null) {
            throw new IllegalArgumentException("joinEntityField can't be null");
        }
        if (joinTableNumber == null) {
            throw new IllegalArgumentException("joinTableNumber can't be null");
        }
        this.baseEntityField = baseEntityField;
        this.baseTableNumber = baseTableNumber;
        this.joinEntityField = joinEntityField;
        this.joinTableNumber = joinTableNumber;
        this.isNativeSql = false;
    }

    /**
     * No null checks are made here, and joinNumber is stored as the join table number, so
     * getJoinTableNumber serves both kinds of join.
     */
    public JoinDefinition(EntityField baseEntityField, Integer joinNumber, String sqlJoinPart) {
        this.baseEntityField = baseEntityField;
        this.joinTableNumber = joinNumber;
        this.sqlJoinPart = sqlJoinPart;
        this.isNativeSql = true;
    }

    public EntityField getBaseEntityField() {
        return baseEntityField;
    }

    public Integer getBaseTableNumber() {
        return baseTableNumber;
    }

    public Integer getJoinTableNumber() {
        return joinTableNumber;
    }

    //for lookupField
    public EntityDescription getJoinedEntityDescription() {
        // This guard fires for every native join, because those never set joinEntityField.
        if (joinEntityField == null) {
            throw new IllegalStateException("Can't getJoinedEntityDescription: joinEntityField is null.");
        }
        return CacheManager.getInstance().getEntityDescription(joinEntityField.getEntityTypeId());
    }

    public EntityField getJoinLookupEntityField() {
        return joinEntityField;
    }

    /**
     * The name is resolved in the description of the joined entity, so this inherits the
     * IllegalStateException that native joins raise.
     */
    public EntityField getJoinEntityField(String fieldName) {
        EntityDescription joinedEntityDescription = getJoinedEntityDescription();
        return joinedEntityDescription.getEntityField(fieldName);
    }

    public String getSqlJoinPart() {
        return sqlJoinPart;
    }

    public Boolean isNativeSql() {
        return isNativeSql;
    }

    @Override
    public String toString() {
        // sqlJoinPart is not printed, so a native join shows null for its base table number and
        // its join field.
        return "baseEntityField=" + baseEntityField +
                ", baseTableNumber=" + baseTableNumber +
                " JOIN joinEntityField=" + joinEntityField +
                ", joinTableNumber=" + joinTableNumber;
    }
}
