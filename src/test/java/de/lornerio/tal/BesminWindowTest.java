/*
 * Starts the Besmin window once for all tests, on a copy of the tables in a static temporary
 * folder, and drives it from the test thread. Every read or change of a node goes through fx,
 * which runs it on the FX thread and waits for the result. Nodes are found by walking the scene
 * graph, including scroll-pane and tab contents. Fields are found by id, other controls by their
 * position in that walk. Each test starts from the defaults but still sees runs left by earlier
 * tests, since the window is shared.
 */
package de.lornerio.tal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.lornerio.fxutil.CheckedTextField;
import de.lornerio.fxutil.ProgressButton;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

/** The window jobs, in the window that Besmin.main opens without a -- option (under Xvfb). */
class BesminWindowTest {

	/**
	 * Static, so the base folder lives as long as the one window that all tests use.
	 */
	@TempDir
	static Path tmp;
	static Stage stage;

	@BeforeAll
	static void start() throws Exception {
		// The base folder holds a copy of the tables, so that Save writes its log beside it in tmp.
		Path base = BesminCommandLineTest.copyOfMaxima(tmp);
		// main returns while the window opens on the FX thread, so the loop polls up to 100 times,
		// 100 ms apart, for the first Stage.
		Besmin.main(new String[] { base.toString() });
		for (int i = 0; i < 100 && stage == null; i++) {
			stage = fx(() -> (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage).findFirst().orElse(null));
			Thread.sleep(100);
		}
	}

