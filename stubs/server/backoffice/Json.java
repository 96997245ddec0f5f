// Part of the back-office stand-in server (see BackOfficeServer). Reads and writes JSON for it, so that the
// server needs no org.json or other Android class: objects are LinkedHashMaps, arrays ArrayLists, numbers
// Long or Double, and JSON null is Java null.
package backoffice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	static Object parse(String text) {
		Json j = new Json(text);
		Object v = j.value();
		if (j.peek() != 0) throw j.error("the end");
		return v;
	}

	static String write(Object v) {
		StringBuilder b = new StringBuilder();
		write(v, b);
		return b.toString();
	}

	/** The next character that is not white space (0 at the end), left unread. */
	private char peek() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		return i < s.length() ? s.charAt(i) : 0;
	}

	private char next() {
		char c = peek();
		i++;
		return c;
	}

	private IllegalArgumentException error(String expected) {
		return new IllegalArgumentException("JSON: " + expected + " expected at " + i);
	}

	private Object value() {
		char c = next();
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			if (peek() == '}') {
				i++;
				return m;
			}
			do {
				if (next() != '"') throw error("a name");
				String k = string();
				if (next() != ':') throw error("':'");
				m.put(k, value());
			} while ((c = next()) == ',');
			if (c != '}') throw error("'}'");
			return m;
		}
		if (c == '[') {
			List<Object> l = new ArrayList<Object>();
			if (peek() == ']') {
				i++;
				return l;
			}
			do l.add(value()); while ((c = next()) == ',');
			if (c != ']') throw error("']'");
			return l;
		}
		if (c == '"') return string();
		for (String word : new String[] {"true", "false", "null"}) {
			if (s.startsWith(word, i - 1)) {
				i += word.length() - 1;
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
		}
		int start = --i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
		String n = s.substring(start, i);
		if (n.isEmpty()) throw error("a value");
		return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : Double.valueOf(n);
	}

	private String string() {
		StringBuilder b = new StringBuilder();
		for (char c; (c = s.charAt(i++)) != '"';) {
			if (c != '\\') {
				b.append(c);
			} else if ((c = s.charAt(i++)) == 'u') {
				b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
				i += 4;
			} else {
				b.append("\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(c)));
			}
		}
		return b.toString();
	}

	private static void write(Object v, StringBuilder b) {
		String sep = "";
		if (v instanceof Map) {
			b.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				quote(String.valueOf(e.getKey()), b.append(sep));
				write(e.getValue(), b.append(':'));
				sep = ",";
			}
			b.append('}');
		} else if (v instanceof List) {
			b.append('[');
			for (Object o : (List<?>) v) {
				write(o, b.append(sep));
				sep = ",";
			}
			b.append(']');
		} else if (v instanceof String) {
			quote((String) v, b);
		} else {
			b.append(v);
		}
	}

	private static void quote(String v, StringBuilder b) {
		b.append('"');
		for (char c : v.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		b.append('"');
	}
}
