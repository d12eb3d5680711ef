package org.eclipse.maynstall.client.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Provides the infrastructure for remote maynstall operations.
 */
public class MaynstallActionServices {
	/**
	 * Built eagerly at class load, so system properties must be set before this class is first
	 * used.
	 */
	private static final MaynstallActionServices s_instance = new MaynstallActionServices();

	public static MaynstallActionServices getInstance() {
		return s_instance;
	}

	private MaynstallClient m_client = null;

	private final Map<String, String> m_environment = new TreeMap<String, String>();

	/**
	 * Property: contains session-based key/value pairs
	 */
	private final Map<String, String> m_session = new TreeMap<String, String>();

	/**
	 * Private constructor for singleton initialization
	 */
	private MaynstallActionServices() {
		String rawServerName = System.getProperty("maynstall.host");
		boolean serverNameGiven = true;

		if (rawServerName == null || rawServerName.length() == 0) {
			rawServerName = "localhost";
			serverNameGiven = false;
		}

		boolean serverPortGiven = true;
		String rawServerPort = System.getProperty("maynstall.port");

		if (rawServerPort == null || rawServerPort.length() == 0) {
			// Default port used when neither a system property nor a file supplies one.
			rawServerPort = "1203";
			serverPortGiven = false;
		}

		try {
			/*
			 * Look for properties file.
			 */
			String resourceName = System.getProperty("maynstall.properties");

			if (resourceName != null) {
				Properties p = new Properties();
				// A file that is missing throws an IOException, which falls back to a plain http
				// client.
				InputStream stream = new FileInputStream(new File(resourceName));

				try {
					p.load(stream);

					Enumeration keys = p.keys();

					while (keys.hasMoreElements()) {
						String key = (String) keys.nextElement();

						// Keys and values are trimmed; system properties given for host and port
						// then override file entries.
						m_environment.put(key.trim(), p.getProperty(key)
								.trim());
					}

					if (serverNameGiven)
						m_environment.put("server.name", rawServerName);

					if (serverPortGiven)
						m_environment.put("server.port", rawServerPort);

					// With a properties file the server name, port and scheme come from the file
					// plus overrides; a name or port that neither gives is the default.
					m_client = new MaynstallClient(
							m_environment.getOrDefault("server.name", rawServerName),
							Integer.parseInt(m_environment.getOrDefault("server.port", rawServerPort)),
							m_environment.get("server.scheme"));
				} finally {
					stream.close();
				}
			} else {
				m_client = new MaynstallClient(rawServerName, Integer
						.parseInt(rawServerPort), "http");
			}

		} catch (IOException ioE) {
			System.err
					.println("Error loading Maynstall environment properties: "
							+ ioE);

			m_client = new MaynstallClient(rawServerName, Integer
					.parseInt(rawServerPort), "http");
		}
	}

	/**
	 * Returns the environment.
	 * <p>
	 * The environment contains settings read from the file named by the
	 * "maynstall.properties" system property.
	 * 
	 * @return a read-only map
	 */
	public Map<String, String> getEnvironment() {
		// Read-only view: changes to the environment go only through the properties file.
		return Collections.unmodifiableMap(m_environment);
	}

	/**
	 * Returns the maynstall client for generic access of the server.
	 * 
	 * @return the client instance
	 */
	public MaynstallClient getMaynstallClient() {
		return m_client;
	}

	/**
	 * Sets a new maynstall client.
	 * <p>
	 * Call this method to change the client which handles the actual
	 * communication with the server.
	 * 
	 * @param client
	 */
	public void setMaynstallClient(MaynstallClient client) {
		m_client = client;
	}

	/**
	 * Returns the associated session map.
	 * 
	 * @return the session map (may be empty)
	 */
	public Map<String, String> getSession() {
		// The live mutable map is returned; responses write server session values into it
		// directly.
		return m_session;
	}
}
