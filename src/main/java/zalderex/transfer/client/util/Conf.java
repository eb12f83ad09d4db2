/*
 * The settings of a transfer, read from one table that holds both settings and resources. SAFE,
 * when true, keeps every file of the user from being deleted.
 */
package zalderex.transfer.client.util;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;

import zalderex.transfer.client.core.TriggeredInputStream;

public class Conf extends Properties {

	public static boolean SAFE = false;

	public Conf(Properties settings) {
		putAll(settings);
	}

	public String getResource(String key) {
		return getProperty(key);
	}

	public String getFormattedMessage(String pattern, Object[] args) {
		return MessageFormat.format(pattern, args);
	}

	public TriggeredInputStream getTriggeredInputStream(InputStream in, List listeners) {
		return new TriggeredInputStream(in, listeners);
	}
}
