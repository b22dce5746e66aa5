/*
 * Runs Besmin.main in this JVM with System.out captured, or in a child JVM where the run exits or
 * leaves static state behind. The first argument is always the repository root or a temporary copy
 * of its maxima tables. Helpers pull the 25 condition rows (star, hb, heff) and a labelled result
 * out of the printed text and check the decimal separator of the language. The tests cover the
 * height and its monotony, normal volume flows, input errors, help, language, the pluris log,
 * damaged tables and heights beyond the tables.
 */
package de.lornerio.tal;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command-line jobs, through Besmin.main as a user runs it, with the repository's root as base folder. */
class BesminCommandLineTest {

	/**
	 * The working directory, which must be the repository root because the maxima tables are read
	 * from it.
	 */
	static final String ROOT = Path.of("").toAbsolutePath().toString();
	/**
	 * Group 1 is the star that marks the deciding condition, group 2 is hb and group 3 is heff.
	 * Each number is kept with its locale's separator for num.
	 */
	static final Pattern CONDITION = Pattern.compile("([* ]) kl=\\S+; ua=\\s*\\S+: hb=\\s*(\\S+); heff=\\s*(\\S+) .*");
	/**
	 * The standard inputs; tests build variants by replacing one option in this string.
	 */
	static final String AUFRUF = "--eq=100 --dq=1 --tq=40 --vq=10 --sv=0.14";

	@TempDir
	Path tmp;

	static String run(String args) {
		return run(ROOT, args);
	}

