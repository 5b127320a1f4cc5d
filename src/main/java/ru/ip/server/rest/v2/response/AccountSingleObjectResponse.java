/*
 * Single-object response that sets the access field to a fresh AccountAccessDto at construction.
 * It also carries a map of RuleDto lists keyed by string, which callers supply.
 */
package ru.ip.server.rest.v2.response;

import java.util.List;
import java.util.Map;

import ru.ip.server.logic.rule.RuleDto;
import ru.ip.server.rest.v2.response.dto.AccountAccessDto;

public class AccountSingleObjectResponse extends SingleObjectResponse {

	
    /**
     * Stays null until setEventRules is called; the constructor does not fill it.
     */
    Map<String, List<RuleDto>> eventRules;
   
    public AccountSingleObjectResponse() {

        this.access = new AccountAccessDto();
    }

	public Map<String, List<RuleDto>> getEventRules() {
		return eventRules;
	}

	public void setEventRules(Map<String, List<RuleDto>> eventRules) {
		this.eventRules = eventRules;
	}

	
}
