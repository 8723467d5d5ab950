package mm.elettroserver.web;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;
import java.util.logging.Logger;

import mm.elettroserver.biz.AttendanceProc;
import mm.elettroserver.biz.BookThread;
import mm.elettroserver.net.CieH10;
import mm.elettroserver.uty.Cfg;

import org.json.JSONObject;

/** Classe esempio per un webapp HTTP per attuare/rispondere alle richieste webapp verso controller elettrici cie 
 */
public class IOWebApp extends WebApp {
	private static Logger log = Logger.getLogger(IOWebApp.class.getName());

	/* dipendenze */
	private BookThread bookThread;
	
	public IOWebApp( BookThread bookThread ) {
		this.bookThread = bookThread;
	}

	/** esegue la richiesta 'op' 
	 *  Esempio di richiesta: /?op=status
	 */
	public void doRequest(HttpExchange exchange, Map<String, String> parms) throws Exception {
		String page = exchange.getRequestURI().getPath();
		String op = getParameter(parms, "op");
		log.info("> doRequest page=" + page + " op=" + op);
		if ("version".equals(op)) {
			//				
			// returns :
			// OK   => solo 2 righe, la prima con stampato OK e la 2a con la versione di ElettroServer
			//				
			outputText(exchange, 200, String.format("OK\n%s\n", Cfg.ELETTROSERVER_VERSION));
		} else if ("status".equals(op)) {
			//				
			// returns :
			// OK   => la prima riga con stampato OK e a seguire lo stato del server
			//				
			outputText(exchange, 200, "OK\n" + bookThread.getLastStatus() );
		} else if ("scan".equals(op)) {
			//				
			// returns :
			// html con la lista dei controller elettrici trovati in rete e i link delle operazioni
			//				
			outputHtml(exchange, 200, scanRequest(exchange, parms));
		} else if ("wakeup".equals(op)) {
			// OK   => htm con la stringa OK
			//  wakeup SUCCESS
			// ERR => htm con la stringa ERR wakeup FAIL
			outputHtml(exchange, 200, request_wakeup(exchange, parms));
		} else if ("wakeup_json".equals(op)) {
			outputJavascript(exchange, 200, request_wakeup_json(exchange, parms)); // ritorno <<callback>>({'result':'OK'})
		} 
		else if ("attendance_wakeup".equals(op)) {
			outputJavascript(exchange, 200, request_attendance_wakeup(exchange, parms));
		} else if ("attendance_dump".equals(op)) {
			outputJavascript(exchange, 200, request_attendance_dump(exchange, parms));
		} else {
			// op non riconosciuta o non presente => visualizzo un plain html con i link delle operazioni
			outputHtml(exchange, 200, helpRequest(exchange, parms));
		} 

		log.fine("< doRequest");
	}


	/** stampa a video le informazioni di help
	 */
	public String helpRequest(HttpExchange exchange, Map<String, String> parms) throws Exception {
		StringBuffer sb = new StringBuffer("<html><body>");
		sb.append(Cfg.ELETTROSERVER_VERSION);
		sb.append("<ul>");
		sb.append("<li><a href=\"?op=version\">version</a></li>");		
		sb.append("<li><a href=\"?op=status\">status</a></li>");
		sb.append("<li><a href=\"?op=wakeup\">wakeup</a></li>");
		sb.append("<li><a href=\"?op=scan\">scan</a></li>");
		sb.append("<li><a href=\"?op=attendance_wakeup\">attendance_wakeup</a></li>");
		sb.append("<li><a href=\"?op=attendance_dump\">attendance_dump</a></li>");
		sb.append("</ul>");
		sb.append("</body></html>\n");
		return sb.toString();
	}


	/** effettua una ricerca su tutti i controller elettrici collegati in rete
	 */
	public String scanRequest(HttpExchange exchange, Map<String, String> parms) throws Exception {
		StringBuffer sb = new StringBuffer("Lista controller elettrici della LAN:<ul>\n");
		Map<String,String> res = CieH10.discovery_cie_h10();
		// stampo i risultati
		for ( String mac : res.keySet() ) {
			sb.append("<li>" + mac + " - " + res.get(mac) + "</li>\n");
		}
		sb.append("</ul>");
		sb.append(helpRequest(exchange, parms));
		return sb.toString();
	}

	
	/** effettua un wakeup del programma 
	 */
	public String request_wakeup(HttpExchange exchange, Map<String, String> parms) throws Exception {
		String return_value = "";
		try { 
			bookThread.wakeup();
			// returns OK   => htm con la stringa OK
			//  wakeup SUCCESS
			return_value = "OK\nwakeup SUCCESS\n";
		} catch (Exception ex) {
			return_value = "ERR: wakeup FAIL";
		}
		return return_value;
	}

	/** effettua un wakeup del programma e ritorna un'oggetto json
	 */
	public String request_wakeup_json(HttpExchange exchange, Map<String, String> parms) throws Exception {
		JSONObject json = new JSONObject();
		try { 
			bookThread.wakeup();
			json.put("result", "OK");
			// json {'result':'OK'}
		} catch (Exception ex) {
			json.put("error", "" + ex);
		}
		// json string
		String json_string = json.toString();
		String callback = parms.get("callback");
		// il nome della callback deve essere un identificatore js valido
		if ( callback != null && !"".equals(callback) && callback.matches("[A-Za-z_$][A-Za-z0-9_$.]*")) {
			// callback invocato da js asincrono
			json_string = String.format("%s(%s);\n", callback, json_string);
		}
		log.info("request_wakeup_json=" + json_string);
		return json_string;
	}

	
	/** avvia l'elaborazione delle presenze (comando 3)
	 */
	public String request_attendance_wakeup(HttpExchange exchange, Map<String, String> parms) throws Exception {
		String return_value = "";
		try { 
			AttendanceProc.run_attendance(3);
			// returns OK   => htm con la stringa OK
			//  attendance SUCCESS
			return_value = "OK\nattendance SUCCESS\n";
		} catch (Exception ex) {
			return_value = "ERR: attendance FAIL " + ex;
		}
		return return_value;
	}
	
	/** stampa il buffer di presenze (comando 4)
	 */
	public String request_attendance_dump(HttpExchange exchange, Map<String, String> parms) throws Exception {
		String return_value = "";
		try { 
			AttendanceProc.run_attendance(4);
			// returns OK   => htm con la stringa OK
			//  attendance SUCCESS
			return_value = "OK\nattendance SUCCESS\n";
		} catch (Exception ex) {
			return_value = "ERR: attendance FAIL " + ex;
		}
		return return_value;
	}
	
}
