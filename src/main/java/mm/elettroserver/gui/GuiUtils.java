/*
 * Small Swing helpers: the platform look and feel, and an error dialog for an exception.
 */
package mm.elettroserver.gui;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public final class GuiUtils {

	public static void setNativeLookAndFeel() throws Exception {
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	}

	public static void showException(Component parent, Exception ex) {
		JOptionPane.showMessageDialog(parent, "" + ex, "Errore", JOptionPane.ERROR_MESSAGE);
	}

}
