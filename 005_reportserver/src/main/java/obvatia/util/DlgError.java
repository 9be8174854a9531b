package obvatia.util;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;

/**
 * Shows an error message in a modal dialog; the constructor returns when the user closes it.
 * Without a display the message goes to the log only.
 */
public class DlgError {

    public DlgError(Frame owner, String message) {
        // Checked first because showMessageDialog throws HeadlessException without a display.
        if (GraphicsEnvironment.isHeadless()) {
            LogManager.getLogger().error(message);
            return;
        }
        JOptionPane.showMessageDialog(owner, message, "Error", JOptionPane.ERROR_MESSAGE);
    }
}
