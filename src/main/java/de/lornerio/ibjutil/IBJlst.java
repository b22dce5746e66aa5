/*
 * Stores a list of records in a file: key=value header lines, an empty line, then each record as a
 * 4-byte length followed by its bytes, and finally a zero length. write turns records into bytes
 * through Dump and read rebuilds them through the Build factory. The Encoding and ByteOrder header
 * entries choose the charset and integer byte order; write adds them when missing, so a file
 * records its own format. Both methods return the number of bytes handled, or -1 after printing
 * the stack trace.
 */
package de.lornerio.ibjutil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class IBJlst<T extends IBJlst.Dump> {

	public static boolean DEBUG = false;

	public interface Dump {
		public byte[] dump(ByteOrder order, Charset cset);
	}

	public interface Build<U> {
		public U build (byte[] bytes, ByteOrder order, Charset cset);
	}

	Map<String,String> header;
	ArrayList<T> list;

	public IBJlst (Map<String,String> hdr, ArrayList<T> lst)  {
		if (hdr == null) hdr = new LinkedHashMap<>();
		header = hdr;
		list = lst;
	}

	public int write (String fn) throws Exception {
		int n = 0;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		ByteOrder order = ByteOrder.nativeOrder();
		Charset cset = Charset.defaultCharset();
		String s = null;
		try {
			s = header.get("Encoding");
			if (s != null) {
				cset = Charset.forName(s);
			} else {
				header.put("Encoding", cset.displayName());
			}
			s = header.get("ByteOrder");
			if (s != null) {
				// Any other value keeps the native order, but the header still records the given
				// text.
				if (s.equalsIgnoreCase("LITTLE_ENDIAN"))
					order = ByteOrder.LITTLE_ENDIAN;
				else if (s.equalsIgnoreCase("BIG_ENDIAN"))
					order = ByteOrder.BIG_ENDIAN;
			} else {
				header.put("ByteOrder",order.toString());
			}
			File f = new File(fn);
			fos = new FileOutputStream(f);
			bos = new BufferedOutputStream(fos);
			// Only the first encoded byte of a newline is written after the header, and read
			// compares each byte against that same single byte.
			int nl = "\n".getBytes(cset)[0];
			for (String key : header.keySet()) {
				byte[] bytes = (key+"="+header.get(key)+"\n").getBytes(cset);
				bos.write(bytes);
				n += bytes.length;
			}
			bos.write(nl);
			++n;
			ByteBuffer bb = ByteBuffer.allocate(4);
			bb.order(order);
			for (T t : list) {
				byte[] bytes = t.dump(order, cset);
				bb.clear();
				// The length uses the chosen order, e.g. a 12-byte record in little-endian order
				// is written as 0C 00 00 00.
				bb.putInt(bytes.length);
				bos.write(bb.array());
				n += 4;
				bos.write(bytes);
				n += bytes.length;
			}
			bb.clear();
			// A zero length ends the list, so read also stops at a record whose dump is empty.
			bb.putInt(0);
			bos.write(bb.array());
			n += 4;
			bos.close();
			bos = null;
		}
		catch (Exception e) {
			e.printStackTrace(System.out);
			// Bytes already written stay in the file.
			n = -1;
			if (bos != null) {
				try { bos.close(); bos = null; } catch (Exception e1) {}
			}
		}
		return n;
	}

	public int read (String fn, Build<T> factory) {
		int n = 0;
		// Both existing collections are emptied and refilled, so list must not be null.
		list.clear();
		header.clear();
		Charset cset = Charset.defaultCharset();
		ByteOrder order = ByteOrder.nativeOrder();
		if (DEBUG) System.out.printf("native order = %s\n", order);
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		try {
			File f = new File(fn);
			fis = new FileInputStream(f);
			bis = new BufferedInputStream(fis);
			int nl = "\n".getBytes(cset)[0]; 
			// A header line longer than this buffer fails with an index error, which makes read
			// return -1.
			byte[] bytes = new byte[32000];
			int nb = 0;
			for (;;) {
				// Read one byte at time...
				if (bis.read(bytes, nb, 1) < 1) 
					throw new Exception ("unexpected end of file");
				++n;	
				if (bytes[nb] == nl) {
					if (nb != 0) {
						String s = new String(bytes, 0, nb, cset);
						if (DEBUG) System.out.printf("READ HDR: %s\n",s);
						// The -1 limit keeps an empty value, so "a=" gives "a" and ""; "a=b=c" has
						// three parts and is rejected.
						String[] ss = s.split("[=]", -1);
						if (ss.length != 2) 
							throw new Exception("invalid header entry \""+s+"\"");
						header.put(ss[0], ss[1]);
						if (ss[0].equalsIgnoreCase("Encoding")) {
							// The new charset applies to later header lines and the records; the
							// separator byte is not recomputed.
							cset = Charset.forName(ss[1]);
						}
						else if (ss[0].equalsIgnoreCase("ByteOrder")) {
							if (ss[1].equalsIgnoreCase("LITTLE_ENDIAN"))
								order = ByteOrder.LITTLE_ENDIAN;
							else if (ss[1].equalsIgnoreCase("BIG_ENDIAN"))
								order = ByteOrder.BIG_ENDIAN;
						}
					} else {
						// An empty line ends the header; length-prefixed records follow
						byte[] ba = new byte[4];
						ByteBuffer bb = ByteBuffer.wrap(ba);
						bb.order(order);
						if (DEBUG) System.out.printf("using order = %s\n", order);
						int nr = 0;
						for (;;) {
							bb.clear();
							nr = bis.read(ba);
							if (DEBUG) System.out.printf("A nr=%d\n", nr);
							// A single read must deliver all four bytes; a short read counts as an
							// error.
							if (nr != 4) throw new Exception ("can't read length field");
							n += nr;
							int l = bb.getInt();
							if (DEBUG) System.out.printf("len=%d\n", l);
							if (l == 0) {
								bis.close();
								bis = null;
								// The count covers the header, the separator, every length field,
								// every record and the zero terminator.
								return n;
							}
							bytes = new byte[l];
							nr = bis.read(bytes);
							if (DEBUG) System.out.printf("B nr=%d\n", nr);
							if (nr != l) throw new Exception ("can't read record");
							n += nr;
							T t = factory.build(bytes, order, cset);
							list.add(t);
						}
					}
					nb = 0;
				}
				else ++nb;
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			n = -1;
			if (bis != null) {
				try { bis.close(); bis = null; } catch (Exception e1) {}
			}		
		}
		return n;
	}


}
