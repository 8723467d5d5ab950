/*
 * Sends one HTTP or HTTPS request built from a parameter map and returns the response body as
 * text. mwget_post_data splits the map into request options, named by %mwget_ keys, and ordinary
 * form fields. The fields become a POST body or a GET/DELETE query string. mwget_json_str calls it
 * and cuts the JSON object out of the reply. For https URLs the default SSL socket factory is
 * installed process-wide before connecting.
 */
package mm.elettroserver.uty;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import net.iharder.Base64;

/**
  *  Classe di utilita' per le chiamate HTTP/HTTPS a servizi web
  *
  *
  */

public final class MWGet {


  private static Logger log = Logger.getLogger(MWGet.class.getName());

  private static final boolean SIMULATE = false;

  public static int MWGET_TIMEOUT_MSEC = 31 * 1000;

  /**
   * Read timeout that mwget_post_data applies whenever a nonzero timeout is given: 5 * 60 * 1000 =
   * 300000 ms.
   */
  public static int MWGET_TIMEOUT_APACHE = 5 * 60 * 1000;



   public static String mwget_json_str(String url, HashMap<String,String> hparams, int timeout_msec)
            throws Exception {
     // Keeps the text from the first { to the last } inclusive, dropping anything printed around
     // it. For example, "Warning\n{"a":1}\n" gives {"a":1}. Returns null when there is no {, or no
     // } after it. The result is not parsed, so it may still be malformed.
     String json_str_all = mwget_post_data( url, hparams, timeout_msec);

     int indii=json_str_all.indexOf("{");
     if ( indii < 0)
       return null;

     if ( indii > 0) {
       log.fine("please, fix php code="+ json_str_all.substring(0,indii+1)+"...");
     }


     int indif=json_str_all.lastIndexOf("}");

     if ( indif <= indii) {
       log.warning("please, fix buffer="+ json_str_all.substring(0,indii+1)+"...");

       return null;
     }

     return json_str_all.substring(indii,indif+1);
   }

  /**
    * Invia una richiesta ad un server web
    * e ne restituisce la risposta
    *
    * @param urlParam      la url da invocare
    * @param hparams       i parametri della richiesta (le chiavi %mwget_* sono opzioni)
    * @param timeout_msec  il timeout di connessione, 0 per il default
    *
    * @return il contenuto della risposta
    */

  public static String mwget_post_data( String urlParam, HashMap<String,String> hparams, int timeout_msec)
             throws Exception {

     StringBuffer properties = new StringBuffer();
     String basic_user=null;
     String basic_password=null;
     String bearer_token=null;

     String method="POST";
     String content_type=null;
     String prefer=null;



     // Keys are visited in HashMap order. A %mwget_post_buffer entry replaces everything built so
     // far, so ordinary fields visited before it are dropped and those after it are appended with
     // &. Ordinary values must be non-null, since URLEncoder.encode fails on null.
     if ( hparams != null)
       for ( String key : hparams.keySet()) {
         if ( key.equals("%mwget_basic_user")) {
           basic_user = hparams.get(key);
           continue;
         }
         if ( key.equals("%mwget_basic_password")) {
           basic_password = hparams.get(key);
           continue;
         }
         if ( key.equals("%mwget_bearer_token")) {
           bearer_token = hparams.get(key);
           continue;
         }
         if ( key.equals("%mwget_method")) {
           method = hparams.get(key);
           continue;
         }
         if ( key.equals("%mwget_content_type")) {
           content_type = hparams.get(key);
           continue;
         }
         if ( key.equals("%mwget_post_buffer")) {
           properties = new StringBuffer(hparams.get(key));
           continue;
         }
         if ( key.equals("%mwget_prefer")) {
           prefer = hparams.get(key);
           continue;
         }

         if ( properties.length() > 0)
            properties. append( "&");

         properties.append( URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(hparams.get(key),"UTF-8"));
       }



    if ( urlParam.startsWith("https:"))
       https_use_default_ssl_context();


    // Only GET and DELETE, matched case-sensitively, move the fields into the query string, joined
    // with & when the URL already has a ?. Only POST writes a body, so for any other method the
    // fields are not sent.
    if ( properties.length() > 0)
      if ( method.equals("GET")) {
        urlParam += (urlParam.indexOf("?") == -1 ? "?" : "&") + properties;
      } else
      if ( method.equals("DELETE")) {
        urlParam += (urlParam.indexOf("?") == -1 ? "?" : "&")+ properties;
      }


  	URL urlToInvoke = new URL(urlParam);

    HttpURLConnection connection = (HttpURLConnection) urlToInvoke.openConnection();

    // A zero timeout leaves both timeouts at the connection defaults. Otherwise the caller's value
    // limits connecting only, while reads may wait up to MWGET_TIMEOUT_APACHE.
    if (  timeout_msec != 0) {
      log.fine("timeout_msec=" + timeout_msec);
      connection.setConnectTimeout(timeout_msec);
      connection.setReadTimeout(MWGET_TIMEOUT_APACHE);
    }

    if ( basic_user !=  null) {
       // A missing password is formatted as the text null.
       String str_basicAuth = String.format("%s:%s", basic_user, basic_password);
       str_basicAuth =  new String(Base64.encodeBytes(str_basicAuth.getBytes()));
       connection.setRequestProperty ("Authorization", "Basic " + str_basicAuth);
       log.fine("mwget with Authorization Basic");
    }

    // Set after the Basic header, so when both credentials are given the Bearer value replaces it.
    if ( bearer_token !=  null) {
       connection.setRequestProperty ("Authorization", "Bearer " + bearer_token);
       log.fine("mwget with Authorization Bearer");
    }

    if ( content_type !=  null)
       connection.setRequestProperty ("Content-Type", content_type);

    if ( prefer !=  null)
       connection.setRequestProperty ("Prefer", prefer);

    connection.setRequestMethod( method);
    log.fine("mwget_method="+method);

    connection.setUseCaches (false);
    connection.setDoInput(true);

    if ( method.equals("POST")) {
      connection.setDoOutput(true);

      OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");

      log.fine("POST ==" + properties.toString() + "==");

      try {
        out.write( properties.toString());

        out.flush();
      } finally {
        out.close();
      }
    }

    // For an error status, HttpURLConnection throws here instead of returning the body. Lines are
    // rejoined with \n, so every line, the last included, ends in exactly one newline.
    BufferedReader rd = new BufferedReader(new InputStreamReader( connection.getInputStream(), "UTF-8"));
    StringBuffer sbuffer = new StringBuffer();

    try {
      String line;
      while ((line = rd.readLine()) != null) {
        sbuffer.append(line);
        sbuffer.append('\n');
      }
    } finally {
      rd.close();
    }
    return sbuffer.toString();
   }


   /*
    *  Collegandosi via https usa la verifica dei certificati
    *  predefinita della piattaforma.
    *
    */

   private static void https_use_default_ssl_context() throws Exception {
     // Applies to every later HttpsURLConnection in the process, not only this request.
     SSLContext sc = SSLContext.getDefault();

     HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
   }



}
