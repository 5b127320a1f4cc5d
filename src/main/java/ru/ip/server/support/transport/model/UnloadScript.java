/*
 * Describes what an export should unload: two flags, the period bounds and an ordered list of
 * per-entity entries. It is either built empty and filled through setters and addScriptEntry, or
 * loaded from an export-settings record together with that record's entries.
 */
package ru.ip.server.support.transport.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.QueryUtils;

public class UnloadScript {
    private Boolean exportChangesByPeriod = false;

    private Boolean changedLogicByCurrentUser = false;

    private DateTime periodStart;
    private DateTime periodEnd;

    List<UnloadScriptEntry> scriptEntries = new ArrayList<>();

    public UnloadScript() {
    }

    /**
     * Flags missing from exportData default to false, and the period bounds are copied as stored.
     */
    public UnloadScript(EntityDTO exportData) {
        exportChangesByPeriod = exportData.getAsBooleanNullSub("exportAllChangedLogicByPeriod", false);
        changedLogicByCurrentUser = exportData.getAsBooleanNullSub("changedLogicByCurrentUser", false);
        periodStart = exportData.getDateTime("periodStart");
        periodEnd = exportData.getDateTime("periodEnd");

        // Only active ExportDataEntry records of this export are read, sorted by sortOrder, and
        // scriptEntries keeps that order. The export id is concatenated into the where text.
        List<EntityDTO> exportEntryList = QueryUtils.select().from("ExportDataEntry").where(
                "isActive=1 and exportDataId=" + exportData.getId()
        ).orderBy("sortOrder").getRecordList();
        scriptEntries = exportEntryList.stream().map(UnloadScriptEntry::new).collect(Collectors.toList());
    }

    public Boolean getExportChangesByPeriod() {
        return exportChangesByPeriod;
    }

    public Boolean getChangedLogicByCurrentUser() {
        return changedLogicByCurrentUser;
    }

    public void setChangedLogicByCurrentUser(Boolean changedLogicByCurrentUser) {
        this.changedLogicByCurrentUser = changedLogicByCurrentUser;
    }

    public DateTime getPeriodStart() {
        return periodStart;
    }

    /**
     * Setting a period also switches on exportChangesByPeriod, and no method switches it back off.
     */
    public void setPeriod(DateTime periodStart, DateTime periodEnd) {
        this.exportChangesByPeriod = true;
        this.periodStart = periodStart;
        this.periodEnd = periodEnd;
    }

    public DateTime getPeriodEnd() {
        return periodEnd;
    }

    public List<UnloadScriptEntry> getScriptEntries() {
        return scriptEntries;
    }

    public void setScriptEntries(List<UnloadScriptEntry> scriptEntries) {
        this.scriptEntries = scriptEntries;
    }

    public void addScriptEntry(Integer entityTypeId, String whereQuery) {
        scriptEntries.add(new UnloadScriptEntry(entityTypeId, whereQuery));
    }

    public void addScriptEntry(UnloadScriptEntry scriptEntry) {
        scriptEntries.add(scriptEntry);
    }
}
