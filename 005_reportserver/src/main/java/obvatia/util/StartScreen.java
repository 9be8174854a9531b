/*
 * Builds a borderless 380 by 140 window, centred on the screen, with a grey-bordered panel that
 * shows a bold title in the middle and "Starting ..." below it. The boolean picks between the two
 * titles, and the constructor without arguments gives the plain one. The constructors do not make
 * the window visible.
 */
package obvatia.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Splash screen shown while the Report Server or its GUI client starts.
 */
public class StartScreen extends JFrame {

    public StartScreen() {
        this(false);
    }

    public StartScreen(boolean enterpriseModuleEnabled) {
        super("Report Server");
        // setUndecorated throws once the frame is displayable, so it has to be called in the
        // constructor before anything shows the window.
        setUndecorated(true);
        JLabel title = new JLabel(enterpriseModuleEnabled ? "Report Server Enterprise" : "Report Server",
                SwingConstants.CENTER);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 22f));
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY),
                BorderFactory.createEmptyBorder(20, 30, 20, 30)));
        panel.add(title, BorderLayout.CENTER);
        panel.add(new JLabel("Starting ...", SwingConstants.CENTER), BorderLayout.SOUTH);
        setContentPane(panel);
        setSize(380, 140);
        // A null component centres the window on the screen, and this uses the size, so it has to
        // come after setSize.
        setLocationRelativeTo(null);
    }
}
