/*
 * Holds a context and proxy settings that start empty: the constructor sets the address, host and
 * credentials to null and turns proxy use off, and the getters return host and credentials as
 * stored.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;

import org.apache.http.HttpHost;
import org.apache.http.auth.UsernamePasswordCredentials;

public class ProxyConfig {

	private Configuration configuration;

	private String proxyAddress;

	private HttpHost proxyHost;

	private UsernamePasswordCredentials proxyCredentials;

	private boolean useProxy;
	
	private Context context;

	public ProxyConfig(Context context) {
		configuration = new Configuration();
		this.context = context;
		this.proxyAddress = null;
		this.proxyHost = null;
		this.proxyCredentials = null;
		this.useProxy = false;
	}

	public HttpHost getProxyHost() {
		return proxyHost;
	}

	public UsernamePasswordCredentials getProxyCredentials() {
		return proxyCredentials;
	}

}
