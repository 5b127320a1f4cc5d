/*
 * Holds a name and its content bytes. It is built either directly, or from an Attachment's display
 * name and data, or by reading a File.
 */
package ru.ip.server.rest.data;

import com.mchange.io.FileUtils;

import java.io.File;
import java.io.IOException;

import ru.ip.server.entity.Attachment;

public class ClientAttachmentDTO {
    private final String name;
    private final byte[] dataByteArray;
    
    public ClientAttachmentDTO(String name, byte[] dataByteArray) {
		this.name = name;
		this.dataByteArray = dataByteArray;
	}

	public ClientAttachmentDTO(Attachment attach) throws IOException {
		this.name = attach.getDisplayName();
		this.dataByteArray = attach.getDataAsByteArray();
	}

	/**
	 * Reads the whole file into memory; a read failure propagates as IOException.
	 */
	public ClientAttachmentDTO(File file) throws IOException {
		this.name = file.getName();
		this.dataByteArray = FileUtils.getBytes(file);
	}

	public String getName() {
		return name;
	}

	public byte[] getDataByteArray() {
		return dataByteArray;
	}
}
