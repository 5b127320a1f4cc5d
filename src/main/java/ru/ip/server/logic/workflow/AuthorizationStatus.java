package ru.ip.server.logic.workflow;

/**
 * Status of one access entry or of a transition as a whole; SKIP entries are cleared from the wait
 * list just like AUTHORIZED ones.
 */
public enum AuthorizationStatus
{
	AUTHORIZED, //- авторизация уже пройдена
	PENDING,
	SKIP;
}