	/**
	 * The base folder goes first and the options are split on single spaces, so no value may hold
	 * a space. System.out is restored in finally even when main throws.
	 */
	static String run(String base, String args) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, UTF_8));
		try {
			List<String> all = new ArrayList<>(List.of(base));
			all.addAll(Arrays.asList(args.split(" ")));
			Besmin.main(all.toArray(String[]::new));
		} finally {
			System.setOut(old);
		}
		return out.toString(UTF_8);
	}

	/** Runs the program in a JVM of its own, for what ends in System.exit or leaves static state behind. */
	static String child(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), Besmin.class.getName()));
		cmd.addAll(List.of(args));
		// Errors go into the same stream. Reading it to the end before waitFor keeps the child
		// from blocking on a full pipe, and a non-zero exit fails with the output as message.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), UTF_8);
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	/**
	 * Lines that don't match CONDITION are skipped; each row is {1 if starred else 0, hb, heff},
	 * in output order.
	 */
	static List<double[]> conditions(String out, char sep) {
		List<double[]> rows = new ArrayList<>();
		for (String line : out.split("\\R")) {
			Matcher m = CONDITION.matcher(line);
			if (m.matches()) {
				rows.add(new double[] { m.group(1).equals("*") ? 1 : 0, num(m.group(2), sep), num(m.group(3), sep) });
			}
		}
		return rows;
	}

	static double num(String s, char sep) {
		// Fails on the other language's separator, then parses: with sep ',' the text "12,5" gives
		// 12.5, while "12.5" fails.
		assertFalse(s.indexOf(sep == ',' ? '.' : ',') >= 0, s);
		return Double.parseDouble(s.replace(sep, '.'));
	}

	static double result(String out, String label, char sep) {
		Matcher m = Pattern.compile(label + ": (\\S+) m").matcher(out);
		assertTrue(m.find(), out);
		return num(m.group(1), sep);
	}

	/** A base folder in dir with a copy of the tables. */
	static Path copyOfMaxima(Path dir) throws Exception {
		Path base = dir.resolve("base");
		Files.createDirectories(base.resolve("maxima"));
		// Files.list copies only the top-level files, and Files.copy without options fails on an
		// existing target, so call this once per dir.
		try (Stream<Path> files = Files.list(Path.of(ROOT, "maxima"))) {
			for (Path f : files.toList())
				Files.copy(f, base.resolve("maxima").resolve(f.getFileName()));
		}
		return base;
	}

	@Test
	void heightFromExitVelocity() {
		String out = run(AUFRUF);
		// Every condition must have heff above hb, and exactly one row must be starred. That row
		// must have the largest hb, and the reported height must equal it exactly.
		List<double[]> rows = conditions(out, ',');
		assertEquals(25, rows.size(), out);
		double[] star = rows.stream().filter(r -> r[0] == 1).findFirst().orElseThrow();
		assertEquals(1, rows.stream().filter(r -> r[0] == 1).count());
		for (double[] r : rows) {
			assertTrue(r[2] > r[1], out);
			assertTrue(r[1] <= star[1], out);
		}
		assertEquals(star[1], result(out, "Erforderliche Schornsteinhöhe", ','));
		assertTrue(out.contains("unbekannt"), out);

		// Without exit velocity there is no plume rise: heff is the height itself.
		for (double[] r : conditions(run(AUFRUF.replace("--vq=10", "--vq=0")), ','))
			assertEquals(r[1], r[2]);

		// A larger emission needs no lower stack in any condition, also where heff falls between the
		// two lowest Bausteine and the required heff lies between the two highest.
		List<double[]> less = conditions(run(AUFRUF.replace("--eq=100", "--eq=1500")), ',');
		// Both lists keep the same condition order, so index is compares the same condition.
		List<double[]> more = conditions(run(AUFRUF.replace("--eq=100", "--eq=1800")), ',');
		for (int is = 0; is < 25; is++)
			assertTrue(more.get(is)[1] >= less.get(is)[1], "condition " + is + ": " + less.get(is)[1] + " > " + more.get(is)[1]);
	}

	@Test
	void heightFromNormalVolumeFlows() {
		String out = run("--eq=100 --dq=1 --tq=40 --nf=30000 --nt=28000 --sv=0.14");
		// vq and zq are derived from nf and nt and printed in the source line.
		assertTrue(out.matches("(?s).*unbekannt +0,14 +1,00E\\+02 +1,0 +40 +12,\\d\\d +0,04\\d\\d +0,0000 +30000 +28000 .*"), out);
		assertEquals(25, conditions(out, ',').size());
		assertTrue(result(out, "Erforderliche Schornsteinhöhe", ',') > 6.0);
	}

	@Test
	void sourceParametersOnly() {
		// With -i only the source parameters are printed: vq 10,00, two zero columns, then nf and
		// nt, both 2466x since zq is not given.
		String out = run("-i --dq=1 --tq=40 --vq=10");
		assertTrue(out.contains("Quellparameter"), out);
		assertTrue(out.matches("(?s).* 10,00 +0,0000 +0,0000 +2466\\d +2466\\d .*"), out);
		assertFalse(out.contains("Erforderliche"), out);
	}

	@Test
	void inputErrorsAbort() {
		// Each case breaks one rule. The output must name it, say that the run was aborted and
		// hold no required height.
		String[][] cases = {
				{ "--xx=1 --eq=100 --vq=10 --sv=0.14", "Unbekannter Parameter: xx" },
				{ "--eq=abc --vq=10 --sv=0.14", "Der Wert von eq ist keine Zahl." },
				{ "--verbose --eq=100 --vq=10 --sv=0.14", "Unbekanntes Argument: --verbose" },
				{ "--eq=100 --tq=700 --vq=10 --sv=0.14", "Ungültiger Wert für 'tq' (700.0)" },
				{ "--eq=100 --dq=1 --vq=10", "Es fehlt der Wert 'sv'" },
				{ "--dq=1 --vq=10 --sv=0.14", "Es fehlt der Wert 'eq'" },
				{ "--eq=100 --vq=10 --nf=1000 --sv=0.14", "Entweder vq/zq oder nf/nt angeben" },
				{ "--eq=100 --dq=1 --nf=1000 --nt=2000 --sv=0.14", "nt darf nicht größer als nf sein." },
				{ "--eq=100 --dq=1 --tq=40 --nf=30000 --nt=20000 --sv=0.14", "kein Flüssigwasser zulässig" },
				{ "--eq=100 --dq=1 --tq=40 --vq=10 --zq=0.1 --sv=0.14", "kg/kg liegt nicht zwischen 0 und 0,04." },
		};
		for (String[] c : cases) {
			String out = run(c[0]);
			assertTrue(out.contains(c[1]), out);
			assertTrue(out.contains("abgebrochen"), out);
			assertFalse(out.contains("Erforderliche"), out);
		}
	}

	@Test
	void helpPrintsTheOptionsAndEnds() throws Exception {
		for (String h : new String[] { "--help", "-h", "?" }) {
			// This runs in a child JVM because help ends the program; the --eq=100 after the help
			// flag must not start a calculation.
			String out = child(ROOT, h, "--eq=100");
			assertTrue(out.contains("Aufruf: java -jar Besmin.jar") && out.contains("--log-pluris"), out);
			assertFalse(out.contains("Erforderliche"), out);
		}
	}

	@Test
	void languageFromOptionAndFromSettings() throws Exception {
		// An explicit en and an empty value must both give English text with '.' as separator.
		for (String lang : new String[] { "--language=en", "--language=" }) {
			String out = run(AUFRUF + " " + lang);
			assertEquals(25, conditions(out, '.').size(), out);
			result(out, "Required stack height", '.');
		}
		// The settings file lies beside Besmin's classes or jar. Because run stays in this JVM,
		// each main call must read the file anew, which the German output after the deletion
		// confirms.
		File settings = new File(new File(Besmin.class.getProtectionDomain().getCodeSource().getLocation().toURI()), ".besmin");
		Files.writeString(settings.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
				+ "<properties><entry key=\"besmin.locale\">en</entry></properties>\n");
		try {
			assertTrue(run(AUFRUF).contains("Required stack height: "));
		} finally {
			Files.delete(settings.toPath());
		}
		assertTrue(run(AUFRUF).contains("Erforderliche Schornsteinhöhe: "));
	}

	@Test
	void logPlurisWritesTheLogOfTheFirstCall() throws Exception {
		Path base = copyOfMaxima(tmp);
		// The log lands in the base folder. It holds the arguments of the first pluris call, one
		// per line, with the result line last.
		String out = child(base.toString(), "--eq=100", "--dq=1", "--tq=40", "--vq=10", "--sv=0.14", "--log-pluris");
		assertTrue(out.contains("Erforderliche Schornsteinhöhe"), out);
		List<String> log = Files.readAllLines(base.resolve("pluris.log"));
		assertTrue(log.contains("--hq=6.0") && log.contains("--ua=1.0"), log.toString());
		assertTrue(log.get(log.size() - 1).startsWith("Vq=10.000; Ts=40.00; Dh="), log.toString());

		Files.delete(base.resolve("pluris.log"));
		// Without --log-pluris no log may be written.
		child(base.toString(), "--eq=100", "--dq=1", "--tq=40", "--vq=10", "--sv=0.14");
		assertFalse(Files.exists(base.resolve("pluris.log")));
	}

	@Test
	void changedOrMissingTableStopsTheCalculation() throws Exception {
		Path base = copyOfMaxima(tmp);
		Path table = base.resolve("maxima/maxima-mv53rl050hq040.txt");
		// Changing every "e-0" alters the numbers, so the CRC check must refuse the file and name
		// it.
		Files.writeString(table, Files.readString(table).replace("e-0", "e-1"));
		String out = run(base.toString(), AUFRUF);
		assertTrue(out.contains("Datei verändert (CRC stimmt nicht): maxima/maxima-mv53rl050hq040.txt"), out);
		assertFalse(out.contains("Erforderliche"), out);

		// A missing table must also be named, and it must stop the run.
		Files.delete(table);
		out = run(base.toString(), AUFRUF);
		assertTrue(out.contains("maxima-mv53rl050hq040.txt"), out);
		assertFalse(out.contains("Erforderliche"), out);
	}

	@Test
	void heightsOutsideTheTables() {
		// A permitted concentration above every table value needs no effective height: 6 m.
		String out = run("--eq=0.001 --dq=1 --tq=40 --vq=10 --sv=10");
		assertEquals(25, conditions(out, ',').size(), out);
		for (double[] r : conditions(out, ','))
			assertEquals(6.0, r[1], out);
		// One below every table value gives 800 m, more than 250 m: shown as 999.9.
		out = run("--eq=100000 --dq=1 --tq=40 --vq=10 --sv=0.00005");
		assertEquals(999.9, result(out, "Erforderliche Schornsteinhöhe", ','), out);
	}

	@Test
	void requiredHeffMeetsTheTableHeights() throws Exception {
		// readMaxima returns null when every table loads.
		Besmin b = new Besmin(ROOT);
		assertEquals(null, b.readMaxima());
		List<String> lines = Files.readAllLines(Path.of(ROOT, "maxima/maxima-mv53rl050hq040.txt"));
		for (int is : new int[] { 0, 12, 24 }) {
			// The first space-separated field of line is + 1 of the hq040 table is passed as c.
			// That exact value must give heff 40, and a value 10 % higher must give a heff below
			// 40 but above 33.6.
			double c = Double.parseDouble(lines.get(is + 1).split(" ")[0]);
			assertEquals(40.0, b.requiredHeff(c, 5, is)[0], 1e-9);
			double he = b.requiredHeff(c * 1.1, 5, is)[0];
			assertTrue(he > 33.6 && he < 40.0, "" + he);
		}
	}
}
