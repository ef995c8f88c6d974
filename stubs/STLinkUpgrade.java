/**
 * Stand-in of the ST-LINK firmware upgrade tool: a window that says what it stands in for. It
 * upgrades nothing.
 */
import javax.swing.JFrame;
import javax.swing.JLabel;

public class STLinkUpgrade {
	public static void main(String[] args) {
		JFrame frame = new JFrame("ST-LINK firmware upgrade (stand-in)");
		frame.add(new JLabel("  This stands in for the probe's firmware upgrade tool: nothing is upgraded.  "));
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.pack();
		frame.setVisible(true);
	}
}
