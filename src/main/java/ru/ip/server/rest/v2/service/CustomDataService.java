/*
 * Serves custom views whose data is produced by evaluating a Java expression taken from the
 * display's filterQuery through JavaInterpreter. The request's search fields are exposed to that
 * expression as searchFields. The value the expression yields is returned as a single-object
 * response.
 */
package ru.ip.server.rest.v2.service;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;

import ru.ip.server.ServerDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.rest.v2.response.SingleObjectResponse;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

public class CustomDataService implements ViewDataService {

    @Override
    public ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request) {
        SingleObjectResponse response = new SingleObjectResponse(displayDescription);
        response.setContents(getDataByServiceName(displayDescription.getFilterQuery(), request.getSearchFields()));
        return response;
    }

    /**
     * The expression is prefixed with "response = " and evaluated, and the variable response is
     * read back. Because that value is cast to a map, the expression must evaluate to a
     * Map<String, Object>.
     */
    public Map<String, Object> getDataByServiceName(String javaMethod, Map<String, Object> searchFields) {
        ServerDTO serverDTO = new ServerDTO();
        serverDTO.set("searchFields", searchFields);
        return (Map<String, Object>) JavaInterpreter.evalBase("response = " + javaMethod, serverDTO, "response");
    }

    /**
     * A null or empty request map skips the check entirely. Otherwise each mandatory name is
     * converted with toSystemCase before lookup, and an absent or null value throws
     * IllegalArgumentException naming the converted key.
     */
    private void validateMandatoryFields(Map<String, Object> requestFields, List<String> mandatoryFieldNames) {
        if (MapUtils.isEmpty(requestFields)) {
            return;
        }
        for (String mandatoryFieldName : mandatoryFieldNames) {
            String systemCaseFieldName = CommonUtils.toSystemCase(mandatoryFieldName);
            if (requestFields.get(systemCaseFieldName) == null) {
                throw new IllegalArgumentException(String.format("Mandatory field '%s' can't be null", systemCaseFieldName));
            }
        }
    }


    /**
     * The method expression is assigned to recordList and evaluated with args wrapped in a
     * ServerDTO as its context. The resulting entities' fields are then flattened into a list of
     * maps.
     */
    private List<Map<String, Object>> getListDataByClassLibraryMethod(String methodName, Map<String, Object> args) {
        List<EntityDTO> recordList = (List<EntityDTO>) JavaInterpreter.evalBase("recordList = " + methodName,new ServerDTO(args), "recordList");
        return CastUtils.entityListFields2ListMap(recordList);
    }

}
