/*
 * Snapshot of one file's name, size and last-modified time, taken from a File when the object is
 * constructed. Equality and hashing use these three values, so two snapshots are equal only when
 * the name, the length and the timestamp all match.
 */
package com.rb.nginx.config;

import java.io.File;
import java.io.Serializable;

public class NginxFile implements NginxData, Serializable{
	
	private static final long serialVersionUID = 5370390517052605745L;
	private String fileName;
	private long fileSize;
	private long lastModified;
	
	public NginxFile(File f) {
		initialize(f);
	}
	
	private void initialize(File f) {
		// A null File leaves fileName null and both numbers at 0.
		if(f != null) {
			fileName = f.getName();
			fileSize = f.length();
			lastModified = f.lastModified();
		}
	}

	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public long getFileSize() {
		return fileSize;
	}
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	public long getLastModified() {
		return lastModified;
	}
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
	
	
	@Override
	public String toString() {
		return "NginxFile [fileName=" + fileName + ", fileSize=" + fileSize + ", lastModified=" + lastModified + "]";
	}

	@Override
	public boolean equals(Object o) {
		if(o != null && o instanceof NginxFile) {
			NginxFile obj = (NginxFile) o;
			if(this.getFileName().equals(obj.getFileName())&&
					this.getFileSize() == obj.getFileSize() &&
					this.getLastModified() == obj.getLastModified()){
				
				return true;
			}
		} 
		return false;
	}
	
	@Override
	public int hashCode() {
		
		// Uses the same three fields as equals, so equal objects hash alike; both longs are cast
		// to int, which keeps only their low 32 bits.
		return 13 * (int) this.getFileSize() + 
				  this.getFileName().hashCode() + 
				  (int) this.getLastModified();
	}
	
}
