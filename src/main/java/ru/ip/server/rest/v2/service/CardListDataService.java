/*
 * Serves list data for card-style screens on top of the plain list service. Before the fetch, the
 * entity's field set is checked for a header field, and the request's selected fields are replaced
 * with the card fields and button fields. After the fetch, every distinct button value found in
 * the records is resolved through the cache and added to the response's access buttons. Then each
 * record's button fields are folded into one collection.
 */
package ru.ip.server.rest.v2.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.rest.v2.response.ListRecordResponse;
import ru.ip.server.rest.v2.response.dto.ButtonDTO;

public class CardListDataService extends PlainListDataService {
	private static final Log log = Log.getLogger(CardListDataService.class);

	private static final String HEADER = "header";
	private static final String DESCRIPTION = "description";
	private static final String CARD_DATE = "cardDate";
	private static final String TABLE_NAME = "tableName";
	private static final String SHORT_NAME = "shortName";
	/**
	 * Used with String.matches, so the whole key must match: any key starting with "button"
	 * qualifies, such as "buttonEdit".
	 */
	private static final String BUTTON_REGEX = "^button.*";
	/**
	 * Entries are stored lower-cased and compared with contains, so a field is kept only if its
	 * name equals one of them exactly, e.g. "carddate" but not "cardDate".
	 */
	private static final List<String> ALLOWED_FIELDS = Stream.of(
		HEADER,
		DESCRIPTION,
		CARD_DATE,
		TABLE_NAME,
		SHORT_NAME
	).map(String::toLowerCase).collect(Collectors.toList());
	private static final String ALLOWED_FIELD_FILTER_WARN_MESSAGE = "Поле '%s' исключено из запроса т.к. не является полем для экрана '%s'";
	private static final String REQUIRED_HEADER_FIELD_ERROR_MESSAGE = "Нет обязательного поля заголовка '%s' среди полей таблицы '%s' для viewName '%s' типа '%s'";
	private static final String CONTENT_CARD_BUTTONS_ARRAY_FIELD = "buttons";

	/**
	 * Переопределяем метод getData таким образом:
	 * - запрашиваем для сущности список полей и проверяем что для листобразного экрана задано обязательное поле HEADER
	 * - оставляем в запросе только поля, реально используемые для данного экрана
	 * - добавляем в ответ кнопки из полей записей и собираем поля кнопок каждой записи в один массив
	 */
	@Override
	public ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request) {
		EntityDescription entityDescription = CacheManager.getInstance().getEntityDescriptionByIdOrName(displayDescription.getEntityTypeId());

		// Validation runs before any data is fetched, so a screen without a header fails with
		// ValidationException and makes no query.
		validateRequiredCardListFields(entityDescription, displayDescription);
		setAllowedCardListFields(entityDescription, request);
		final ListRecordResponse response = (ListRecordResponse) super.getData(displayDescription, request);
		// Must run before the button fields are folded, because folding removes the button keys it
		// scans.
		enrichResponseButtons(response);
		collectContentButtonFieldsToArray(response);
		return response;
	}

	private void collectContentButtonFieldsToArray(ListRecordResponse response) {
		response.getContents().forEach(map -> {
			Map<String, Object> buttonFields = map.entrySet().stream()
				.filter(e -> e.getKey().matches(BUTTON_REGEX))
				.collect(LinkedHashMap::new, (m, e) -> m.put(e.getKey(), e.getValue()), Map::putAll);
			// The collection is the map's values view in record key order, and null values are
			// kept. For {header:"A", buttonEdit:"edit", buttonDel:null}, buttons becomes ["edit",
			// null].
			map.put(CONTENT_CARD_BUTTONS_ARRAY_FIELD, buttonFields.values());
			// Removes only the keys collected before the put above.
			map.keySet().removeAll(buttonFields.keySet());
		});
	}

	private void enrichResponseButtons(ListRecordResponse response) {
		// Collected into a set, so a button used by many records is resolved once; null values are
		// skipped.
		final Set<Object> contentButtonsNames = response.getContents().stream()
			.flatMap(map -> map.entrySet().stream().filter(e -> e.getKey().matches(BUTTON_REGEX)))
			.map(Map.Entry::getValue)
			.filter(Objects::nonNull)
			.collect(Collectors.toSet());

		if (!contentButtonsNames.isEmpty()) {
			List<ButtonDTO> buttons = response.getAccess().getButtons();
			List<ButtonDTO> contentButtons = contentButtonsNames.stream()
				.map(o -> CacheManager.getInstance().getButtonByIdOrName(o))
				.map(ButtonDTO::new)
				.collect(Collectors.toList());
			// Appended to the list returned by getAccess, so the response's own button list is
			// changed in place.
			buttons.addAll(contentButtons);
		}
	}

	private void setAllowedCardListFields(EntityDescription entityDescription, DisplayDataRequest request) {
		// Replaces whatever fields the request selected with the entity's fields that pass this
		// filter, logging a warning for each one dropped.
		List<String> cardListSelectedFields = entityDescription.getFieldList().keySet()
			.stream()
			.filter(field -> {
				final boolean allowed = ALLOWED_FIELDS.contains(field) || field.matches(BUTTON_REGEX);
				if (!allowed) {
					log.warn(String.format(ALLOWED_FIELD_FILTER_WARN_MESSAGE, field, ViewType.CARD_LIST));
				}
				return allowed;
			}).collect(Collectors.toList());
		request.setSelectFields(cardListSelectedFields);
	}

	private void validateRequiredCardListFields(EntityDescription entityDescription, DisplayDescription displayDescription) {
		// The key is matched exactly as "header".
		if (!entityDescription.getFieldList().containsKey(HEADER)) {
			throw new ValidationException(String.format(REQUIRED_HEADER_FIELD_ERROR_MESSAGE,
				HEADER,
				entityDescription.getTableName(),
				displayDescription.getViewName(),
				displayDescription.getViewType())
			);
		}
	}
}
