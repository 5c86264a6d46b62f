/*
 * Plain bean of the cache settings: three ports as int and the rest, maxElements included, as
 * String. Its setters take only String and int parameters, the two types XmlUtility.loadObject can
 * fill from child element text, where an element named multicastPort calls setMulticastPort. An
 * empty text leaves an int port as it was, 0 on a new bean.
 */
package quararix.config;

/** The ehcache settings under framework/ehcache in the config XML. */
public class EhCacheConfig {
	private String rmiAddress;
	private String type;
	private String multicastAddress;
	private int multicastPort;
	private String servers;
	private int listenPort;
	private int remoteObjectPort;
	/**
	 * Kept as text, so an empty or non-numeric value is stored as given rather than rejected.
	 */
	private String maxElements;

	public String getRmiAddress() {
		return rmiAddress;
	}

	public void setRmiAddress(String rmiAddress) {
		this.rmiAddress = rmiAddress;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMulticastAddress() {
		return multicastAddress;
	}

	public void setMulticastAddress(String multicastAddress) {
		this.multicastAddress = multicastAddress;
	}

	public int getMulticastPort() {
		return multicastPort;
	}

	public void setMulticastPort(int multicastPort) {
		this.multicastPort = multicastPort;
	}

	public String getServers() {
		return servers;
	}

	public void setServers(String servers) {
		this.servers = servers;
	}

	public int getListenPort() {
		return listenPort;
	}

	public void setListenPort(int listenPort) {
		this.listenPort = listenPort;
	}

	public int getRemoteObjectPort() {
		return remoteObjectPort;
	}

	public void setRemoteObjectPort(int remoteObjectPort) {
		this.remoteObjectPort = remoteObjectPort;
	}

	public String getMaxElements() {
		return maxElements;
	}

	public void setMaxElements(String maxElements) {
		this.maxElements = maxElements;
	}
}
