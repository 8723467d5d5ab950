/*
 * Parses the command line and starts the server. The -help, -prop and -scan options print usage, a
 * sample configuration or discovered controllers and exit. Otherwise main loads the configuration
 * file and starts the shared BookThread. It then starts a local web server bound to that thread
 * and, when the configuration enables it, opens a GUI that listens to both the thread and the log.
 * Any exception during startup is logged and ends the process with status 1.
 */
package mm.elettroserver;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import mm.elettroserver.biz.BookThread;
import mm.elettroserver.gui.ElettroFrame;
import mm.elettroserver.gui.GuiLogHandler;
import mm.elettroserver.gui.GuiUtils;
import mm.elettroserver.net.CieH10;
import mm.elettroserver.uty.Cfg;
import mm.elettroserver.web.IOWebApp;
import mm.elettroserver.web.WebApp;

/**  classe principale di avvio dell'applicazione
  */
public final class Run {

  private static Logger log = Logger.getLogger(Run.class.getName());

  /**
   * Printed by -help and whenever an argument is not recognised; the process then exits.
   */
  public static String RUN_USAGE =
    "Sintassi: java [-D log] -jar elettroserver.jar [-help] [-conf elettroserver.properties]\n" +   
    "\n" + 
    "Opzioni:\n" + 
    "    -D log \t jvm -Djava.util.logging.config.file=./logging.properties\n" + 
    "    -help  \t usage\n" + 
    "    -conf  \t indica il file con le opzioni di configurazione\n" + 
    "    -scan  \t trova i controller elettrici\n" + 
    "    -prop  \t modello file di configurazione\n" + 
    "\n" + 
    "Si connette al server web Orbis e attiva gli interruttori elettrici in base alle prenotazioni\n" +   
    "\n";

  /**
   * Sample configuration printed by -prop, holding placeholder values for keys read after startup,
   * such as the GUI switch tested below.
   */
  public static String RUN_PROPERTIES = // stampa elettroserver.properties di default
    "elettroserver.gui.onoff=off\n" +
    "elettroserver.elettroapi.servername=http://xxx.booking.example\n" +  //  server web su cui cercare operazioni elettriche 
    "elettroserver.elettroapi.password=xxx\n" +  // password di accesso a servlet elettroapi
    "elettroserver.httpd.port=7305\n" +  // su questa porta in localhost si avvia il web server per introspection: http://localhost:7305
    "elettroserver.cache.file=./elettroserver-cache.json\n" +
    "\n"
;

  public static void main(String argv[]) { 
    try{
      System.out.println("\n" + Cfg.ELETTROSERVER_FULLVERSION + " - " + Cfg.ELETTROSERVER_COPYRIGHT + " - http://www.orbis.example\n");

      boolean is_help = false;
      boolean is_prop = false;
      boolean is_scan = false;
      String confile="./elettroserver.properties";
      // Arguments are matched exactly and any unknown one turns on help; -conf consumes the next
      // argument as the configuration path, so a trailing -conf with no value throws and ends in
      // the catch below.
      for(int i=0; i<argv.length; i++){
        if( argv[i].equals("-help") ){
          is_help=true;
        } else
        if( argv[i].equals("-scan") ){
          is_scan = true;
        } else
        if( argv[i].equals("-prop") ){
          is_prop = true;
        } else
        if( argv[i].equals("-conf") ){
          confile = argv[++i];
        } else {
          is_help = true;
        }
      }
      // Help, -prop and -scan are checked in this order and each exits with status 1 before any
      // configuration is read; for example -prop -help prints only the usage.
      if(is_help){
        System.out.print(RUN_USAGE + "\n");
        System.exit(1);
      }
      if(is_prop){
        System.out.print(RUN_PROPERTIES + "\n");
        System.exit(1);
      }
      if(is_scan){
        // Each entry is printed as MAC -> IP.
        Map<String,String> map = CieH10.discovery_cie_h10();
        for(java.util.Iterator<String> it=map.keySet().iterator(); it.hasNext(); ){
          String _key = it.next();
          System.out.println("" + _key + " -> " + map.get(_key));
        }
        System.exit(1);
      }
      // The configuration is loaded here, before the HTTP port and the GUI switch are read through
      // the same singleton.
      Cfg cfg = Cfg.singleton();
      cfg.init(confile);

      System.out.println("- installa servizio i/o");
      // The instance returned by theBookThread() is started here and the same instance is handed
      // to the web app and the GUI below.
      BookThread.theBookThread().start();

      int httpPort = Cfg.singleton().getHostIPport(); // porta locale dove Run è in ascolto 
      System.out.println("- installa server web su http://localhost:" + httpPort);
      WebApp.startWebApp(httpPort, new IOWebApp(BookThread.theBookThread()));

      // When the GUI is enabled, the frame is displayed first and only then registered as a
      // listener of the thread and of the GUI log handler.
      if( cfg.isProperty("elettroserver.gui.onoff") ){
        GuiLogHandler.init_by_logging_properties();
        GuiUtils.setNativeLookAndFeel();    
        ElettroFrame fr = new ElettroFrame(BookThread.theBookThread());
        fr.displayFrame();
        BookThread.theBookThread().addListener(fr);
        GuiLogHandler.addListener(fr);
      }

      System.out.println("\nPronto\n");
    }
    catch(Exception e){
      // Any startup failure is logged, printed and ends the process with status 1.
      log.log(Level.SEVERE, "failure", e);
      e.printStackTrace();
      System.err.println("Exit " + e);
      System.exit(1);
    }

  }
  
}
