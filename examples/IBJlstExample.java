/*
 * Writes a one-entry header and two text records to example.ibj, then reads the file back into an
 * empty map and list, rebuilding each record from its bytes and the file's charset, and prints the
 * returned count, the header and the texts.
 */
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.lornerio.ibjutil.IBJlst;

/** Writes a header and two records with IBJlst and reads them back. */
public class IBJlstExample {

	record Line(String text) implements IBJlst.Dump {
		/**
		 * The byte order is ignored, since a record is only text in the given charset.
		 */
		public byte[] dump(ByteOrder order, Charset cset) {
			return text.getBytes(cset);
		}
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> header = new LinkedHashMap<>();
		header.put("Title", "example");
		new IBJlst<>(header, new ArrayList<>(List.of(new Line("first record"), new Line("second record"))))
				.write("example.ibj");

		Map<String, String> hdr = new LinkedHashMap<>();
		ArrayList<Line> list = new ArrayList<>();
		int n = new IBJlst<>(hdr, list).read("example.ibj", (bytes, order, cset) -> new Line(new String(bytes, cset)));
		System.out.println(n + " bytes read, header " + hdr);
		for (Line l : list)
			System.out.println(l.text());
	}
}
