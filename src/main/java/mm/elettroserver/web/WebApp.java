/*
 * Runs a small HTTP server whose single handler, registered on "/", serves only GET requests and
 * hands their query parameters to a subclass. startWebApp builds the JDK HttpServer on the given
 * port and starts it. handle rejects other methods with 405, turns the raw query into a decoded
 * map and calls doRequest. Any exception from that path is answered with status 400 and its text.
 * The output helpers encode the body in UTF-8, set Content-Type and "Connection: close", send the
 * byte length and close the body.
 */
package mm.elettroserver.web;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Classe astratta per un webapp HTTP di base per IoT. 
 *  Supporta solo richieste HTTP-GET; i parametri della query string sono passati a doRequest.
 */
public abstract class WebApp implements HttpHandler  {
	private static Logger log = Logger.getLogger(WebApp.class.getName());
	/**
	 * Passed to HttpServer.create as the backlog of queued incoming TCP connections.
	 */
	private static final int BACKLOGS_MAX_NUMBER_OF_INCOMING_TCP_CONNECTIONS = 1;
	// codifica x caratteri accentati
	public static final String CHARACTER_ENCODING = "UTF-8";

	/** servizio WebServer x richieste HTTP-GET da browser
	 * root_context="/"
	 */
	public static void startWebApp( final int web_server_port, final WebApp webapp) throws Exception {
		// The port-only InetSocketAddress binds the wildcard address.
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress(web_server_port), BACKLOGS_MAX_NUMBER_OF_INCOMING_TCP_CONNECTIONS);
		server.createContext("/", webapp);
		server.start();
	}

	/** esegue la richiesta 'op' 
	 */
	public abstract void doRequest(HttpExchange exchange, Map<String, String> parms) throws Exception;


	/**
	 * Gestisce la richiesta: accetta solo GET (altrimenti 405), in caso di errore risponde 400
	 */
	public void handle(HttpExchange exchange) throws IOException {
		try {
			log.fine(String.format("handle(exchange=%s)", ""+exchange));
			if ( !"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
				String msg = String.format("Unsupported http method %s", exchange.getRequestMethod());
				log.log(Level.SEVERE, msg);
				outputText(exchange, 405, msg);
				// Returning here keeps doRequest from running for non-GET requests.
				return;
			}
			URI requestedUri = exchange.getRequestURI();
			// The raw query is used so that encoded '&' and '=' inside values are split on only
			// after tokenizing and are decoded afterwards.
			String query = requestedUri.getRawQuery();
			doRequest(exchange, parseQueryString(query));
		} catch (Exception ex) {
			String msg = "ex="+ex;
			log.log(Level.SEVERE, msg, ex);
			outputText(exchange, 400, msg);
		}			
	}
	
	protected void outputText(HttpExchange exchange, int code, String string) throws IOException {
		outputText2(exchange, code, string, "text/plain");
	}

	protected void outputHtml(HttpExchange exchange, int code, String string) throws IOException {
		outputText2(exchange, code, string, "text/html"); 
	}

	protected void outputJavascript(HttpExchange exchange, int code, String string) throws IOException {
		outputText2(exchange, code, string, "text/javascript");
	}


	protected void outputText2(HttpExchange exchange, int code, String string, String content_type) throws IOException {
		Headers responseHeaders = exchange.getResponseHeaders();
		responseHeaders.set("Content-Type", String.format("%s; charset=%s", content_type, CHARACTER_ENCODING));
		responseHeaders.set("Connection", "close");
		// The length sent must be in bytes, not chars: "è" is one char but two UTF-8 bytes.
		byte[] data = string.getBytes(CHARACTER_ENCODING);
		exchange.sendResponseHeaders(code, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}
	
	protected void outputRaw(HttpExchange exchange, int code, byte[] data) throws IOException {
		// No Content-Type header is set here, unlike outputText2.
		exchange.sendResponseHeaders(code, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	// url-decode dei parametri chiave=valore separati da &
	private Map<String, String> parseQueryString(String qry) throws Exception {
		Map<String,String> parms = new HashMap<String, String>();
		if (qry == null)
			return parms;
		StringTokenizer st = new StringTokenizer(qry, "&");
		while( st.hasMoreTokens()) {
			// With limit 2, "a=b=c" gives key "a" and value "b=c"; a bare "flag" gets value "".
			String[] st2 = st.nextToken().split("=", 2); // il valore puo' contenere '='
			String key = st2[0];
			String value = st2.length > 1 ? st2[1] : "";
			// A repeated key keeps its last value; URLDecoder also turns '+' into a space.
			parms.put(java.net.URLDecoder.decode(key, CHARACTER_ENCODING ), java.net.URLDecoder.decode( value, CHARACTER_ENCODING));
		}
		return parms;
	}

	
	/** return null if parameter is missing 
	 */
	protected String getParameter(Map<String, String> parms, String parameter) {
		return parms.get(parameter);
	}
	
}
