/*
 * Converts Word or Excel content held in memory to PDF. The bytes are written to a temp file under
 * java.io.tmpdir/IPTmp, LibreOffice is run headless through ExternalAppManager, and the PDF it
 * writes is read back into a new stream. Both temp files share one random name and are deleted in
 * finally whatever the outcome.
 */
package ru.ip.server.office;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import ru.ip.server.external.ExternalAppManager;
import ru.ip.server.external.ExternalAppType;
import ru.ip.server.logging.Log;
import ru.ip.server.threadpool.LibreOfficeRunnableTask;
import ru.ip.server.threadpool.RunnableTask;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.OSUtils;

public class FileTypeConvertor {

	private static final String DOCUMENT_HAS_BEEN_CONVERTED = "Document %s has been converted to %s";
	private static final Log log = Log.getLogger(FileTypeConvertor.class);

	private FileTypeConvertor() {

	}

	private static String getTempFolderPath(){
		// The folder is created on each call, so it exists before any file is written.
		String tempFolderPath = FilenameUtils.concat(System.getProperty("java.io.tmpdir"), "IPTmp");
		OSUtils.createDirectory(tempFolderPath);
		return tempFolderPath;
	}

	public static ByteArrayOutputStream convertWordToPdf(ByteArrayOutputStream file) throws IOException, InterruptedException {
		// The "timeout 300s " prefix limits the Word conversion command to 300 seconds; Excel
		// conversion runs without a limit.
		return convertToPdf(file, ".docx", "timeout 300s ");
	}

	public static ByteArrayOutputStream convertExcelToPdf(ByteArrayOutputStream file) throws IOException, InterruptedException {
		return convertToPdf(file, ".xlsx", "");
	}

	private static ByteArrayOutputStream convertToPdf(ByteArrayOutputStream file, String extension, String commandPrefix) throws IOException, InterruptedException {
		String tempName = generateTempFileName();
		String tempFolder = getTempFolderPath();
		// LibreOffice names its output after the input's base name inside --outdir, so the PDF
		// path is known in advance: tmp_file_<uuid>.docx gives tmp_file_<uuid>.pdf.
		String tempOfficeFileName = FilenameUtils.concat(tempFolder, tempName + extension);
		String tempPdfName = FilenameUtils.concat(tempFolder, tempName + ".pdf");

		try {
			saveFileToTempDirectory(file, tempOfficeFileName);
			String convertCommand = commandPrefix + "libreoffice --headless --convert-to pdf " + tempOfficeFileName + " --outdir " + tempFolder;
			final RunnableTask convertTask = new LibreOfficeRunnableTask(convertCommand, tempFolder);

			// The task id comes from the same random name, so each conversion has its own id.
			ExternalAppManager.getInstance().runApp(ExternalAppType.LIBRE_OFFICE, getConvertTaskId(tempName), convertTask);

			log.info(String.format(DOCUMENT_HAS_BEEN_CONVERTED, tempOfficeFileName, tempPdfName));

			ByteArrayOutputStream result = new ByteArrayOutputStream();
			// If no PDF was produced, opening it throws an IOException to the caller.
			try (InputStream inputStream = Files.newInputStream(Paths.get(tempPdfName))) {
				IOUtils.copy(inputStream, result);
			}

			return result;
		} finally {
			// deleteQuietly ignores files that are missing, so cleanup also works when the PDF was
			// never created.
			FileUtils.deleteQuietly(new File(tempOfficeFileName));
			FileUtils.deleteQuietly(new File(tempPdfName));
		}
	}

	private static String getConvertTaskId(String tempName) {
		return "libreoffice_to_pdf_" + tempName;
	}

	private static void saveFileToTempDirectory(ByteArrayOutputStream baos, String tempFileName)  throws IOException {
		try (FileOutputStream fos = new FileOutputStream(tempFileName)) {
			baos.writeTo(fos);
			// Closing a ByteArrayOutputStream has no effect, so the caller's bytes stay readable.
			baos.close();
		}
	}

	public static String generateTempFileName() {
		// A random UUID keeps temp names from clashing between conversions.
		return "tmp_file_" + CommonUtils.getRandomUUIDAsString();
	}

}
