package ru.ip.server.integration.ide;

/**
 * Заглушка ImportService для типов сущностей
 */
public class EntityTypeRuleImportService {
}
