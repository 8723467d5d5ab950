/*
 * Fetches text or bytes from URLs and uploads files with plain URL connections. wget,
 * wget_post_data and wget_invokeUrl return response bodies as text rebuilt line by line.
 * wget_binary reads raw bytes into a growable buffer that stays in the instance between calls,
 * along with the last content type. wget_put_file streams a file by PUT and maps the reply status
 * to a result code.
 */
package mm.elettroserver.uty;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Logger;

import net.iharder.Base64;

/**
  *  Classe di utilita' per scaricare e inviare dati via HTTP
  *
  *
  */

public final class WGet {


  private static Logger log = Logger.getLogger(WGet.class.getName());

  private static final boolean SIMULATE = false;

  public static int WGET_TIMEOUT_MSEC = 31 * 1000;

  public static int WGET_TIMEOUT_APACHE = 5 * 60 * 1000;


  public WGet() throws Exception {
  }




  /**
    *  Invia una url ad un server web
    *  e ne restituisce la risposta
    *
    *  @param pageUrl  la url da invocare
    *
    *  @return il contenuto della risposta
    */

 public static String wget( String pageUrl) throws Exception {


    // No timeout is set here, so the connection defaults apply; lines are rejoined with \n.
    URL url = new URL(pageUrl);

    URLConnection urlConn = url.openConnection();

    BufferedReader inBuf;
    inBuf = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));


    StringBuffer sbuffer = new StringBuffer();


    String line = null;
    while ((line = inBuf.readLine()) != null) {
      sbuffer.append( line);
      sbuffer.append( '\n');
    }
    inBuf.close();

    return sbuffer.toString();
  }


  /**
   * Shared by successive wget_binary calls on one instance. The buffer is allocated once at 2048 *
   * 1024 = 2097152 bytes and only ever grows. readcnt counts the valid bytes of the last download,
   * and contentType holds the last reported type.
   */
  byte[] readbuf= null;
  int readcnt=0;
  String contentType=null;


 public byte[] wget_binary( String pageUrl, String basic_user, String basic_password) throws Exception {

    // Basic credentials are always sent; a null user or password appears as the text null.
    String str_basicAuth =  basic_user + ":" + basic_password;
    str_basicAuth =  new String(Base64.encodeBytes(str_basicAuth.getBytes()));


    URL url = new URL(pageUrl);

    URLConnection urlConn = url.openConnection();
    // One-second connect timeout; no read timeout is set, so reading uses the connection default.
    urlConn.setConnectTimeout(1000);
    urlConn.setRequestProperty ("Authorization", "Basic " + str_basicAuth);

    urlConn.connect();

    contentType = urlConn.getContentType();

    log.finer("contentType="+contentType);

    InputStream inBuf=null;

    inBuf = urlConn.getInputStream();

    if ( readbuf == null)
       readbuf = new byte[2048 * 1024];

    readcnt=0;

    try {
      while(true) {
        // --- buffer pieno: lo ingrandisce per continuare a leggere ----
        if ( readcnt == readbuf.length)
           readbuf = Arrays.copyOf( readbuf, readbuf.length * 2);

        int cnt = inBuf.read( readbuf, readcnt, readbuf.length-readcnt);

        log.finest("cnt="+cnt);

        if ( cnt == -1) {
          // Returns an exact-size copy, so the caller never sees the spare capacity of readbuf.
          byte[] rbuffer = new byte[readcnt];
          System.arraycopy( readbuf,0,rbuffer,0,readcnt);
          return rbuffer;
        }
        readcnt += cnt;
      }
    } finally {
      inBuf.close(); // anche se la lettura fallisce a meta'
    }
  }


    private int wget_put_file(String baseUri,String cksid
                             ,int chunkSize, File sourceFile	)throws Exception {

      int ch=0;


      baseUri=String.format( baseUri
                            , URLEncoder.encode( sourceFile.getCanonicalPath(),"ISO-8859-1"));
      // ---------------------------------
      log.fine( "fulluri=" + baseUri);


      HttpURLConnection connection=(HttpURLConnection)new URL(baseUri).openConnection();

      // cksid is sent verbatim as the whole Cookie header.
      if(cksid != null)
        connection.setRequestProperty("Cookie",cksid);

      connection.setDoInput( true);
      connection.setDoOutput( true);
      connection.setUseCaches(false);
      connection.setRequestMethod("PUT");

      // The length is cast to int for fixed-length streaming, so the file must not exceed
      // Integer.MAX_VALUE bytes, and exactly this many bytes must then be written.
      int      tnb        = (int) sourceFile.length();
      log.fine("file size "+  tnb);


      connection.setFixedLengthStreamingMode( tnb);

      connection.connect();

      OutputStream out = connection.getOutputStream();

      InputStream            is;
      long 		   start_millis= System.currentTimeMillis();
      long 		   progress_millis;
      long			   mswant;
      byte   		    [] buff       = new byte[chunkSize];
      int      	  	bytesRead   = 0;
      int	      		bytesWritten= 0;


      FileInputStream finp= new FileInputStream(sourceFile);

      for(;;) {

         // chunkSize must be positive; with zero, read returns 0 and the loop ends before any data
         // is written.
         bytesRead = finp.read( buff, 0, buff.length);

         if ( bytesRead <= 0)
            break; // ------ End ------
         bytesWritten += bytesRead;


         out.write( buff, 0, bytesRead);

         progress_millis=System.currentTimeMillis()-start_millis;

        // ------ stima del tempo rimanente ---------
        if (bytesWritten>0 && progress_millis>0) {
           mswant=( (tnb - bytesWritten) * progress_millis / bytesWritten);
        }
      }

      finp.close();

      is=connection.getInputStream();

      StringBuffer res = new StringBuffer();
      // Each byte becomes one char, so multi-byte text in the reply is not decoded.
      while ( ( ch   = is.read()) != -1) {
      	res.append( (char)ch);
      }

      int response_code=connection.getResponseCode();
      
      log.info("Status "+connection.getResponseCode()+": "+ sourceFile + " "
                                +connection.getResponseMessage()+" "+res);

      
      // Only 201, which returns 1, and 304, which returns 0 because the file is already there,
      // succeed. Every other status, 200 included, throws. Statuses the connection treats as
      // errors throw earlier, from getInputStream.
      if ( response_code == 200)
        throw new Exception("ERRORE generico di trasferimento file "+ sourceFile+"\n"+res);

      int response=0;
      if ( response_code == 304) {
         log.fine("skip file, already exists");
         response = 0;
      } else if ( response_code == 201) {	
        response = 1;
      } else {
        throw new Exception("ERRORE generico di trasferimento file "+ sourceFile+"\n"
                           + "HTTP Status "+connection.getResponseCode()+": "
                            +connection.getResponseMessage());
      }

      connection.disconnect();

      return response;
  }















  /**
    * Invia una richiesta POST ad un server web
    * e ne restituisce la risposta
    *
    * @param pageUrl       la url da invocare
    * @param hparams       i parametri da inviare
    * @param timeout_msec  il timeout, 0 per il default
    *
    * @return il contenuto della risposta
    */

  public static String wget_post_data( String pageUrl, HashMap<String,String> hparams
                                          , int timeout_msec) throws Exception {

     StringBuffer properties = new StringBuffer();

     // A null map sends an empty body; every value must be non-null.
     if ( hparams != null)
       for ( String key : hparams.keySet()) {
         if ( properties.length() > 0)
            properties. append( "&");
         properties.append( URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(hparams.get(key),"UTF-8"));
       }


  	URL urlToInvoke = new URL(pageUrl);
    HttpURLConnection connection = (HttpURLConnection) urlToInvoke.openConnection();

    // Here the same value limits both connecting and reading, unlike mwget_post_data, which lets
    // reads run for up to five minutes.
    if (  timeout_msec != 0) {
      log.fine("timeout_msec=" + timeout_msec);
      connection.setConnectTimeout(timeout_msec);
      connection.setReadTimeout(timeout_msec);
    }

    connection.setRequestMethod("POST");
    connection.setDoOutput(true);

    OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
    out.write( properties.toString());
    out.flush();
    out.close();


    BufferedReader rd;
    try {
      rd = new BufferedReader(new InputStreamReader( connection.getInputStream()));
    } catch (Exception e) {
      connection.disconnect(); // stato di errore o timeout: chiude la connessione
      throw e;
    }
    StringBuffer sbuffer = new StringBuffer();

    String line;
    while ((line = rd.readLine()) != null) {
      sbuffer.append(line);
      sbuffer.append('\n');
    }

    rd.close();
    return sbuffer.toString();
   }


  /**
      * Restituisce la risposta di una chiamata ad un url
      *
      * @param urlString  le url da invocare
      * @return la risposta all'url specificato
      * @throws Exception
      */

  public  String wget_invokeUrl(String urlString) throws Exception {

  	// Same result as wget, opened through URL.openStream, with no timeout set here.
  	URL urlToInvoke = new URL(urlString);
    StringBuffer sbuffer = new StringBuffer();

    BufferedReader inBuf;
    inBuf = new BufferedReader(new InputStreamReader(urlToInvoke.openStream()));


    String line = null;
    while ((line = inBuf.readLine()) != null) {
      sbuffer.append(line);
      sbuffer.append('\n');
    }
    inBuf.close();

    return sbuffer.toString();
   }

}
