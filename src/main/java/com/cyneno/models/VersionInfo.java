/*
 * Holds a version string and a download URL as returned, with no comparison or URL handling of its
 * own.
 */
package com.cyneno.models;

/**
 * 版本信息，downloadurl不含"http://"
 */
public class VersionInfo {
	private String version;
	private String downloadurl;

	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getDownloadurl() {
		return downloadurl;
	}
	public void setDownloadurl(String downloadurl) {
		this.downloadurl = downloadurl;
	}
}
