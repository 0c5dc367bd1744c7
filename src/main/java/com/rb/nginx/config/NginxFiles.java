/*
 * Lists the files of one directory as NginxFile snapshots, read once when the object is
 * constructed. The directory name is kept for logging and toString but left out of JSON
 * serialization.
 */
package com.rb.nginx.config;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class NginxFiles implements NginxData, Serializable {

	private static final long serialVersionUID = 3835445678856021269L;
	static final Logger logger = Logger.getLogger(NginxFiles.class);

	@JsonIgnore
	private String dirName;
    List<NginxFile> files;

	public List<NginxFile> getFiles() {
		return files;
	}

	public void setFiles(List<NginxFile> files) {
		// Always replaces the list with a new ArrayList, so a null argument leaves an empty list
		// rather than null.
		this.files = new ArrayList<NginxFile>();
		if(files != null) {
			this.files.addAll(files);
		}
	}

	public NginxFiles(String dirName) {
		this.dirName = dirName;
		initialize();
	}

	private void initialize() {
		files = new ArrayList<NginxFile>();
		try {
			// If reading the directory throws, the error is logged and the list stays empty
			// instead of the constructor failing.
			files.addAll(ConfigUtil.getAllFiles(getDirName()));
		} catch (Exception e) {
			logger.error("Unable to get Files from a directory: " + getDirName(), e);
		}
	}

	public String getDirName() {
		return dirName;
	}

	public void setDirName(String dirName) {
		this.dirName = dirName;
	}
	
	@Override
	public String toString() {
		return "NginxFiles [dirName=" + dirName + ", files=" + files + "]";
	}

}
