/*
 * Answers whether a user is subscribed to a display by counting the matching
 * DisplayUserSubscription records.
 */
package ru.ip.server.utils;

import ru.ip.server.logging.Log;

public class DisplayUserSubscriptionUtils {

	private static Log log = Log.getLogger(DisplayUserSubscriptionUtils.class.getName());

	private DisplayUserSubscriptionUtils() {
	}

	public static Boolean isSubscribed(Integer displayId, Integer userId) {
		try {
			Integer cnt = QueryUtils.select()
				.from("DisplayUserSubscription")
				.where("displayId=:_display_id and userId=:_user_id")
				.bind("_display_id", displayId)
				.bind("_user_id", userId)
				.getCount();
			return cnt > 0;
		}
		catch (Exception e) {
			log.error("Ошибка при вычислении флага isSubscribed для дисплея " + displayId + " и пользователя " + userId + ": " + e.getMessage());
			return false;
		}
		
	}	

}
