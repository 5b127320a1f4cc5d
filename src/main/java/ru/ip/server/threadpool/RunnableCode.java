/*
 * Evaluates a code string with JavaInterpreter, passing a ServerDTO that carries extVars and,
 * optionally, one database record. The entity constructor keeps only the type id and record id, so
 * the record is re-read when the task runs rather than when it is created.
 */
package ru.ip.server.threadpool;

import java.util.Map;

import javax.validation.constraints.NotNull;

import ru.ip.server.ServerDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.ValidationUtils;

public class RunnableCode extends RunnableTask{
    String code;
    Integer entityTypeId;
    Integer entityId;
    Map<String, Object> extVars;

    public RunnableCode(String code, EntityDTO entityDTO, Map<String, Object> extVars) {
        this.code = code;
        this.entityTypeId = entityDTO.getEntityTypeId();
        this.entityId = entityDTO.getId();
        this.extVars = extVars;
    }

    /**
     * Leaves entityTypeId and entityId null, so runTask attaches no record.
     */
    public RunnableCode(@NotNull String code, @NotNull Map<String, Object> extVars) {
        this.code = code;
        this.extVars = extVars;
    }

    @Override
    protected void runTask() {
        ServerDTO serverDTO = new ServerDTO();
        // A record is loaded only when both ids are set.
        if(entityTypeId != null && entityId != null) {
            EntityDTO entityDTO = QueryUtils.getRecordById(entityTypeId, entityId);
            serverDTO.setRecord(entityDTO);
        }
        // extVars are applied after the record is set on the same ServerDTO.
        serverDTO.set(extVars);
        JavaInterpreter.evalBase(code, serverDTO, null);
    }

    @Override
    protected void validate() {
        ValidationUtils.validateNotNull(code, "Не передан код для выполнения");
    }

    @Override
    public String toString() {
        // Logs the code's length rather than its text; a null code prints as 0.
        return "RunnableCode{" +
                "codeLength=" + (code == null ? 0 : code.length()) +
                ", entityTypeId=" + entityTypeId +
                ", entityId=" + entityId +
                ", extVars=" + extVars +
                ", workspaceId=" + workspaceId +
                '}';
    }
}
