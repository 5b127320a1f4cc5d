/*
 * Packs files, given as paths relative to a root directory, into a new jar whose manifest carries
 * a version, a creator and a creation timestamp. Each file becomes one entry named by its relative
 * path, so the layout under the root is kept inside the jar. Any failure while writing is rethrown
 * as a ServerException.
 */
package ru.ip.server.javainterpreter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;

public class JarBuilder {
	
	private static Log log = Log.getLogger(JarBuilder.class);

	private JarBuilder() {
	}
	
	public static void build(String rootLocation, final List<String> fileList, String jarFileName) {
		// Appending the slash lets rootLocation + file form a full path, e.g. "/tmp/lib" and
		// "a/B.class" give "/tmp/lib/a/B.class".
		if (!rootLocation.endsWith("/")) {
			rootLocation += "/";
		}
		
		Manifest manifest = new Manifest();
		
	    Attributes global = manifest.getMainAttributes();
	    global.put(Attributes.Name.MANIFEST_VERSION, "1.0.0");
		global.put(new Attributes.Name("Created-By"), "IdeaPlatform");
		global.put(new Attributes.Name("Created-Time"), CastUtils.getStringValue(new Timestamp(System.currentTimeMillis())));

		
		File jarFile = new File(jarFileName);
		
		try (OutputStream os = new FileOutputStream(jarFile);
				JarOutputStream jos = new JarOutputStream(os, manifest)) {
			int len = 0;

	        byte[] buffer = new byte[1024];
			
			for (String file : fileList) {
				JarEntry je = new JarEntry(file);
				je.setComment("IdeaPlatform ClassLibrary JAR");
				je.setTime(System.currentTimeMillis());
				jos.putNextEntry(je);

			    // The file is read in 1024-byte chunks until read returns -1, and each chunk is
			    // written into the current entry.
			    try (InputStream is = new BufferedInputStream(new FileInputStream(rootLocation + file))) {

		            while ((len = is.read(buffer, 0, buffer.length)) != -1) {
		                jos.write(buffer, 0, len);
		            }
			    }
			

			    jos.closeEntry();
			}
		} catch (Exception e) {
			throw new ServerException(e);
		}
		
	}
}
