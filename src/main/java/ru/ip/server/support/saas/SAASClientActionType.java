package ru.ip.server.support.saas;

/**
 * Constant names are sent as the "actiontype" value, so renaming a constant changes what the CRM
 * receives.
 */
public enum SAASClientActionType {
    QUESTION,  // На странице вопроса
    WS_REQUEST_CREATED,  // Создана заявка на установку НРМ
    WS_REQUEST_CONFIRMED,  // Заявка на установку НРМ подтверждена
    WS_DEPLOYMENT_SCHEDULED,  // Запланирована автоустановка НРМ
    WS_DEPLOYED,  // НРМ установлена
    USER_INVITE,  // Приглашение отправлено
    FIRST_USE_DICT,  // Первый запуск Справочника
    FIRST_USE_INTERACTION,  // Первый запуск Взаимодействия
    FIRST_USE_CI,  // Первый запуск Единой Аналитики
    PAYMENT,  // Успешная оплата
    MISSED_PAYMENT  // Оплата не поступила
}
