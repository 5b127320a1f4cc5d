package ru.ip.server.integration.workspace;

import java.security.interfaces.RSAPrivateKey;
import java.util.List;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;

import ru.ip.server.ServerContext;
import ru.ip.server.SystemProperties;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.integration.dkim.DKIMSigner;
import ru.ip.server.integration.email.EmailUtils;
import ru.ip.server.integration.email.SendEmailStatus;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.RSAUtils;

/**
 * Реализация отправки исходящих сообщений на SMTP сервер.
 */

public class EmailOutWorkspaceIntegrationService extends EmailWorkspaceIntegrationService {
    //выбираются только emails, соответствующие пространству данного сервиса

    /**
     * Условие для поиска почты для отправки.
     */
    public static final String EMAIL_OUT_QUERY = "workspaceId=:_ws_id and sentStatus in ('" +
            SendEmailStatus.NEW.getName() + "', '" + SendEmailStatus.REPEAT.getName()
            + "') AND expirationTime<LOCALTIMESTAMP";
    private static final Log log = Log.getLogger(EmailOutWorkspaceIntegrationService.class.getName());

    /**
     * Сессия для работы с SMTP сервером.
     */
    private Session session;
    /**
     * Сервис для работы с DKIM-заголовком.
     */
    private DKIMSigner dkimSigner;
    /**
     * Логин на почтовый сервер
     */
    private final String loginName;
    /**
     * Токен для логина на почтовый сервера.
     */
    private final String authToken;

    /**
     * Создание сервиса отправки писем.
     *
     * @param workspaceId           идентификатор workspace
     * @param protocol              протокол соединения к серверу
     * @param hostName              имя сервера
     * @param portNumber            номер порта
     * @param requiredSsl           флаг SSL протокола
     * @param requiredTls           флаг TLS протокола
     * @param authenticationRequired флаг необходимости аутентификации пользователя
     */
    public EmailOutWorkspaceIntegrationService(Integer workspaceId, String protocol, String hostName, Integer portNumber,
                                               boolean requiredSsl, boolean requiredTls, boolean authenticationRequired, String loginName, String authToken) {
        // loginName is also passed to sendEmailOut for each message.
        super(workspaceId, protocol, hostName, portNumber, requiredSsl, requiredTls, authenticationRequired);
        this.loginName = loginName;
        this.authToken = authToken;
    }

    /**
     * Инициализция сервиса DKIM из настроек
     *
     * @param domainName          доменное имя сёрвиса рассылки
     * @param selector            селектор ключа цифровой подписи
     * @param rsaPrivateKeyString закрытый ключ цифровой подписи
     */
    public void initDKIMSigner(String domainName, String selector, String rsaPrivateKeyString) {
        // If any of the three is null, the signer is left as it was, which is null unless it was
        // set before.
        if (domainName == null
                || selector == null
                || rsaPrivateKeyString == null) {
            return;
        }

        // A key that fails to parse is logged, not thrown, and the signer stays unchanged.
        try {
            initDKIMSigner(domainName, selector, RSAUtils.readRSAPrivateKeyFromString(rsaPrivateKeyString));
        } catch (Exception e) {
            log.error("Failed initialize dkimSigner by config: " + ExceptionUtils.getCauseMessage(e));
        }
    }

    /**
     * Инициализция сервиса DKIM
     *
     * @param domainName    доменное имя сёрвиса рассылки
     * @param selector      селектор ключа цифровой подписи
     * @param rsaPrivateKey закрытый ключ цифровой подписи
     */
    public void initDKIMSigner(String domainName, String selector, RSAPrivateKey rsaPrivateKey) {
        try {
            this.dkimSigner = new DKIMSigner(domainName, selector, rsaPrivateKey);
        } catch (Exception e) {
            log.error("Failed initialize dkimSigner by config: " + ExceptionUtils.getCauseMessage(e));
        }
    }

    // организация подключения аналогична EmailInWorkspaceIntegrationService.login()

    @Override
    public void login() {
        // Only builds the session. No connection is made until sending or testConnection.
        if (isAuthenticationRequired()) {
            session = Session.getInstance(getProperties(),
                    new Authenticator() {
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(loginName, authToken);
                        }
                    });
        } else {
            session = Session.getInstance(getProperties());
        }
    }

    @Override
    public void process() {
        //если процесс включен, то проверяем непосланные emails
        if (!SystemProperties.isEmailSendingEnabled()) {
            log.warn(String.format("Sending emails process disabled. Check enableSendingEmails property in %s configuration file",
                    "system.properties"));
            return;
        }

        //пока хибернейт не работает, отправка откладывается до следующего запуска
        if (!ServerContext.getInstance().isHibernateUp()) {
            log.warn("HibernateUtil is DOWN. Try next time...");
            return;
        }

        // Selects records of this workspace with status NEW or REPEAT whose expirationTime is
        // already earlier than the current local timestamp.
        List<EntityDTO> outEmails = QueryUtils.select()
                .from("EmailOut")
                .where(EMAIL_OUT_QUERY)
                .bind("_ws_id", getWorkspaceId())
                .getRecordList();
        // An empty result logs nothing and sends nothing.
        if (!CommonUtils.isEmpty(outEmails)) {
            log.info(() -> "Found " + outEmails.size() + " email records to send.");
            outEmails.forEach(outEmail -> EmailUtils.sendEmailOut(session, loginName, outEmail, dkimSigner));
        }
    }

    /**
     * No connection is kept between calls, so there is nothing to close.
     */
    @Override
    public void logout() {
        //do nothing
    }

    @Override
    public void testConnection() {
        try {
            // A transport is opened and closed only to check that connecting with the session
            // settings works.
            Transport transport = session.getTransport(protocol);
            transport.connect();
            transport.close();
        } catch (Exception e) {
            throw new ValidationException("Failed connect to ", e);
        }
    }
}
