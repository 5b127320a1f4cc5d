package ru.ip.server.report.news;

/**
 * Lists the five kinds of news item, from registration through push message.
 */
public enum NewsType
{
    REGISTRATION,
    UPDATE,
    COMMENT,
    PUBLICATION,
    PUSH_MESSAGE;
}
