/*
 * Callback through which typed text messages, such as log lines, reach a receiver.
 */
package mm.elettroserver.uty;

/**
  *  Interfaccia per la ricezione dei messaggi (es. di Log)
  *
  *
  */

public interface MessageListener {

   public static final int ML_LOGS=1;

   public void manageMessage(int type, String xmessage);
}
