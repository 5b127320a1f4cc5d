/*
 * Holds one active Kafka data-export settings row for a workspace table. On top of the base
 * KafkaSettings fields it keeps the consumer type, the user and group field names, the user and
 * group, and a row filter. The constructor also loads the row's active linked settings from
 * sys_kafkaLinkedDataSettings, so building one instance runs a second query. EMPTY is built with
 * no row, so its fields are null and isEmpty() reports true.
 */
package ru.ip.server.integration.kafka.settings;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.access.AccessObjectType;
import ru.ip.server.database.sql.model.SimpleOrder;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class KafkaDataSettings extends KafkaSettings {

    public static final KafkaDataSettings EMPTY = new KafkaDataSettings();

    private AccessObjectType consumerType;
    private List<String> userFieldNames;
    private List<String> accessGroupFieldNames;

    private Integer userId;
    private String accessGroupName;

    private String dataFilter;
    private List<KafkaLinkedDataSettings> linkedDataSettings;

    public KafkaDataSettings() {
    }

    public KafkaDataSettings(EntityDTO kafkaSettingsDTO) {
        super(kafkaSettingsDTO);
        this.consumerType = AccessObjectType.fromString(kafkaSettingsDTO.getAsString("consumerType"));
        this.userId = kafkaSettingsDTO.getAsInteger("userId");
        this.accessGroupName = kafkaSettingsDTO.getAsString("userGroup");
        // Collections.unmodifiableList throws NullPointerException on null, so getStringArray must
        // yield a list for both keys; callers get read-only views.
        this.userFieldNames = Collections.unmodifiableList(kafkaSettingsDTO.getStringArray("consumersFields"));
        this.accessGroupFieldNames = Collections.unmodifiableList(kafkaSettingsDTO.getStringArray("consumersGroupsFields"));
        // The stored filter goes through emptySub with '1=1', an always-true SQL condition, as the
        // substitute.
        this.dataFilter = CommonUtils.emptySub(kafkaSettingsDTO.getAsString("dataFilter"), "1=1");

        // getId() is set by the super constructor, so this lookup depends on running after
        // super(); rows arrive in ascending sortOrder and the list keeps that order.
        List<EntityDTO> linkedSettingsDTOs = QueryUtils.select()
                .from("sys_kafkaLinkedDataSettings")
                .where("settingsId=:_s_id and isActive=1")
                .orderBy(SimpleOrder.asc("sortOrder"))
                .bind("_s_id", this.getId())
                .getRecordList();
        this.linkedDataSettings = linkedSettingsDTOs.stream().map(KafkaLinkedDataSettings::new).collect(Collectors.toList());
    }

    @Override
    public int getOrderShift() {
        // A shift of 1 puts a data setting with sortOrder 1 at absolute order 2. That is after a
        // linked setting with sortOrder 0 (absolute 0) and before linked settings with a nonzero
        // sortOrder (10000 plus their order).
        return 1;
    }

    @Override
    public boolean isEmpty() {
        // Adds a null consumerType to the base emptiness check.
        return super.isEmpty() || this.consumerType == null;
    }

    public AccessObjectType getConsumerType() {
        return consumerType;
    }

    public List<String> getUserFieldNames() {
        return userFieldNames;
    }

    public List<String> getAccessGroupFieldNames() {
        return accessGroupFieldNames;
    }

    public Integer getUserId() {
        return userId;
    }

    public String getAccessGroupName() {
        return accessGroupName;
    }

    public String getDataFilter() {
        return dataFilter;
    }

    public List<KafkaLinkedDataSettings> getLinkedDataSettings() {
        return linkedDataSettings;
    }
}