	static <T> T fx(Callable<T> c) throws Exception {
		CompletableFuture<T> f = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				f.complete(c.call());
			} catch (Throwable e) {
				f.completeExceptionally(e);
			}
		});
		// Waits at most 10 s. An exception thrown on the FX thread comes back wrapped in an
		// ExecutionException.
		return f.get(10, TimeUnit.SECONDS);
	}

	static <T extends Node> List<T> all(Class<T> type) throws Exception {
		return fx(() -> nodes(stage.getScene().getRoot()).filter(type::isInstance).map(type::cast).toList());
	}

	static Stream<Node> nodes(Node n) {
		// Walks depth first, each node before its children. ScrollPane content and the content of
		// every tab are added explicitly, so fields on tabs that are not shown are found too.
		Stream<Node> kids = (n instanceof Parent p) ? p.getChildrenUnmodifiable().stream().flatMap(BesminWindowTest::nodes) : Stream.empty();
		if (n instanceof javafx.scene.control.ScrollPane sp && sp.getContent() != null)
			kids = Stream.concat(kids, nodes(sp.getContent()));
		if (n instanceof javafx.scene.control.TabPane tp)
			kids = Stream.concat(kids, tp.getTabs().stream().flatMap(t -> nodes(t.getContent())));
		return Stream.concat(Stream.of(n), kids);
	}

	static CheckedTextField field(String id) throws Exception {
		// Throws NoSuchElementException when no field has that id.
		return all(CheckedTextField.class).stream().filter(f -> id.equals(f.getId())).findFirst().orElseThrow();
	}

	static void type(String id, String text) throws Exception {
		CheckedTextField f = field(id);
		fx(() -> {
			// Setting the text fires any listener on it, as typing would.
			f.setText(text);
			return null;
		});
	}

	static String text(String id) throws Exception {
		CheckedTextField f = field(id);
		return fx(f::getText);
	}

	static ProgressButton calculate() throws Exception {
		// The first ProgressButton in walk order is taken as the Calculate button.
		return all(ProgressButton.class).get(0);
	}

	static RadioButton side(int i) throws Exception {
		// Index 0 is the vq/zq side and index 1 the nf/nt side, as the form test checks.
		return all(RadioButton.class).get(i);
	}

	static void select(RadioButton rb) throws Exception {
		fx(() -> {
			rb.setSelected(true);
			return null;
		});
	}

	@SuppressWarnings("unchecked")
	static ListView<Besmin.Result> runs() throws Exception {
		return all(ListView.class).get(0);
	}

	/** Calculates with the inputs shown and waits until the run is in the list. */
	static void calculateAndWait() throws Exception {
		ListView<Besmin.Result> runs = runs();
		int n = fx(() -> runs.getItems().size());
		ProgressButton btn = calculate();
		// A disabled button would fire nothing, so the inputs shown must be valid.
		assertFalse(fx(btn::isDisabled));
		fx(() -> {
			btn.fire();
			return null;
		});
		// The list size before firing is the mark. Polling for up to 300 × 100 ms stops at the
		// first change, which must be exactly one new run.
		for (int i = 0; i < 300 && fx(() -> runs.getItems().size()) == n; i++)
			Thread.sleep(100);
		assertEquals(n + 1, fx(() -> runs.getItems().size()));
	}

	@BeforeEach
	void defaults() throws Exception {
		// The window is shared, so each test starts on the vq/zq side, with no run selected and
		// the standard inputs typed in again.
		select(side(0));
		ListView<Besmin.Result> runs = runs();
		fx(() -> {
			runs.getSelectionModel().clearSelection();
			return null;
		});
		for (String[] v : new String[][] { { "eq", "100" }, { "dq", "1" }, { "tq", "40" }, { "vq", "10" }, { "zq", "0" } })
			type(v[0], v[1]);
	}

	@Test
	void formShowsGermanLabelsTheSubstanceValueAndTheDerivedSide() throws Exception {
		assertTrue(fx(() -> stage.getTitle()).startsWith("BESMIN - Version 1.3.0"));
		Text title = all(Text.class).get(0);
		assertEquals("Bestimmung der Schornsteinhöhe", fx(title::getText));
		@SuppressWarnings("unchecked")
		ChoiceBox<String> substance = all(ChoiceBox.class).get(0);
		CheckedTextField sv = field("sv");
		fx(() -> {
			// Schwefeldioxid fills sv with 0,14 and locks it; "unbekannt" makes it editable again.
			substance.getSelectionModel().select("Schwefeldioxid");
			return null;
		});
		assertEquals("0,14", text("sv"));
		assertFalse(fx(sv::isEditable));
		fx(() -> {
			substance.getSelectionModel().select("unbekannt");
			return null;
		});
		assertTrue(fx(sv::isEditable));

		// The vq/zq side derives nf and nt; the nf/nt side derives vq and zq.
		assertEquals("24663", text("nf"));
		assertFalse(fx(field("nf")::isEditable));
		select(side(1));
		assertTrue(fx(field("nf")::isEditable));
		assertFalse(fx(field("vq")::isEditable));
		// From nf=30000 and nt=28000 the form must derive vq 12,16 and zq 0,0444.
		type("nf", "30000");
		type("nt", "28000");
		assertEquals("12,16", text("vq"));
		assertEquals("0,0444", text("zq"));
	}

	@Test
	void fieldChecksMarkAndDisableCalculate() throws Exception {
		CheckedTextField eq = field("eq");
		ProgressButton btn = calculate();
		// An empty text is invalid, and -1 parses but is rejected; either one disables Calculate.
		type("eq", "");
		assertTrue(fx(eq::isInvalid));
		assertTrue(fx(() -> eq.getStyleClass().contains("invalid")));
		assertTrue(fx(btn::isDisabled));
		type("eq", "-1");
		assertTrue(fx(eq::isRejected) && !fx(eq::isInvalid));
		assertTrue(fx(btn::isDisabled));
		type("eq", "100");
		assertFalse(fx(eq::isRejected) || fx(eq::isInvalid));
		assertFalse(fx(btn::isDisabled));

		// vq 60 and zq 0,1 parse but must be rejected.
		type("vq", "60");
		assertTrue(fx(field("vq")::isRejected));
		type("vq", "10");
		type("zq", "0,1");
		assertTrue(fx(field("zq")::isRejected));
		assertTrue(fx(btn::isDisabled));
		type("zq", "0");

		select(side(1));
		type("nf", "20000");
		// On the nf/nt side, an nt above nf is rejected.
		type("nt", "25000");
		assertTrue(fx(field("nt")::isRejected));
		assertTrue(fx(btn::isDisabled));
		type("nt", "20000");
		assertFalse(fx(btn::isDisabled));
	}

	@Test
	void calculateFillsTheTableTheResultAndTheRuns() throws Exception {
		ProgressButton btn = calculate();
		TextArea detail = all(TextArea.class).get(0);
		// The result field is the one CheckedTextField without an id.
		TextField result = all(TextField.class).stream().filter(f -> f instanceof CheckedTextField && f.getId() == null).findFirst().orElseThrow();
		double[] seen = { -1 };
		// Progress is drawn as the button's background, so each background change records the
		// largest progress seen; -1 means none was seen.
		btn.backgroundProperty().addListener((o, a, b) -> seen[0] = Math.max(seen[0], btn.getProgress()));
		calculateAndWait();
		assertTrue(seen[0] > 0, "progress on the button");
		String[] lines = fx(detail::getText).split("\n");
		// There must be one line per condition, with exactly one starred.
		assertEquals(25, lines.length);
		for (String l : lines)
			assertTrue(l.matches(" \\d,\\d +\\d+,\\d +\\d+,\\d +\\d+,\\d% +\\d+,\\d.*"), l);
		assertEquals(1, Stream.of(lines).filter(l -> l.endsWith("*")).count());
		assertTrue(fx(result::getText).trim().matches("\\d+,\\d"));
	}

	@Test
	void selectingARunRestoresItsInputsAndSaveWritesTheLog() throws Exception {
		calculateAndWait();
		// The second run uses the nf/nt side and other inputs, so restoring either run changes the
		// side and the values.
		select(side(1));
		type("tq", "80");
		type("nf", "40000");
		type("nt", "40000");
		calculateAndWait();
		ListView<Besmin.Result> runs = runs();
		int n = fx(() -> runs.getItems().size());
		TextArea detail = all(TextArea.class).get(0);
		String second = fx(detail::getText);

		fx(() -> {
			// n - 2 is the first of the two runs made here, since earlier tests may have added
			// runs before them.
			runs.getSelectionModel().select(n - 2);
			return null;
		});
		assertEquals("40,0", text("tq"));
		assertEquals("10,00", text("vq"));
		assertTrue(fx(side(0)::isSelected));
		assertFalse(second.equals(fx(detail::getText)));
		fx(() -> {
			runs.getSelectionModel().select(n - 1);
			return null;
		});
		assertEquals("80,0", text("tq"));
		assertEquals("40000", text("nf"));
		assertTrue(fx(side(1)::isSelected));
		assertEquals(second, fx(detail::getText));

		// Save writes into the log folder beside the base folder in tmp. The name besmin(1).log is
		// expected because only this test saves.
		File log = tmp.resolve("log").toFile();
		javafx.scene.control.Button save = all(javafx.scene.control.Button.class).stream()
				.filter(b -> "Speichern".equals(b.getText())).findFirst().orElseThrow();
		fx(() -> {
			save.fire();
			return null;
		});
		List<String> lines = Files.readAllLines(new File(log, "besmin(1).log").toPath());
		// Every run in the list, including those of earlier tests, gives one line starting with
		// the substance "unbekannt".
		assertEquals(n, lines.stream().filter(l -> l.startsWith("unbekannt ")).count(), lines.toString());
		assertTrue(lines.stream().anyMatch(l -> l.matches("unbekannt .* 80 .* 40000 +40000 .*")), lines.toString());
	}

	@Test
	void languageMenuOnTheTitleSavesTheChoice() throws Exception {
		Text title = all(Text.class).get(0);
		fx(() -> {
			// A context-menu request on the title must open the language menu as a window of its
			// own.
			Event.fireEvent(title, new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 5, 5, 5, 5, false, null));
			return null;
		});
		ContextMenu menu = fx(() -> (ContextMenu) Window.getWindows().stream().filter(w -> w instanceof ContextMenu).findFirst().orElseThrow());
		assertEquals(List.of("de", "en"), fx(() -> menu.getItems().stream().map(MenuItem::getText).toList()));
		File settings = new File(new File(Besmin.class.getProtectionDomain().getCodeSource().getLocation().toURI()), ".besmin");
		try {
			fx(() -> {
				menu.getItems().get(1).fire();
				return null;
			});
			// Choosing en stores the locale in .besmin beside the classes; the finally block
			// removes it so that later runs stay German.
			assertTrue(Files.readString(settings.toPath()).contains("<entry key=\"besmin.locale\">en</entry>"));
		} finally {
			Files.deleteIfExists(settings.toPath());
		}
		// The window keeps its language until the next start.
		assertEquals("Bestimmung der Schornsteinhöhe", fx(title::getText));
	}
}
