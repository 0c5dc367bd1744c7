/*
 * Holds one string naming the running build, in the form "<release number>
 * (<Implementation-Version>)", set when the object is created and replaceable through its setter.
 */
package com.rb.nginx.config;

import com.rb.util.core.ReleaseNumber;
import com.rb.util.system.BuildDetails;

import java.io.Serializable;

public class NginxBuild implements NginxData, Serializable{

	private static final long serialVersionUID = -7691267124693244999L;
	public String getBuildDetails() {
		return buildDetails;
	}

	public void setBuildDetails(String buildDetails) {
		this.buildDetails = buildDetails;
	}

	/**
	 * Computed by the field initializer at construction, so each instance captures the values
	 * current at that moment.
	 */
	private String buildDetails = ReleaseNumber.getReleaseNumber() + " (" + BuildDetails.getBuildDetailValue("Implementation-Version") + ")";

	@Override
	public String toString() {
		return "NginxBuild [buildDetails =" + buildDetails + "]";
	}

}
