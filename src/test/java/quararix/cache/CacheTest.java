package quararix.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import net.sf.ehcache.config.ConfigurationFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import quararix.config.EhCacheConfig;
import quararix.util.XmlUtility;

/**
 * The server's caches from WEB-INF/ehcache.xml, as DAOModule hands it to the cache builder, and the
 * ehcache configuration EhCacheConfig writes.
 */
public class CacheTest {
	@BeforeClass
	public static void configure() throws Exception {
		// Static, and set before the first builder is created, so every builder of this class
		// reads the web application's ehcache.xml.
		EhCacheBuilderImpl.configXml = new File("src/main/webapp/WEB-INF/ehcache.xml").toURI().toURL();
	}

	@Test
	public void cachesOfTheBuilder() {
		CacheBuilder builder = CacheBuilderFactory.createCacheBuilder();
		// The default cache size is 10000.
		assertEquals(10000, builder.getDefaultSize());
		Cache<String, String> cache = builder.createCache("sized", 2);
		assertNotNull(cache);
		// a second create of the name is the same cache, whatever size it asks
		assertSame(cache, builder.createCache("sized", 50));
		cache.put("a", "1");
		assertEquals("1", cache.get("a"));
		assertTrue(cache.containsKey("a"));
		builder.removeCacheByName("sized");
		// A reference kept from before the removal finds nothing afterwards.
		assertNull(cache.get("a"));
		// an unknown name gets a cache of the default settings
		assertEquals(0, builder.getCache("other").size());
		// after destroy the factory builds a new builder that is alive
		CacheBuilderFactory.destroy();
		// destroy() stops the builder the factory held. The test after this one therefore gets a
		// new builder.
		assertFalse(builder.isAlive());
		CacheBuilder next = CacheBuilderFactory.createCacheBuilder();
		assertNotSame(builder, next);
		assertTrue(next.isAlive());
	}

	@Test
	public void aSizedCacheIsMadeAgainAfterItsRemoval() {
		CacheBuilder builder = CacheBuilderFactory.createCacheBuilder();
		builder.createCache("again", 2).put("a", "1");
		builder.removeCacheByName("again");
		// the manager still knows the name; the builder takes that cache again
		Cache<String, String> again = builder.createCache("again", 2);
		assertNotNull(again);
		// The cache taken again comes back empty.
		assertNull(again.get("a"));
	}

	/**
	 * Returns the first cache element with the given name, or null if there is none.
	 */
	private static Element cache(Element root, String name) {
		for (Node node : XmlUtility.getChildNodesByTagName(root, "cache"))
			if (name.equals(((Element) node).getAttribute("name")))
				return (Element) node;
		return null;
	}

	@Test
	public void theGeneratedConfiguration() throws Exception {
		EhCacheConfig config = new EhCacheConfig();
		// One name=size pair per line. Each pair becomes a cache of that name; the default cache
		// keeps 10000.
		config.setMaxElements("POJO=80000\nEXTRA=5");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		config.generateConfigFile(out);
		Element root = XmlUtility.parse(new ByteArrayInputStream(out.toByteArray())).getDocumentElement();
		assertEquals("10000", XmlUtility.getChildElementByTagName(root, "defaultCache").getAttribute("maxElementsInMemory"));
		assertEquals("80000", cache(root, "POJO").getAttribute("maxElementsInMemory"));
		assertEquals("5", cache(root, "EXTRA").getAttribute("maxElementsInMemory"));
		// This cache is written even though no size is given for it.
		assertEquals("3600", cache(root, "BOF_OBJECT_POOL_CACHE").getAttribute("timeToLiveSeconds"));
		// no cluster type: no replication, no peers; ehcache takes the file
		assertNull(XmlUtility.getChildElementByTagName(cache(root, "POJO"), "cacheEventListenerFactory"));
		assertNull(XmlUtility.getChildElementByTagName(root, "cacheManagerPeerProviderFactory"));
		// The generated file parses as an ehcache configuration, and the sizes survive parsing.
		assertEquals(80000, ConfigurationFactory.parseConfiguration(new ByteArrayInputStream(out.toByteArray())).getCacheConfigurations()
				.get("POJO").getMaxElementsInMemory());

		config.setType("MANUAL");
		config.setServers("h1:40001,h2:40001");
		config.setListenPort(40001);
		config.setRmiAddress("fe80::1");
		out = new ByteArrayOutputStream();
		config.generateConfigFile(out);
		root = XmlUtility.parse(new ByteArrayInputStream(out.toByteArray())).getDocumentElement();
		assertEquals("peerDiscovery=manual,rmiUrls=//h1:40001/*|//h2:40001/*|",
				XmlUtility.getChildElementByTagName(root, "cacheManagerPeerProviderFactory").getAttribute("properties"));
		// an IPv6 address in brackets, no remote object port when it is not set
		assertEquals("hostName=[fe80::1],port=40001,socketTimeoutMillis=2000",
				XmlUtility.getChildElementByTagName(root, "cacheManagerPeerListenerFactory").getAttribute("properties"));
		// Once replication is on, the index cache has a listener factory of its own.
		assertEquals("quararix.metadata.cache.IndexRMICacheEventListenerFactory",
				XmlUtility.getChildElementByTagName(cache(root, "QUARARIX_INDEX_CACHE"), "cacheEventListenerFactory").getAttribute("class"));
	}
}
