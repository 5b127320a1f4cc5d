package ru.ip.server.integration.workspace;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.FolderNotFoundException;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.search.FlagTerm;

import ru.ip.server.ServerContext;
import ru.ip.server.SystemProperties;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.integration.email.EmailUtils;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;

/**
 * Сервис получения входящих переписок для пользователей пространства разработки.<br/>
 * Для получения входящих писем нужно запускать метод {@link #process()}.<br/>
 * Соединение с сервером открывается при каждом запросе и закрывается
 * в самом запросе.<br/>
 */
public class EmailInWorkspaceIntegrationService extends EmailWorkspaceIntegrationService {
    private static final Log log = Log.getLogger(EmailInWorkspaceIntegrationService.class.getName());

    private static final String DEFAULT_INBOX_FOLDER = "INBOX";

    private static final String FAILED_CONNECT_MESSAGE = "Failed connect to %s server %s:%s, cause: %s";

    /**
     * Подключение к почтовому серверу.
     */
    private Store store;

    /**
     * Папка входящих писем. Используется для работы с серверами, где папка для входящих
     * писем называется не INBOX.
     */
    private String inboxFolderName = DEFAULT_INBOX_FOLDER;

    /**
     * Текущая инбокс-папка для получения писем.
     */
    private Folder inboxFolder;

    /**
     * Создание сервиса.
     *
     * @param workspaceId           идентификатор workspace
     * @param protocol              протокол соединения к серверу
     * @param hostName              имя сервера
     * @param portNumber            номер порта
     * @param requiredSsl           флаг SSL протокола
     * @param requiredTls           флаг TLS протокола
     * @param authenticationRequired флаг необходимости аутентификации пользователя
     */
    public EmailInWorkspaceIntegrationService(Integer workspaceId, String protocol, String hostName, Integer portNumber,
                                              boolean requiredSsl, boolean requiredTls, boolean authenticationRequired, String loginName, String authToken) {
        // loginName and authToken are used only when authentication is required.
        super(workspaceId, protocol, hostName, portNumber, requiredSsl, requiredTls, authenticationRequired);
        this.loginName = loginName;
        this.authToken = authToken;
    }

    /**
     * Получение имени папки входящих писем.
     *
     * @return имя входящей папки
     */
    public String getInboxFolderName() {
        return inboxFolderName;
    }

    /**
     * Установка имени папки входящих писем.
     *
     * @param inboxFolderName имя входящей папки
     */
    public void setInboxFolderName(String inboxFolderName) {
        this.inboxFolderName = CommonUtils.emptySub(inboxFolderName, DEFAULT_INBOX_FOLDER);
        log.info("inboxFolder set to " + this.inboxFolderName);
    }

    /**
     * Логин на почтовый сервер
     */
    private final String loginName;

    /**
     * Токен для логина на почтовый сервера.
     */
    private final String authToken;

    // организация подключения аналогична EmailOutWorkspaceIntegrationService.login()

    @Override
    public void login() {
        // Only builds the session and store; the connection opens lazily in connectToStore.
        try {
            Session session;
            if (isAuthenticationRequired()) {
                session = Session.getInstance(getProperties(), new Authenticator() {
                    // The session asks for the credentials when the server requires
                    // authentication.
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(loginName, authToken);
                    }
                });
            } else {
                session = Session.getInstance(getProperties());
            }
            store = session.getStore(protocol);
        } catch (Exception e) {
            throw new ServerException(String.format(FAILED_CONNECT_MESSAGE,
                    protocol, hostName, portNumber,
                    ExceptionUtils.getCauseMessage(e)), e);
        }
    }

    @Override
    public void process() {
        // Both checks return before the store is touched, so finally and logout are not reached.
        if (!SystemProperties.getInstance().isReceivingEmailsEnabled()) {
            log.warn(String.format("Receiving emails process disabled. Check enableReceivingEmails property in %s configuration file",
                    "system.properties"));
            return;
        }

        //пока хибернейт не работает, обработка откладывается до следующего запуска
        if (!ServerContext.getInstance().isHibernateUp()) {
            log.warn("HibernateUtil is DOWN. Try next time...");
            return;
        }

        try {
            connectToStore();
            // The folder is looked up by the configured name. A folder that does not exist fails
            // when it is opened.
            inboxFolder = store.getDefaultFolder().getFolder(inboxFolderName);
            //открываем на чтение и запись
            inboxFolder.open(Folder.READ_WRITE);
            // Only messages without the SEEN flag are fetched. The folder is read-write so flag
            // changes made while processing are kept on the server.
            Message[] messages = inboxFolder.search(
                    new FlagTerm(new Flags(Flags.Flag.SEEN), false));
            for (Message message : messages) {
                EmailUtils.createEmailIn(message);
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown. logout always runs, even after a failure.
            log.error("Failed process EmailIn: " + ExceptionUtils.getCauseMessage(e), e);
        } finally {
            logout();
        }
    }

    @Override
    public void logout() {
        try {
            // close(true) on the folder expunges messages that are marked deleted.
            if (store.isConnected()) {
                store.close();
            }
            if (inboxFolder != null && inboxFolder.isOpen()) {
                inboxFolder.close(true);
            }
        } catch (Exception e) {
            // Failures while closing are wrapped with an empty message.
            throw new ServerException("", e);
        }
    }

    @Override
    public void testConnection() {
        // The folder is opened read-only so a test leaves message flags unchanged.
        try {
            connectToStore();
            inboxFolder = store.getDefaultFolder().getFolder(inboxFolderName);
            //тут явно открываем папку только на чтение
            inboxFolder.open(Folder.READ_ONLY);
        } catch (FolderNotFoundException folderNotFoundException) {
            // connectToStore does nothing if the store is still connected, so listing folders
            // reuses that connection.
            connectToStore();
            String folderNames = CommonUtils.join(getAccountFolderNames(), ", ");
            throw new ValidationException(String.format("Invalid inbox folder name %s. Available folders are: %s",
                    inboxFolderName, folderNames));
        } catch (Exception e) {
            throw new ValidationException(String.format(FAILED_CONNECT_MESSAGE,
                    protocol, hostName, portNumber,
                    ExceptionUtils.getCauseMessage(e)), e);
        }
    }

    /**
     * Получение списка имен папок, содержащих письма, для данного аккаунта.
     *
     * @return список имен папок
     */
    private List<String> getAccountFolderNames() {
        try {
            List<String> names = new ArrayList<>();
            for (Folder folder : store.getDefaultFolder().list()) {
                // Folders that can hold only subfolders are left out of the list.
                if ((folder.getType() & Folder.HOLDS_MESSAGES) != 0) {
                    names.add(folder.getName());
                }
            }
            return names;
        } catch (Exception e) {
            throw new ServerException("Failed getAccountFolderNames: " + ExceptionUtils.getCauseMessage(e), e);
        }
    }

    /**
     * Подключение к серверу, если он еще не подключен.
     */
    private void connectToStore() {
        // Repeated calls reuse an open connection, and only a disconnected store is connected
        // again.
        if (!store.isConnected()) {
            log.info("Opening connection to IMAP server, thread id=" + Thread.currentThread().getId());
            try {
                store.connect();
            } catch (Exception e) {
                throw new ServerException(String.format(FAILED_CONNECT_MESSAGE,
                        protocol, hostName, portNumber,
                        ExceptionUtils.getCauseMessage(e)), e);
            }
        }
    }
}
