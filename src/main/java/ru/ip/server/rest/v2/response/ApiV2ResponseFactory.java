/*
 * Builds an instance of a CommonRecordResponse subclass by reflection. Contents-only requests get
 * the no-argument constructor; all others get the DisplayDescription constructor.
 */
package ru.ip.server.rest.v2.response;

import ru.ip.server.exception.ServerException;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.request.DisplayDataRequest;

public class ApiV2ResponseFactory {

	private ApiV2ResponseFactory() {
	}

	public static <T extends CommonRecordResponse> T createCommonBasedResponse(Class<T> clazz,
			DisplayDescription displayDescription, DisplayDataRequest request) {
		try {
			// Boolean.TRUE.equals treats a null isContentsOnly as false, so the DisplayDescription
			// constructor is chosen. getConstructor only finds public constructors.
			return Boolean.TRUE.equals(request.isContentsOnly())
					? clazz.getConstructor().newInstance()
					: clazz.getConstructor(DisplayDescription.class).newInstance(displayDescription);
		} catch (Exception e) {
			// Any reflection failure is wrapped in ServerException, including an exception thrown
			// inside the constructor.
			throw new ServerException(e);
		}
	}
}
