/*
 * Small replacement for the FScript interpreter (the library itself cannot be had here).
 * It runs scripts of assignments, one a line: name = 12, name = 1.5 or name = "text";
 * lines starting with # are comments. Values come back as Integer, Double or String.
 */
package murlen.util.fscript;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FScript {
	private final List<String> lines = new ArrayList<String>();
	private final Map<String, Object> vars = new HashMap<String, Object>();

	public void load(Reader reader) throws IOException {
		BufferedReader in = new BufferedReader(reader);
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			lines.add(line.trim());
		}
	}

	public void run() throws FSException {
		for (String line : lines) {
			if (line.length() == 0 || line.startsWith("#"))
				continue;
			int eq = line.indexOf('=');
			if (eq <= 0)
				throw new FSException("Not an assignment: " + line);
			vars.put(line.substring(0, eq).trim(), value(line.substring(eq + 1).trim()));
		}
	}

	public Object getScriptVar(String name) throws FSException {
		if (!vars.containsKey(name))
			throw new FSException("Undefined variable: " + name);
		return vars.get(name);
	}

	private Object value(String text) throws FSException {
		if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\""))
			return text.substring(1, text.length() - 1);
		try {
			return Integer.valueOf(text);
		} catch (NumberFormatException e) {
			try {
				return Double.valueOf(text);
			} catch (NumberFormatException e2) {
				throw new FSException("Bad value: " + text);
			}
		}
	}
}
