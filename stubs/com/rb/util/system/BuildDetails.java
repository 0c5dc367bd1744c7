/*
 * Stand-in for com.rb.util.system.BuildDetails of the maker's shared library: only the members this project calls.
 */
package com.rb.util.system;

import java.io.File;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class BuildDetails {

	/**
	 * @param name a main attribute of the manifest
	 * @return its value in the manifest of the jar this code was loaded from; null where there is none
	 */
	public static String getBuildDetailValue(String name) {
		try (JarFile jar = new JarFile(new File(BuildDetails.class.getProtectionDomain().getCodeSource()
				.getLocation().toURI()))) {
			Manifest manifest = jar.getManifest();
			return manifest == null ? null : manifest.getMainAttributes().getValue(name);
		} catch (Exception e) {
			return null;
		}
	}
}
