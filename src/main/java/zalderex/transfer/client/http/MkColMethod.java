/*
 * Defines the WebDAV MKCOL request, reusing HttpMethodBase except for the reported method name.
 */
package zalderex.transfer.client.http;

import org.apache.commons.httpclient.HttpMethodBase;

public class MkColMethod extends HttpMethodBase {

	public MkColMethod() {
	
	}
	
	public MkColMethod(String url) {
		super(url);
	}
	@Override
	public String getName() {
		return "MKCOL";
	}

}
