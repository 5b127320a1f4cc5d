/*
 * Static helpers for the local file system and host. They check, clean and recursively search
 * directories; copy, move and name files through Commons IO; compute MD5 checksums as lowercase
 * hex; and report host name, addresses and memory. The methods are independent and share only the
 * logger. Directory cleaning runs a shell command through OSCommandExecutor, while free memory and
 * the process listing come from HostInfoServiceFactory.
 */
package ru.ip.server.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import ru.ip.server.OSCommandExecutor;
import ru.ip.server.exception.ServerException;
import ru.ip.server.host.HostInfoServiceFactory;
import ru.ip.server.logging.Log;

public class OSUtils {
    private static final Log log = Log.getLogger(OSUtils.class);

    private OSUtils() {
    }

    /**
     * A null path throws. A path that is missing or points to a file gives false.
     */
    public static Boolean isDirectory(String filePath) {
        if (filePath == null)
            throw new IllegalArgumentException("filePath is null");
        File file = new File(filePath);
        return file.isDirectory();
    }

    public static boolean cleanDirectory(String directoryPath) {
        // Returns false without running any command for a non-directory. A null path throws from
        // isDirectory.
        if (Boolean.FALSE.equals(isDirectory(directoryPath)))
            return false;

        try {
            OSCommandExecutor commandExecutor = new OSCommandExecutor();
            commandExecutor.exec("rm -rf -- '" + directoryPath.replace("'", "'\\''") + "'/*", directoryPath);
            return true;
        } catch (Exception e) {
            log.error("Failed cleanDirectory " + directoryPath + ": " + ExceptionUtils.getCauseMessage(e), e);
            // Restores the interrupt flag so that callers further up can still see the
            // interruption.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return false;
        }
    }

    public static List<String> findDirectory(String rootPath, String directoryName) {
        return findDirectory(new File(rootPath), directoryName);
    }

    /**
     * Searches depth-first and matches by substring of the name, not by equality. It also descends
     * into matched directories, so nested matches are returned too. A directory that listFiles
     * cannot read returns null and is skipped.
     */
    public static List<String> findDirectory(File rootFile, String directoryName) {
        List<String> resultList = new ArrayList<>();

        File[] fileList = rootFile.listFiles();
        if (fileList != null) {
            for (File file : fileList) {
                if (file.isDirectory()) {
                    if (file.getName().contains(directoryName)) {
                        resultList.add(file.getAbsolutePath());
                    }
                    resultList.addAll(findDirectory(file, directoryName));
                }
            }
        }

        return resultList;
    }

    /**
     * Returns true only when the path was absent and mkdirs created it. An existing path, whether
     * file or directory, gives false.
     */
    public static boolean createDirectory(String dirsFullName) {
        File outDirectory = new File(dirsFullName);
        if (!outDirectory.exists()) {
            return outDirectory.mkdirs();
        }
        return false;
    }

    public static String normalizeFileName(String fileName) {
        if (CommonUtils.isEmpty(fileName))
            throw new IllegalArgumentException("fileName is NULL");
        // Colon, backslash, slash, asterisk, question mark, pipe, angle brackets and space each
        // become an underscore, so a b/c.txt becomes a_b_c.txt.
        return fileName.replaceAll("[:\\\\/*?|<> ]", "_");
    }

    public static Boolean checkFileExists(String fullFileName) {
        File file = new File(fullFileName);
        return file.exists();
    }

    public static void saveStringToFile(String outFileName, String fileContents) throws IOException {
        // Creates the file or truncates an existing one, then writes the contents as UTF-8.
        try (Writer out = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(Paths.get(outFileName)), StandardCharsets.UTF_8))) {
            out.write(fileContents);
        }
    }

    public static String getMD5FileCheckSum(String filePath) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (FileInputStream fis = new FileInputStream(filePath)) {
            // The file is read in 1024-byte chunks, so it is never loaded whole into memory.
            byte[] byteArray = new byte[1024];
            int bytesCount = 0;
            while ((bytesCount = fis.read(byteArray)) != -1) {
                digest.update(byteArray, 0, bytesCount);
            }

            byte[] bytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte aByte : bytes) {
                // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1 to
                // keep the zero pad. For example, byte 0x0a gives 10a and then 0a.
                sb.append(Integer.toString((aByte & 0xff) + 0x100, 16).substring(1));
            }
            return sb.toString();
        }
    }

    public static String getMD5StringCheckSum(String inpString) throws NoSuchAlgorithmException {
        // getBytes uses the platform default charset, so non-ASCII input can hash differently on
        // hosts with a different default.
        return getMD5CheckSum(inpString.getBytes());
    }

    public static String getMD5CheckSum(byte[] byteArray) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] bytes = digest.digest(byteArray);
        StringBuilder sb = new StringBuilder();
        for (byte aByte : bytes) {
            sb.append(Integer.toString((aByte & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    public static List<String> findFilesByExtension(String filesDirectory, String ext) {
        // Dots are removed from ext before a single dot is prepended, so txt and .txt both match
        // names ending in .txt, while tar.gz becomes .targz.
        String dotExt = "." + ext.replace(".", "");
        File dir = new File(filesDirectory);
        // A missing or unreadable directory makes listFiles return null, which requireNonNull
        // turns into a NullPointerException.
        return Stream
                .of(Objects.requireNonNull(dir.listFiles((d, name) -> name.endsWith(dotExt))))
                .map(File::getAbsolutePath)
                .collect(Collectors.toList());
    }

    public static void copyFile(String fromFileName, String toFileName) throws IOException {
        FileUtils.copyFile(new File(fromFileName), new File(toFileName));
    }

    public static void moveFile(String fromFileName, String toFileName) throws IOException {
        FileUtils.moveFile(new File(fromFileName), new File(toFileName));
    }

    public static String getFileName(String fileFullPath) {
        return FilenameUtils.getName(fileFullPath);
    }

    public static String getFileExtention(String fileFullPath) {
        return FilenameUtils.getExtension(fileFullPath);
    }

    public static String concatFileNames(String basePath, String fullFilenameToAdd) {
        return FilenameUtils.concat(basePath, fullFilenameToAdd);
    }

    public static String getHostName() {
        try {
            // A resolution failure prints the stack trace and falls back to unknownHost instead of
            // throwing.
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            ExceptionUtils.printStackTrace(e);
        }
        return "unknownHost";
    }

    /**
     * Collects every address of every interface, including loopback and both IPv4 and IPv6. If an
     * error occurs, the addresses gathered so far are returned.
     */
    public static List<String> getHostAddressList() {
        List<String> addressList = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface ni = networkInterfaces.nextElement();
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    String address = ia.getAddress().getHostAddress();
                    if (address != null && !address.isEmpty()) {
                        addressList.add(address);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Failed to get host address list", e);
        }
        return addressList;
    }

    public static String getHostAddress() {
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            return localhost.getHostAddress();
        } catch (UnknownHostException e) {
            ExceptionUtils.printStackTrace(e);
        }
        return "unknownAddress";
    }

    public static Long getFreeMemory() {
        // A null result from the host info service is turned into a ServerException rather than
        // returned.
        return Optional.ofNullable(HostInfoServiceFactory.getHostInfoService().getFreeMemory()).orElseThrow(() -> new ServerException("Failed to calculate OS free memory"));
    }

    public static Long getCPUUsage() {
        return 0L;
    }

    public static Long getFreeStore() {
        return 0L;
    }

    public static void logRunningProcesses() {
        // The process listing is written as a single info-level log message.
        log.info("Current running processes:\n" + HostInfoServiceFactory.getHostInfoService().getRunningProcesses());
    }
}
