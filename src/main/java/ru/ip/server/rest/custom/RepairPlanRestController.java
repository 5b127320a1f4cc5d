package ru.ip.server.rest.custom;

import java.util.Map;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

/**
 * Publishes the repair-plan endpoint under /v2/custom as well as /custom.
 */
@Path("/v2/custom")
public class RepairPlanRestController extends RepairPlanRestService {

    /**
     * Метод предназначен для выгрузки данных для отчета "План ремонтных работ"
     * @param postBody входящие параметры
     * @return данные в формате JSON
     */
    @Override
    @POST
    @Path("/repair_plan")
    @Produces(MediaType.APPLICATION_JSON)
    @GZIP
    @NoCache
    public Response getRepairPlanData(Map<String,Object> postBody) {
        // In JAX-RS, once an overriding method carries any JAX-RS annotation, the superclass
        // annotations are ignored. That is why all of them are repeated here.
        return super.getRepairPlanData(postBody);
    }



}
