/*
 * Holds one parsed update manifest: its last-modified time string, update frequency, the ordered
 * relative file URLs, and version-range fields.
 */
package com.alrivan.mmp.core.webappUpdate;

import java.util.concurrent.CopyOnWriteArrayList;

public class WebAppUpdateManifestInfo {
	public String lastFileModifiedTime;
	public int updateFrequency;
	public CopyOnWriteArrayList<String> fileList = new CopyOnWriteArrayList<String>();
	public VersionControl versionControl = new VersionControl();
	
	public class VersionControl {
		public int nativeClientVersionFrom;
		public int nativeClientVersionTo;
		public int updateType;
	}
	
}
