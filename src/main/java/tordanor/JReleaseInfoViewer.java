package tordanor;

import java.lang.reflect.Method;
import java.util.*;

import javax.swing.*;

/** Shows the release information of a class: name and value of each getter, in a frame or as text. */
public class JReleaseInfoViewer {

	private final Class<?> infoClass;

	public JReleaseInfoViewer(Class<?> infoClass){this.infoClass = infoClass;};

	/** name and value of each getter, read from a new instance, sorted by name */
	private List<String[]> readInfo() throws Exception {
		Object info = infoClass.getDeclaredConstructor().newInstance();
		List<String[]> rows = new ArrayList<String[]>();
		for (Method m : infoClass.getMethods()) {
			if (m.getName().startsWith("get") && m.getParameterCount() == 0 && m.getDeclaringClass() != Object.class) {
				rows.add(new String[] { m.getName().substring(3), String.valueOf(m.invoke(info)) });
			}
		}
		rows.sort(Comparator.comparing((String[] r) -> r[0]));
		return rows;
	}

	/** show release informations in a frame */
	public void showInfo() throws Exception {
		String[][] rows = readInfo().toArray(new String[0][]);
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame(infoClass.getSimpleName());
			frame.add(new JScrollPane(new JTable(rows, new String[] { "Name", "Value" })));
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.pack();
			frame.setVisible(true);
		});
	}

	/** print release informations as text lines */
	public void showText() throws Exception {
		for (String[] row : readInfo()) {
			System.out.println(row[0] + ": " + row[1]);
		}
	}
}
