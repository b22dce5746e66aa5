/*
 * Round-trips a three-entry header and two text records through a file in a temporary folder.
 * Write and read must both return the file's length, and the records and header entries must come
 * back unchanged. The header read back must also hold an Encoding entry naming the default
 * charset. A file cut short makes read return -1, but the list keeps the records read before the
 * cut.
 */
package de.lornerio.ibjutil;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IBJlstTest {

	record Text(String s) implements IBJlst.Dump {
		public byte[] dump(ByteOrder order, Charset cset) {
			return s.getBytes(cset);
		}
	}

	private static final IBJlst.Build<Text> BUILD = (bytes, order, cset) -> new Text(new String(bytes, cset));

	@TempDir
	Path dir;

	private String write(String name) throws Exception {
		Map<String, String> hdr = new LinkedHashMap<>();
		hdr.put("Title", "runs");
		// An empty value must survive the round trip as an empty string.
		hdr.put("Note", "");
		hdr.put("ByteOrder", "BIG_ENDIAN");
		String fn = new File(dir.toFile(), name).getPath();
		int n = new IBJlst<>(hdr, new ArrayList<>(List.of(new Text("first"), new Text("zweite Zeile")))).write(fn);
		assertEquals(new File(fn).length(), n);
		return fn;
	}

	@Test
	void writesHeaderAndRecordsAndReadsThemBack() throws Exception {
		String fn = write("list.ibj");
		Map<String, String> hdr = new LinkedHashMap<>();
		ArrayList<Text> list = new ArrayList<>();
		int n = new IBJlst<>(hdr, list).read(fn, BUILD);
		assertEquals(new File(fn).length(), n);
		assertEquals(List.of(new Text("first"), new Text("zweite Zeile")), list);
		assertEquals("runs", hdr.get("Title"));
		assertEquals("", hdr.get("Note"));
		assertEquals("BIG_ENDIAN", hdr.get("ByteOrder"));
		assertEquals(Charset.defaultCharset().displayName(), hdr.get("Encoding"));
	}

	@Test
	void truncatedFileGivesMinusOne() throws Exception {
		String fn = write("cut.ibj");
		try (RandomAccessFile f = new RandomAccessFile(fn, "rw")) {
			// Cutting six bytes off the end damages only the last record, so the first must still
			// be in the list.
			f.setLength(f.length() - 6);
		}
		ArrayList<Text> list = new ArrayList<>();
		assertEquals(-1, new IBJlst<>(new LinkedHashMap<>(), list).read(fn, BUILD));
		assertEquals(List.of(new Text("first")), list);
	}
}
