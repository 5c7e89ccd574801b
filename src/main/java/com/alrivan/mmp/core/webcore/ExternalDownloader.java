/*
 * Download handler handed to BrowserCore via BrowserContainer.setExternalDownloader; takes a url
 * plus extra bundle.
 */
package com.alrivan.mmp.core.webcore;

import android.os.Bundle;

public interface ExternalDownloader {

	public void startDownload(String url, Bundle extraParams);
}
