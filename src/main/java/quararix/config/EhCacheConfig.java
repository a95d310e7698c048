/*
 * Holds cluster and cache-size settings and turns them into an Ehcache XML configuration.
 * generateConfigFile writes a default cache and a fixed set of named caches, then one cache for
 * each leftover size entry, then the peer provider and listener elements from generatePeer, and
 * saves the document to the stream. The type setting decides whether caches get replication
 * listeners and which peer discovery is written: AUTO gives multicast, MANUAL a fixed server list,
 * and any other value none. getHostName formats rmiAddress for the hostName property.
 */
package quararix.config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.QuararixException;
import quararix.util.CommonErrorCode;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

public class EhCacheConfig {
    private String rmiAddress;
    private String type;
    private String multicastAddress;
    private int multicastPort;
    private String servers;
    private int listenPort;
    private int remoteObjectPort;
    private int portIncrement;
    private int smartbixMulticastPort;
    /**
     * Properties text mapping cache name to maximum in-memory element count, with the key default
     * used for the defaultCache element, for example POJO=20000 on one line and myCache=500 on the
     * next.
     */
    private String maxElements;

    /**
     * Provider and listener classes used when type is not MANUAL; the setters below can replace
     * any of the four.
     */
    private String autoProviderClass = "net.sf.ehcache.distribution.RMICacheManagerPeerProviderFactory";
    private String autoListenerClass = "quararix.metadata.cache.IndexRMICacheMgrPeerListenerFactory";
    private String manualProviderClass = "quararix.util.RMICacheManagerPeerProviderFactory";
    private String manualListenerClass = "quararix.metadata.cache.IndexRMICacheMgrPeerListenerFactory";

    public String getProviderClass() {
        // Only the exact string MANUAL selects the manual classes; null, AUTO or any other value
        // gives the automatic ones.
        return "MANUAL".equals(type) ? manualProviderClass : autoProviderClass;
    }

    public String getListenerClass() {
        return "MANUAL".equals(type) ? manualListenerClass : autoListenerClass;
    }

    public void setAutoProviderClass(String autoProviderClass) {
        this.autoProviderClass = autoProviderClass;
    }

    public void setAutoListenerClass(String autoListenerClass) {
        this.autoListenerClass = autoListenerClass;
    }

    public void setManualProviderClass(String manualProviderClass) {
        this.manualProviderClass = manualProviderClass;
    }

    public void setManualListenerClass(String manualListenerClass) {
        this.manualListenerClass = manualListenerClass;
    }

    public int getSmartbixMulticastPort() {
        return smartbixMulticastPort;
    }

    public void setSmartbixMulticastPort(int smartbixMulticastPort) {
        this.smartbixMulticastPort = smartbixMulticastPort;
    }

    public int getPortIncrement() {
        return portIncrement;
    }

    public void setPortIncrement(int portIncrement) {
        this.portIncrement = portIncrement;
    }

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

