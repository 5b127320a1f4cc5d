/*
 * Fixed access for the account form: update and form editing are allowed and create and delete are
 * denied, with no workspace check. The one button is looked up in the cache by name and wrapped in
 * an immutable one-element list.
 */
package ru.ip.server.rest.v2.response.dto;

import java.util.Collections;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.logic.forms.Button;

public class AccountAccessDto extends AccessDTO {
    private static final String SAVE_ACCOUNT = "SAVE_ACCOUNT";

    public AccountAccessDto() {
        this.canEditForms = true;
        this.canUpdate = true;
        this.canDelete = false;
        this.canCreate = false;

        Button saveAccountButton = CacheManager.getInstance().getButtonByIdOrName(SAVE_ACCOUNT);
        this.buttons = Collections.singletonList(new ButtonDTO(saveAccountButton));
    }
}
