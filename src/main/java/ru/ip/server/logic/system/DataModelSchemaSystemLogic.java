/*
 * Rejects data model schema records whose definition is not valid JSON for the Schema class,
 * checking on both insert and update.
 */
package ru.ip.server.logic.system;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;

import ru.ip.server.datamodel.datamodelschema.Schema;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;

@SystemTableName(name = "datamodelschema")
public class DataModelSchemaSystemLogic implements SystemLogicInterface {

	public static final String DEFINITION_FIELD = "definition";

	@Override
	public void beforeInsert(EntityDTO entityDTO) {
		validateSchema(entityDTO);
	}

	@Override
	public void afterInsert(EntityDTO entityDTO) {

	}

	@Override
	public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
		validateSchema(entityDTO);
	}

	@Override
	public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {

	}

	/**
	 * An empty definition passes. Otherwise Jackson parses it into Schema only to test it and the
	 * result is dropped. Any IOException, which includes Jackson's parse and mapping errors, is
	 * rethrown as ServerException, which stops the save.
	 */
	private void validateSchema(EntityDTO dataModelSchema) {
		if (dataModelSchema.isFieldEmpty(DEFINITION_FIELD)) {
			return;
		}
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			JavaType javaType = TypeFactory.defaultInstance().constructType(Schema.class);
			objectMapper.readValue(dataModelSchema.getAsString(DEFINITION_FIELD), javaType);
		} catch (IOException e) {
			throw new ServerException(e);
		}
	}
}