    public void generateConfigFile(OutputStream out) {
        Properties elementsProp = new Properties();
        // An IOException while reading the text is ignored, which leaves the built-in sizes in
        // place.
        if (!StringUtil.isNullOrEmpty(maxElements)) {
            try {
                elementsProp.load(new StringReader(maxElements));
            } catch (IOException e) {
            }
        }
        Document doc = XmlUtility.newDocument();
        Element ehcache = doc.createElement("ehcache");
        ehcache.setAttribute("updateCheck", "false");
        doc.appendChild(ehcache);
        // getProperty removes each key it reads, so after the fixed caches only entries without a
        // fixed cache remain; with POJO=20000 and myCache=500, POJO gets 20000, the default cache
        // gets 10000, and the loop below adds myCache.
        generateCache(ehcache, null, getProperty(elementsProp, "default", "10000"));
        generateCache(ehcache, "POJO", getProperty(elementsProp, "POJO", "50000"));
        // Each fixed cache has its own replication settings; only BOF_OBJECT_POOL_CACHE gets a
        // one-hour time-to-live instead of being eternal, and only QUARARIX_INDEX_CACHE uses its
        // own listener factory.
        generateCache(
                ehcache,
                "org.hibernate.cache.UpdateTimestampsCache",
                getProperty(elementsProp, "org.hibernate.cache.UpdateTimestampsCache", "1000"),
                null,
                "replicateAsynchronously=true,replicatePuts=true,replicateUpdates=true,replicateUpdatesViaCopy=true,replicateRemovals=false",
                false);
        generateCache(
                ehcache,
                "BOF_OBJECT_POOL_CACHE",
                getProperty(elementsProp, "BOF_OBJECT_POOL_CACHE", "1000"),
                null,
                "replicateAsynchronously=true,replicatePuts=true,replicateUpdates=false,replicateUpdatesViaCopy=false,replicateRemovals=true",
                true);
        generateCache(
                ehcache,
                "Internal_Object_CACHE",
                getProperty(elementsProp, "Internal_Object_CACHE", "1000"),
                null,
                "replicateAsynchronously=true,replicatePuts=true,replicateUpdates=true,replicateUpdatesViaCopy=true,replicateRemovals=false",
                false);
        generateCache(
                ehcache,
                "QUARARIX_INDEX_CACHE",
                getProperty(elementsProp, "QUARARIX_INDEX_CACHE", "1000"),
                "quararix.metadata.cache.IndexRMICacheEventListenerFactory",
                "replicateAsynchronously=true,asynchronousReplicationIntervalMillis=1000,replicatePuts=true,replicateUpdates=false,replicateRemovals=false",
                false);
        // Takes and removes one remaining entry at a time until none is left, giving each a cache
        // with the default replication settings, in no set order.
        while (!elementsProp.isEmpty()) {
            String key = (String) elementsProp.keys().nextElement();
            String value = (String) elementsProp.remove(key);
            generateCache(ehcache, key, value);
        }
        doc = generatePeer(doc, ehcache);

        try {
            // The stream is closed even if saving fails, and an IOException from either step
            // becomes a QuararixException.
            try {
                XmlUtility.save(doc, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
        }
    }

    public void generateConfigFile(File file) {
        try {
            // The overload this stream is passed to closes it; a file that cannot be opened raises
            // a QuararixException.
            FileOutputStream out = new FileOutputStream(file);
            generateConfigFile(out);
        } catch (IOException e) {
            throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
        }
    }

    public Document generatePeer(Document doc, Element ehcache) {
        // AUTO writes multicast discovery with timeToLive=1 and adds hostName to the provider and
        // listener only when rmiAddress is set.
        if ("AUTO".equals(type)) {
            Element cacheManagerPeerProviderFactory = doc.createElement("cacheManagerPeerProviderFactory");
            cacheManagerPeerProviderFactory.setAttribute("class", getProviderClass());
            cacheManagerPeerProviderFactory
                    .setAttribute(
                            "properties",
                            "peerDiscovery=automatic, multicastGroupAddress=" + multicastAddress + ", multicastGroupPort=" + multicastPort
                                    + ",timeToLive=1" + (StringUtil.isNullOrEmpty(rmiAddress) ? "" : ",hostName=" + getHostName()));
            ehcache.appendChild(cacheManagerPeerProviderFactory);
            Element cacheManagerPeerListenerFactory = doc.createElement("cacheManagerPeerListenerFactory");
            cacheManagerPeerListenerFactory.setAttribute("class", getListenerClass());
            if (!StringUtil.isNullOrEmpty(rmiAddress)) {
                cacheManagerPeerListenerFactory.setAttribute("properties", "hostName=" + getHostName());
            }
            ehcache.appendChild(cacheManagerPeerListenerFactory);
        } else if ("MANUAL".equals(type)) {
            Element cacheManagerPeerProviderFactory = doc.createElement("cacheManagerPeerProviderFactory");
            cacheManagerPeerProviderFactory.setAttribute("class", getProviderClass());
            StringBuilder prop = new StringBuilder();
            prop.append("peerDiscovery=manual,rmiUrls=");
            String[] serverList = servers.split(",");
            for (String server : serverList) {
                prop.append("//").append(server).append("/*|");
            }
            cacheManagerPeerProviderFactory.setAttribute("properties", prop.toString());
            ehcache.appendChild(cacheManagerPeerProviderFactory);
            Element cacheManagerPeerListenerFactory = doc.createElement("cacheManagerPeerListenerFactory");
            cacheManagerPeerListenerFactory.setAttribute("class", getListenerClass());
            // The listener always uses getHostName and listenPort with a two-second socket
            // timeout; remoteObjectPort is added only when it is positive.
            cacheManagerPeerListenerFactory.setAttribute("properties", "hostName=" + getHostName() + ",port=" + listenPort
                    + (remoteObjectPort <= 0 ? "" : ",remoteObjectPort=" + remoteObjectPort) + ",socketTimeoutMillis=2000");
            ehcache.appendChild(cacheManagerPeerListenerFactory);
        }
        // Any type other than AUTO or MANUAL leaves the document without peer elements.
        return doc;
    }

    private String getHostName() {
        // With no rmiAddress set, the host name is 0.0.0.0.
        if (StringUtil.isNullOrEmpty(rmiAddress)) {
            return "0.0.0.0";
        }
        // 如果已经被[]包裹ipv6地址，则直接使用
        if (rmiAddress.contains("[") && rmiAddress.contains("]")) {
            return rmiAddress;
        }
        final int ch = 58;
        // Looks for character ch twice: an address with one or no occurrence is returned as given,
        // and one with two or more is wrapped in square brackets.
        int p = rmiAddress.indexOf(ch);
        if (p == -1) {
            return rmiAddress;
        }
        p = rmiAddress.indexOf(ch, p + 1);
        if (p == -1) {
            return rmiAddress;
        }
        return '[' + rmiAddress + ']';
    }

    private String getProperty(Properties prop, String key, String defaultValue) {
        // Removing the key after reading marks it as used, so the leftover loop in
        // generateConfigFile does not create a second cache for it.
        String v = prop.getProperty(key, defaultValue);
        prop.remove(key);
        return v;
    }

    private void generateCache(Element parent, String name, String count) {
        generateCache(parent, name, count, null,
                "replicateAsynchronously=true,replicatePuts=false,replicateUpdates=true,replicateUpdatesViaCopy=false,replicateRemovals=true",
                false);
    }

    private void generateCache(Element parent, String name, String count, String rmi, String replicate, boolean setIdle) {
        Document doc = parent.getOwnerDocument();
        // A null name produces the defaultCache element, which gets no name attribute.
        Element ehcache = doc.createElement(name == null ? "defaultCache" : "cache");
        parent.appendChild(ehcache);
        if (name != null) {
            ehcache.setAttribute("name", name);
        }
        ehcache.setAttribute("maxElementsInMemory", count);
        ehcache.setAttribute("overflowToDisk", "false");
        // Replication listeners are written only when type is set; the RMI replicator factory is
        // used unless another factory class is passed.
        if (!StringUtil.isNullOrEmpty(type)) {
            Element cacheEventListenerFactory = doc.createElement("cacheEventListenerFactory");
            ehcache.appendChild(cacheEventListenerFactory);
            cacheEventListenerFactory.setAttribute("class", rmi == null ? "net.sf.ehcache.distribution.RMICacheReplicatorFactory" : rmi);
            cacheEventListenerFactory.setAttribute("properties", replicate);
        }
        // setIdle makes the cache non-eternal, with entries living at most 3600 seconds and no
        // idle limit; otherwise the cache is eternal.
        if (setIdle) {
            ehcache.setAttribute("eternal", "false");
            ehcache.setAttribute("timeToIdleSeconds", "0");
            ehcache.setAttribute("timeToLiveSeconds", "3600");
        } else {
            ehcache.setAttribute("eternal", "true");
        }
    }
}
