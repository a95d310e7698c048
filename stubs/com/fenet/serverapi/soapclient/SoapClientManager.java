/*
 * Stand-in for com.fenet.serverapi.soapclient.SoapClientManager, the client of an outside permission
 * (sign-in) web service that this project can't have. It connects to nothing: each service address
 * (server, port, service name) has a directory of users, groups and roles kept in this JVM's memory,
 * empty at first. Only the members this project calls are here.
 */
package com.fenet.serverapi.soapclient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.fenet.serverapi.manager.UserManager;

public class SoapClientManager {
	private static final Map<String, UserManager.Directory> directories = new HashMap<String, UserManager.Directory>();

	private UserManager.Directory directory;

	/**
	 * Connects to the service at this address.
	 *
	 * @throws IOException
	 *             when the address names no server or no port
	 */
	public void webServiceConInit(String server, int port, String serviceName, String encoding) throws IOException {
		if (server == null || server.length() == 0 || port <= 0)
			throw new IOException("No permission service at '" + server + ":" + port + "'");
		String key = server + ":" + port + "/" + serviceName;
		synchronized (directories) {
			directory = directories.get(key);
			if (directory == null) {
				directory = new UserManager.Directory();
				directories.put(key, directory);
			}
		}
	}

	/**
	 * @throws IOException
	 *             when webServiceConInit has not connected
	 */
	public UserManager.Directory getDirectory() throws IOException {
		if (directory == null)
			throw new IOException("The permission service is not connected");
		return directory;
	}
}
