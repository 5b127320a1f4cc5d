package ru.ip.server.integration.workspace;

import java.util.Properties;

/**
 * Общий класс интеграции рабочей области с почтовым сервером.
 */
public abstract class EmailWorkspaceIntegrationService extends AbstractWorkspaceIntegrationService {

    /**
     * Протокол для соединения к серверу.
     */
    String protocol;
    /**
     * Имя сервера.
     */
    String hostName;
    /**
     * Номер порта.
     */
    Integer portNumber;
    /**
     * Флаг SSL.
     */
    boolean isSsl;
    /**
     * Флаг TLS.
     */
    boolean isTls;

    /**
     * Флаг аутентификации пользователя.
     */
    private final boolean authenticationRequired;

    /**
     * Конструктор сервиса интеграции.
     *
     * @param workspaceId           идентификатор workspace
     * @param protocol              протокол соединения к серверу
     * @param hostName              имя сервера
     * @param portNumber            номер порта
     * @param isSsl                 флаг SSL протокола
     * @param isTls                 флаг TLS протокола
     * @param authenticationRequired флаг аутентификации пользователя
     */
    EmailWorkspaceIntegrationService(Integer workspaceId, String protocol, String hostName,
                                     Integer portNumber, boolean isSsl, boolean isTls, boolean authenticationRequired) {
        super(workspaceId);
        this.protocol = protocol;
        this.hostName = hostName;
        this.portNumber = portNumber;
        this.isSsl = isSsl;
        this.isTls = isTls;
        this.authenticationRequired = authenticationRequired;
    }

    /**
     * Проверка необходимости аутентификации пользователя на почтовом сервере.
     *
     * @return {@code true}, если нужна аутентификация
     */
    public boolean isAuthenticationRequired() {
        return authenticationRequired;
    }

    /**
     * Настройки подключения к серверу.
     *
     * @return параметры подключения
     */
    Properties getProperties() {
        Properties props = new Properties();
        // Keys follow the pattern mail.<protocol>.<name>, e.g. the protocol "imaps" gives
        // mail.imaps.host.
        props.put("mail." + protocol + ".host", hostName);
        // The port and flags are put as Integer and Boolean objects, not strings, so
        // Properties.get sees them but getProperty returns null.
        props.put("mail." + protocol + ".port", portNumber);

        props.put("mail." + protocol + ".auth", authenticationRequired);

        // Always set, with the value false when TLS is off.
        props.put("mail." + protocol + ".starttls.enable", isTls);
        // With TLS on, the allowed protocol version is limited to TLSv1.2.
        if (isTls) {
            //при TLS используется версия протокола TLSv1.2
            props.put("mail." + protocol + ".ssl.protocols", "TLSv1.2");
        }

        // SSL uses the socket factory on the same port as the server connection.
        if (isSsl) {
            //SSL-соединение через фабрику SSL-сокетов
            props.put("mail." + protocol + ".socketFactory.port", portNumber);
            props.put("mail." + protocol + ".socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        }
        return props;
    }

}
