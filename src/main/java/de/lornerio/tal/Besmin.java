/*
 * Computes a recommended stack height hb in a JavaFX window or from command-line arguments. main
 * loads the settings and the resource bundle. readMaxima then fills CRC-checked tables of
 * concentration maxima per unit emission, one per roughness, table height and wind/stability case.
 * For each of 25 cases, requiredHeff turns the allowed concentration per unit emission into a
 * required effective height. The ten-argument getHeight then searches the candidate heights in
 * vhb, asking pluris for the plume rise at each probe. The largest case height is the result, and
 * the View feeds the cases to a Work task one queue handshake at a time.
 */
package de.lornerio.tal;

import de.lornerio.fxutil.CheckedTextField;
import de.lornerio.fxutil.ProgressButton;
import de.lornerio.pluris.IBJpluris;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.CRC32;

import javafx.application.Platform;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Stage;

/**
 * Calculation of stack heights
 *
 */
public class Besmin {

    /**
     * Program name shown in the window title, the startup log line, the saved log header and the
     * comment of the settings file.
     */
    private static String my_name = "BESMIN";
    /**
     * Version string printed next to my_name in the title, the startup log and each saved history
     * file.
     */
    private static final String my_version = "1.3.0";

    // Resource handling

    /**
     * the built-in language
     */
    private static Locale rsLocale = Locale.GERMAN;

    /**
     * Set once in main from ResourceBundle.getBundle. Until then RB finds it null and returns the
     * "!name!" placeholder, so anything that builds text with RB, including the static strings of
     * View, must run after main has set it.
     */
    private static ResourceBundle crResource = null;

    /**
     * Directory that holds the maxima subdirectory. It is static, so the constructor replaces it
     * for every instance whenever it gets a non-null argument. saveHistory places its log
     * directory next to it, and the batch argument loop skips an argument equal to it.
     */
    private static String base = "./";

    /**
     * Switched on in main by any argument starting with "--" (other than --language) or equal to
     * "-i". It selects console mode instead of the window and makes pluris print one progress dot
     * per call.
     */
    private static boolean batch = false;

    /**
     * Locale for number formatting and for the locale-aware text fields. SetResourceLocale keeps
     * it equal to Locale.GERMAN only when the resource locale is that same constant, and uses
     * English otherwise.
     */
    private static Locale LOUT = Locale.GERMAN;

    /**
     * Changes only the locale and LOUT. The bundle is not reloaded, so the language of the running
     * program stays as main loaded it. The language menu in View uses this to write a new setting
     * and then restores the old locale at once.
     */
    private static void SetResourceLocale(Locale locale) {
        rsLocale = locale;
        /*
         * German number format only for German, English format otherwise
         */
        if (rsLocale == Locale.GERMAN)
            LOUT = Locale.GERMAN;
        else
            LOUT = Locale.ENGLISH;
    }

    private static void SetCurrentResourceBundle(ResourceBundle rb) {
        crResource = rb;
    }

    private static Locale GetResourceLocale() {
        return rsLocale;
    }

    private static ResourceBundle GetCurrentResourceBundle() {
        return crResource;
    }

    /**
     * Any failure of the lookup, a missing key or a null bundle, gives the key wrapped in
     * exclamation marks. For example, a missing "view_save" gives "!view_save!", and View.create
     * tests for the "!" to see whether the "bundles" key exists.
     */
    private static String RB(ResourceBundle rb, String name) {
        String s = "";
        try {
            s = rb.getString(name);
        } catch (Exception e) {
            s = "!" + name + "!";
        }
        return s;
    }

    /**
     * Looks the key up in the bundle set by main; before that the placeholder form comes back.
     */
    private static String RB(String name) {
        return RB(crResource, name);
    }

    // Input

    private static String names = "eq,dq,tq,vq,rq,lq,zq,sv,nt,nf,";

    /**
     * Maps localized substance labels to their reference values, which the View shows in mg/m³.
     * The LinkedHashMap keeps insertion order, so the choice box lists the entries in the order
     * initSvalues puts them. Lookups must use labels from the same bundle.
     */
    private static Map<String, Double> s_values;

    // Constants

    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Factor 3.6 between g/s and kg/h. Inputs in kg/h are divided by it to get the internal g/s,
     * and output multiplies back; for example 100 kg/h is stored as about 27.78 g/s.
     */
    private static final double GS2KGH = 3600.0 / 1000.0; // from g/s to kg/h
    /**
     * Volume flows nf and nt are kept per second internally and shown per hour. For example, 3600
     * m³/h in a field becomes 1.0 per second before it reaches IBJpluris.
     */
    private static final double H2S = 3600.0; // from per second to per hour

    /**
     * Default of break_factor. While break_factor is positive, pluris passes it as --break-factor
     * together with --const-ust.
     */
    private static final double BREAKFACTOR = 1.7;

    /**
     * NH is the number of maxima table heights in vhq and the number of maxima files per
     * roughness. NB is the number of candidate construction heights in vhb, and NR the number of
     * roughness values in vz0.
     */
    private static final int NH = 29;
    private static final int NB = 43;
    /**
     * NS sizes the third index of maxval and maxdev, but readMaxima stops each file after NN rows,
     * so indices from NN upward are never filled or read.
     */
    private static final int NS = 43;
    /**
     * Number of wind speed and stability class combinations that ua and kl map an index onto.
     * Every height calculation runs all of them.
     */
    private static final int NN = 25;
    private static final int NR = 9;

    /**
     * Heights above HQMAX are replaced by 999.9 in getHeight and in the View listener. HQMIN is
     * the first table height and the smallest height getHeight reports.
     */
    private static final double HQMAX = 250.0;
    private static final double HQMIN = 6.0;

    /**
     * Input ranges enforced by View.checkField and by the batch argument parser. The same limits
     * guard the derived vq and the liquid water value computed from nf and nt.
     */
    private static final double VQMIN = 0.0;
    private static final double VQMAX = 50.0;

    private static final double TQMIN = 10.0;
    private static final double TQMAX = 600.0;

    private static final double DQMIN = 0.0;
    private static final double DQMAX = 200.0;

    private static final double ZQMIN = 0.0;
    private static final double ZQMAX = 999.0;

    private static final double LQMIN = 0.0;
    /**
     * Upper limit for the liquid water content that IBJpluris.GetNfNt and GetVqZq return in their
     * third element; larger values mark lq as invalid.
     */
    private static final double LQMAX = 0.04;

    /**
     * A required effective height at or above HEMAX skips the plume search, and getHeight stores
     * HEMAX itself as hs.
     */
    private static final double HEMAX = 800.0;

    /**
     * Z0 and Z0i must agree: vz0[5] is 0.5. Every calculation runs with roughness index Z0i, while
     * checkPlumeData verifies the files named with Z0. metvers enters the file names as
     * 10*metvers, so with Z0 and hq 6.0 the format gives "mv53rl050hq006".
     */
    private static final double Z0 = 0.5;
    private static final int Z0i = 5;
    private static final double metvers = 5.3;

    // The reference values for windspeed, stability class and roughness

    private static final double ua9[] = new double[] { 1.0, 1.5, 2.0, 3.0, 4.5, 6.0, 7.5, 9.0, 12.0 };
    private static final double kl6[] = new double[] { 1.0, 2.0, 3.1, 3.2, 4.0, 5.0 };
    private static final double[] vz0 = new double[] { 0.01, 0.02, 0.05, 0.1, 0.2, 0.5, 1.0, 1.5, 2.0 };
    /**
     * vhq holds the NH heights of the maxima files, and vhb the NB candidate construction heights
     * searched by getHeight; both are filled in the static block below.
     */
    private static final double vhq[] = new double[NH];
    private static final double vhb[] = new double[NB];

    static {
        // vhq starts 6, 8 and then grows by a factor 2^(1/4) from 10. The third entry is 10, the
        // fourth 11.89 (file "hq012"), and the last is 10*2^6.5, about 905 (file "hq905"),
        // matching PLUME_LIST.
        vhq[0] = HQMIN;
        vhq[1] = 8.0;
        for (int ih = 0; ih < vhq.length - 2; ih++) {
            vhq[ih + 2] = 10.0 * Math.pow(2.0, ih * 0.25);
        }
        // vhb starts 6, 7, 8, 9 and then grows by a factor 2^(1/8) from 10. Index 12 is 20 and the
        // last, index 42, is 10*2^4.75, about 269.
        vhb[0] = 6.0;
        vhb[1] = 7.0;
        vhb[2] = 8.0;
        vhb[3] = 9.0;
        for (int ib = 0; ib < vhb.length - 4; ib++) {
            vhb[ib + 4] = 10.0 * Math.pow(2.0, ib * 0.125);
        }
    }

    /**
     * Filled by the nine-argument getHeight with one formatted line per case, the chosen case
     * marked "* ". Batch main prints these lines after the result.
     */
    private final List<String> infos = new ArrayList<>();
    /**
     * Per-instance slots for the 25 case results. The nine-argument getHeight fills it. In the
     * View, run pre-fills it with input-only entries that Work iterates, and the value listener
     * replaces them as cases finish.
     */
    private final Result results[] = new Result[NN];

    /**
     * Set true only by the nine-argument getHeight. The first pluris call after that clears it, so
     * with print_pluris_log just that call keeps the IBJpluris log and dmn output.
     */
    private static boolean first_pluris_call;

    /**
     * Set by the batch argument --log-pluris; pluris then leaves out --skip-log and --skip-dmn on
     * the first call of a run.
     */
    private static boolean print_pluris_log = false;

    /**
     * When true, pluris adds --skip-stacktip-downwash to every IBJpluris call.
     */
    private static boolean skip_stacktip_downwash = false;

    private static double break_factor = BREAKFACTOR;

    /**
     * --gamu is passed only while zgamu is zero or more. The initial -1 keeps it off; the values
     * are then written with English decimals as "zgamu;gamu".
     */
    private static double gamu = Double.NaN, zgamu = -1d;

    /**
     * chk turns on the trace printouts in the height search and the file message in saveHistory;
     * prn turns on the start and finish timestamps of a GUI run.
     */
    private static boolean chk = false;

    private static boolean prn = true;

    /*
     * These are the maxima read from the data files: One data-file per value of hq
     * and roughness, containing 25 rows with <max> <dev> separated by blanks or
     * commas.
     */
    private double maxval[][][];
    /**
     * Indexed [roughness][table height][case]. readMaxima sets a roughness row of maxval to null
     * when the highest-height file for it is missing, while maxdev keeps its zero row.
     */
    private double maxdev[][][];

    /**
     * Enables stack traces for failures while reading or writing the settings file.
     */
    private static boolean DEBUG = false;

    // default list of available languages
    private static String Bundles = "de en";

    /**
     * maxima file-names plus CRC values
     */
    private static final String[] PLUME_LIST = new String[] { //
            "maxima/maxima-mv53rl050hq006.txt|e9867de5", //
            "maxima/maxima-mv53rl050hq008.txt|2b5d80cc", //
            "maxima/maxima-mv53rl050hq010.txt|5ca6a392", //
            "maxima/maxima-mv53rl050hq012.txt|8100c5b5", //
            "maxima/maxima-mv53rl050hq014.txt|394b1709", //
            "maxima/maxima-mv53rl050hq017.txt|432de576", //
            "maxima/maxima-mv53rl050hq020.txt|5ac8b3db", //
            "maxima/maxima-mv53rl050hq024.txt|e6b2a293", //
            "maxima/maxima-mv53rl050hq028.txt|f1cd2c71", //
            "maxima/maxima-mv53rl050hq034.txt|90f1d7c1", //
            "maxima/maxima-mv53rl050hq040.txt|b3471a1f", //
            "maxima/maxima-mv53rl050hq048.txt|bb87d751", //
            "maxima/maxima-mv53rl050hq057.txt|7cf78823", //
            "maxima/maxima-mv53rl050hq067.txt|c93a8395", //
            "maxima/maxima-mv53rl050hq080.txt|846e03e0", //
            "maxima/maxima-mv53rl050hq095.txt|2e8f93ed", //
            "maxima/maxima-mv53rl050hq113.txt|adc7c19e", //
            "maxima/maxima-mv53rl050hq135.txt|1aeb0903", //
            "maxima/maxima-mv53rl050hq160.txt|1c80b936", //
            "maxima/maxima-mv53rl050hq190.txt|1f9b8d67", //
            "maxima/maxima-mv53rl050hq226.txt|c4678a60", //
            "maxima/maxima-mv53rl050hq269.txt|ca5d17fd", //
            "maxima/maxima-mv53rl050hq320.txt|9b66d8ec", //
            "maxima/maxima-mv53rl050hq381.txt|775ef1f3", //
            "maxima/maxima-mv53rl050hq453.txt|14e72bf5", //
            "maxima/maxima-mv53rl050hq538.txt|323ffb92", //
            "maxima/maxima-mv53rl050hq640.txt|bab9241f", //
            "maxima/maxima-mv53rl050hq761.txt|2e696a78", //
            "maxima/maxima-mv53rl050hq905.txt|8d3b4dc4" //
    };

    /**
     * Allocates zeroed tables of NR x NH x NS doubles each; readMaxima must succeed before any
     * height is computed from them.
     */
    public Besmin(String base_dir) {
        if (base_dir != null) {
            base = base_dir;
        }

        maxval = new double[NR][NH][NS];
        maxdev = new double[NR][NH][NS];
    }

    /**
     * Returns null on success, otherwise a message for the console. checkPlumeData runs first, so
     * a changed or missing verified file throws and nothing is loaded. Each roughness row whose
     * largest-height file exists must supply NN data rows in every one of its NH files.
     */
    public String readMaxima() {

        String msg = null;
        // Turns false once any file supplies NN rows. If none did, error_nodata replaces whatever
        // message was set, including one from a caught exception.
        boolean empty = true;

        try {
            checkPlumeData(base);

            for (int ir = 0; ir < NR; ir++) {

                /*
                 * If the highest value file does not exist, we skip this section
                 */

                double z0 = vz0[ir];
                // Probes for the file of the largest height of this roughness and loads the row
                // only when it exists.
                double hq = vhq[NH - 1];
                // For z0 0.01 the name part is "mv53rl001hq905"; each component is a rounded
                // number padded with zeros.
                String dn = String.format("mv%02.0frl%03.0fhq%03.0f", 10 * metvers, 100 * z0, hq);
                File g = new File(base, "maxima/maxima-" + dn + ".txt");
                if (g.exists()) {

                    for (int ih = 0; ih < NH; ih++) {

                        hq = vhq[ih];
                        dn = String.format("mv%02.0frl%03.0fhq%03.0f", 10 * metvers, 100 * z0, hq);
                        g = new File(base, "maxima/maxima-" + dn + ".txt");
                        // A missing file for a lower height of a present row throws here and ends
                        // the whole read through the catch below.
                        List<String> list = Files.readAllLines(g.toPath());
                        int is = 0;
                        for (String line : list) {

                            // If the file line starts with - skip it

                            if (line.startsWith("-"))
                                continue;
                            line = line.trim();

                            // if the file line is empty skip it

                            if (line.length() == 0)
                                continue;

                            // split the line by any whitespace or comma

                            String ss[] = line.split("[\\s,]+");
                            // Each data row gives the maximum and its deviation as the first two
                            // tokens, split on whitespace or commas; rows with fewer than two
                            // tokens throw.
                            maxval[ir][ih][is] = Double.parseDouble(ss[0].trim().replace(',', '.'));
                            maxdev[ir][ih][is] = Double.parseDouble(ss[1].trim().replace(',', '.'));
                            // Stops after NN data rows, so lines beyond the 25th do not count.
                            if (++is == NN) {
                                // silently ignore following lines
                                empty = false;
                                break;
                            }
                        }
                        // make sure we got enough values
                        if (is != NN) {
                            // Returns at once with the file name; tables already read stay filled,
                            // later ones stay zero.
                            return RB("error_missing_values") + " " + dn;
                        }
                    }
                } else {
                    // Marks this roughness as absent; requiredHeff would then fail for it, and
                    // getHeight turns that failure into a null result.
                    maxval[ir] = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
            // The message is kept only if some earlier file was fully read; otherwise the empty
            // check below replaces it.
            msg = "*** " + e.toString();
        }

        if (empty) {
            msg = RB("error_nodata");
        }

        return msg;
    }

    /**
     * Must run after main has loaded the bundle, since the keys are localized labels, and before
     * View.create, which lists the keys. "unknown" maps to 1.0 and is the only entry the View lets
     * the user edit.
     */
    public static void initSvalues() {
        s_values = new LinkedHashMap<>();
        s_values.put(RB("unknown"), 1.000);
        s_values.put(RB("arsenic"), 0.00016);
        s_values.put(RB("benzoapyrene"), 0.000026);
        s_values.put(RB("benzol"), 0.005);
        s_values.put(RB("lead"), 0.0025);
        s_values.put(RB("cadmium"), 0.00013);
        s_values.put(RB("chlorine"), 0.09);
        s_values.put(RB("hydrogen_chloride"), 0.1);
        s_values.put(RB("hydrogen_fluoride"), 0.0018);
        s_values.put(RB("formaldehyde"), 0.025);
        s_values.put(RB("carbon_monoxide"), 7.5);
        s_values.put(RB("nickel"), 0.00052);
        s_values.put(RB("particles"), 0.08);
        s_values.put(RB("quartz_particles"), 0.005);
        s_values.put(RB("mercury"), 0.00013);
        s_values.put(RB("sulphur_dioxide"), 0.14);
        s_values.put(RB("hydrogen_sulphide"), 0.003);
        s_values.put(RB("nitrogen_dioxide"), 0.10);
        s_values.put(RB("thallium"), 0.00026);
        s_values.put(RB("substances") + "-5.2.2-I", 0.005);
        s_values.put(RB("substances") + "-5.2.2-II", 0.05);
        s_values.put(RB("substances") + "-5.2.2-III", 0.1);
        s_values.put(RB("substances") + "-5.2.5-C", 0.1);
        s_values.put(RB("substances") + "-5.2.5-I", 0.05);
        s_values.put(RB("substances") + "-5.2.5-II", 0.1);
        s_values.put(RB("substances") + "-5.2.7-I", 0.00005);
        s_values.put(RB("substances") + "-5.2.7-II", 0.0005);
        s_values.put(RB("substances") + "-5.2.7-III", 0.005);
    }

    /**
     * the 9 values of ua
     * 
     * @param seq0
     * @return
     */
    public static double ua(int seq0) {
        // Cases 0 to 2 use the first three speeds, cases 3 to 6 the first four, and cases 7 to 24
        // cycle through all nine twice. For example, case 16 gives (16-7)%9 = 0, so 1.0 m/s, and
        // case 24 gives 8, so 12.0 m/s.
        if (seq0 < 3)
            return ua9[seq0];
        if (seq0 < 7)
            return ua9[seq0 - 3];
        return ua9[(seq0 - 7) % 9];
    }

    /**
     * the 25 values of kl
     * 
     * @param seq0
     * @return
     */
    public static double kl(int seq0) {
        // Cases 0 to 2 give class 1.0, cases 3 to 6 give 2.0, cases 7 to 15 give 3.1 and cases 16
        // to 24 give 3.2. For example, case 16 gives index 2+9/9 = 3. With ua this yields 3+4+9+9
        // = 25 combinations.
        if (seq0 < 3)
            return kl6[0];
        if (seq0 < 7)
            return kl6[1];
        return kl6[2 + (seq0 - 7) / 9];
    }

    /**
     * Assemble the command for Pluris, do the call and return the parsed output.
     * 
     * @param wrk - The home directory of Besmin
     * @param z0  - roughness
     * @param d0  - displacement height
     * @param ha
     * @param ua
     * @param kl
     * @param hq
     * @param dq
     * @param vq
     * @param tq
     * @param zq
     * @return null or {Vq, Ts, Dh}
     */
    public static double[] pluris(File wrk, double z0, double d0, double ha, double ua, double kl, double hq, double dq,
            double vq, double tq, double zq) {

        // Stays null unless a line of the expected "Vq=...; Ts=...; Dh=...; ..." shape is read;
        // getHeff treats null as failure.
        double[] plr = null; // {Vq, Ts, Dh}
        List<String> args = new ArrayList<>();

        try {

            // The first argument is the working directory passed through from getHeff, followed by
            // named options.
            args.add(wrk.toString());
            args.add("--z0=" + z0);
            args.add("--d0=" + d0);
            args.add("--ha=" + ha);
            args.add("--ua=" + ua);
            // Maps the class values onto integers: 1.0 gives 1, 2.0 gives 2, 3.1 gives 3, and 3.2
            // gives 3+1 = 4 because it is above 3.11.
            args.add("--ki=" + ((int) kl + (kl > 3.11 ? 1 : 0)));
            args.add("--hq=" + hq);
            args.add("--dq=" + dq);
            args.add("--uq=" + vq);
            args.add("--tq=" + tq);
            args.add("--zq=" + zq);
            // The --sc option receives the stack diameter again.
            args.add("--sc=" + dq);
            args.add("--se=50000");
            args.add("--sd=0.01");
            args.add("--verbose=1");
            args.add("--stop-at-finalrise");
            args.add("--skip-graph");
            // Log and dmn output are kept only when the user asked for them and this is the first
            // call of the run.
            if (!print_pluris_log || !first_pluris_call) {
                args.add("--skip-log");
                args.add("--skip-dmn");
            }
            if (skip_stacktip_downwash)
                args.add("--skip-stacktip-downwash");

            // A positive break factor also switches on --const-ust; zero or less omits both
            // options.
            if (break_factor > 0.0) {
                args.add("--break-factor=" + break_factor);
                args.add("--const-ust");
            }
            if (zgamu >= 0.0) {
                args.add("--gamu=" + String.format(Locale.ENGLISH, "%1.1f;%1.5f", zgamu, gamu));
            }

            // Progress indicator in batch mode
            if (batch) {
                System.out.print(".");
                System.out.flush();
            }

            // Cleared after the options are built, so only this call used the first-call setting.
            if (first_pluris_call) {
                first_pluris_call = false;
            }

            PipedWriter piw = new PipedWriter();
            PrintWriter pw = new PrintWriter(piw);
            // The printer is set on the IBJpluris class itself, so each call installs its own pipe
            // before starting the run that writes to it.
            IBJpluris.setPrinter(pw);

            // IBJpluris.main writes on this new thread while the current thread reads the pipe, so
            // output is consumed as it is produced.
            Thread thread = new Thread(() -> {
                IBJpluris.main(args.toArray(String[]::new));
            });
            // The reader is connected before the thread starts, so output written at once has a
            // connected pipe to go to.
            PipedReader pir = new PipedReader(piw);
            BufferedReader br = new BufferedReader(pir);
            thread.start();
            String line = null;
            // Reads until the pipe reports end of stream; if several result lines appear, the last
            // one parsed wins.
            while (null != (line = br.readLine())) {

                // The line is split on a semicolon plus one whitespace character and must give
                // exactly four parts. The first three must carry the prefixes Vq=, Ts= and Dh=; a
                // decimal comma is accepted, so "Dh=42,7" parses as 42.7.
                if (line.startsWith("Vq=")) {

                    /*
                     * Collect the plume data from the program output
                     */

                    String ss[] = line.trim().split(";\\s");
                    if (ss.length == 4) {
                        // ok
                    } else {
                        throw new Exception(RB("error_pluris_1") + " " + line);
                    }

                    if (!ss[1].startsWith("Ts=")) {
                        throw new Exception(RB("error_pluris_2") + " " + line);
                    }

                    if (!ss[2].startsWith("Dh=")) {
                        throw new Exception(RB("error_pluris_3") + " " + line);
                    }

                    plr = new double[3];
                    plr[0] = Double.parseDouble(ss[0].substring(3).trim().replace(',', '.'));
                    plr[1] = Double.parseDouble(ss[1].substring(3).trim().replace(',', '.'));
                    plr[2] = Double.parseDouble(ss[2].substring(3).trim().replace(',', '.'));
                }
            }

        } catch (Exception e) {
            // Any failure, including the format exceptions thrown above, gives null for the
            // caller.
            e.printStackTrace(System.out);
            plr = null;
        }

        return plr;
    }

    /**
     * Calls getHeight for each of the 25 conditions
     * 
     * @param ha    - building height
     * @param eq    - emission rate
     * @param dq    - stack diameter
     * @param tq    - exit temperature
     * @param vq    - exit velocity
     * @param zq    - water vapor
     * @param sv    - health value
     * @param sn    - substance name
     * @param ir    - roughness index
     * @return
     */
    public Result getHeight(double ha, double eq, double dq, double tq, double vq, double zq, double sv, String sn,
            int ir) {

        // Lets the first pluris call of this calculation honour print_pluris_log.
        first_pluris_call = true;

        for (int is = 0; is < NN; is++) {
            results[is] = null;
        }

        // Runs the ten-argument getHeight per case. The first failure returns null, leaving the
        // later slots null.
        for (int is = 0; is < NN; is++) {
            Result r = getHeight(ha, eq, dq, tq, vq, zq, sv, sn, ir, is);
            if (r == null) {
                return null;
            }

            // Heights above HQMAX are shown as 999.9.
            if (r.hs > HQMAX)
                r.hs = 999.9;

            results[is] = r;
        }

        // return the biggest height

        double hmin = 0.0;
        int imin = 0;
        Result rmin = null;

        for (int is = 0; is < NN; is++) {
            Result r = results[is];
            double h = r.hs;
            if (h > hmin) {
                hmin = h;
                imin = is;
                rmin = r;
            }
        }

        infos.clear();

        for (int is = 0; is < NN; is++) {
            Result r = results[is];
            // de is a fraction and is printed as a percentage.
            infos.add(String.format(LOUT, "%skl=%1.1f; ua=%4.1f: hb=%5.1f; heff=%5.1f (%4.1f%%)", //
                    is == imin ? "* " : "  ", kl(is), ua(is), r.hs, r.he, 100 * r.de));
        }

        return rmin;
    }

    /**
     * Finds the height between h0 and h1 at which cs times h squared equals c times h squared
     * interpolated linearly along h, treating c*h² as linear between the bracket points. The
     * quadratic in the fraction a takes its larger root. Example: h0=10, c0=4, h1=20, c1=1, cs=2
     * gives p=2, q=-1, a=0.414 and thus 14.14, where 2*14.14² = 400.
     */
    private double interpol(double h0, double c0, double h1, double c1, double cs) {
        double z0 = c0 / cs;
        double z1 = c1 / cs;
        double d = h1 - h0;
        double p = (2 * h0 * d - z1 * h1 * h1 + z0 * h0 * h0) / (d * d);
        double q = h0 * h0 * (1 - z0) / (d * d);
        double a = -p / 2.0 + Math.sqrt(p * p / 4.0 - q);
        return h0 + a * d;
    }

    /**
     * Determine the maximum heff from the data
     * 
     * @param sq
     * @param ir
     * @param is
     * @return
     */
    public double[] requiredHeff(double sq, int ir, int is) {

        if (chk) {
            System.out.printf(LOUT, "requiredHeff(%9.3e, %d, %d)%n", sq, ir, is);
        }

        int k0 = 0;
        double c0 = maxval[ir][k0][is];
        double d0 = maxdev[ir][k0][is];
        // Even the lowest table height has a maximum below the allowed value, so no effective
        // height is needed and 0 is returned.
        if (sq > c0) {
            return new double[] { 0.0, d0 };
        }

        int k1 = NH - 1;
        double c1 = maxval[ir][k1][is];
        double d1 = maxdev[ir][k1][is];
        // Even the highest table height exceeds the allowed value, so that height (about 905) is
        // returned as the required effective height.
        if (sq < c1) {
            return new double[] { vhq[k1], d1 };
        }

        while (k1 > k0 + 1) {
            int k = (k0 + k1) / 2;
            double c = maxval[ir][k][is];
            if (c <= sq) {
                k1 = k;
                c1 = c;
            } else {
                k0 = k;
                c0 = c;
            }
        }

        double h0 = vhq[k0];
        double h1 = vhq[k1];

        // c0 and c1 are the bracket maxima with c0 > sq >= c1; interpol places heff between their
        // heights.
        double he = interpol(h0, c0, h1, c1, sq);

        // Determine the dev from heff alone

        d0 = maxdev[ir][k0][is];
        d1 = maxdev[ir][k1][is];

        // The deviation is interpolated linearly in concentration, not in height.
        double de1 = d0 + (d1 - d0) * (sq - c0) / (c1 - c0);

        if (chk) {
            System.out.printf(LOUT,
                    "requiredHeff: k0=%d, h0=%1.1f, k1=%d, h1=%1.1f, heff=%1.1f (%04.1f%%), c0=%9.3e, c1=%9.3e, sq=%9.3e%n",
                    k0, h0, k1, h1, he, 100 * de1, c0, c1, sq);
        }

        return new double[] { he, de1 };
    }

    /**
     * Calculate the heights for a baustein hb and a given stack
     * 
     * @param ha -
     * @param eq - emission rate
     * @param dq - stack diameter
     * @param tq - exit temperature
     * @param vq - exit velocity
     * @param zq - water vapor
     * @param sv - health value
     * @param ir - index of the rauhigkeit value
     * @param is - index of the windspeed value
     * @return a Result instance, from which heff and dev can be calculated
     */
    public Result getHeight(double ha, double eq, double dq, double tq, double vq, double zq, double sv, String sn,
            int ir, int is) {

        // sv in mg/m³ becomes g/m³, divided by eq in g/s, the allowed concentration per unit
        // emission. For example, sv 0.14 and eq 27.78 g/s (100 kg/h) give about 5.04e-6.
        double sq = 0.001 * sv / eq;

        Result result = new Result(eq, dq, tq, vq, zq, sv, sn, ir, is);
        double hreq, dreq, hs;

        try {

            double hd[] = requiredHeff(sq, ir, is);
            hreq = hd[0];
            dreq = hd[1];

            // A required effective height below 6 m, including 0 when none is needed, is met by
            // the smallest height HQMIN.
            if (hreq < HQMIN) {
                return result.insert(HQMIN, hreq, dreq);
            }
            // Required effective heights of 800 m or more store 800 as hs, which the callers then
            // show as 999.9.
            if (hreq >= HEMAX) {
                return result.insert(HEMAX, hreq, dreq);
            }

            // Make sure there is a bracket in the hb table
            // k0 is the (highest) index of hb with heff <= hreq
            // k1 = k0 + 1 is the (lowest) index of hb with heff > hreq

            int k0 = 0;
            // Each getHeff probe runs one IBJpluris calculation and gives candidate height plus
            // plume rise.
            double h0 = getHeff(ha, dq, tq, vq, zq, ir, is, k0);
            double h1 = getHeff(ha, dq, tq, vq, zq, ir, is, k0 + 1);

            if (chk) {
                System.out.printf(LOUT, "getHeight: h[0]=%1.1f,  h[1]=%1.1f%n", h0, h1);
            }

            // If the effective height rises over the first two candidates and the first already
            // reaches hreq, the smallest candidate of 6 m is enough.
            if (h1 > h0 && h0 >= hreq) {
                return result.insert(vhb[k0], hreq, dreq);
            }

            // The tallest candidate, about 269 m, is tried next. If even it stays below hreq, that
            // height is returned and later shown as 999.9.
            int km = NB - 1;
            double hm = getHeff(ha, dq, tq, vq, zq, ir, is, km);
            if (chk) {
                System.out.printf(LOUT, "getHeight: hm=%1.1f%n", hm);
            }

            if (hm < hreq) {
                return result.insert(vhb[km], hreq, dreq);
            }

            int k1;

            // When the effective height does not rise between the first two candidates, bisection
            // could pick the wrong bracket. Instead it scans down from the top to the first
            // candidate whose heff is at most hreq. If none is found, k0 ends at -1.
            if (!(h1 > h0)) {
                k1 = km;
                h1 = hm;
                k0 = k1 - 1;
                while (k0 >= 0) {
                    h0 = getHeff(ha, dq, tq, vq, zq, ir, is, k0);
                    if (h0 <= hreq) {
                        break;
                    }
                    h1 = h0;
                    k1 = k0;
                    k0--;
                }
            } else {

                /*
                 * Here we know hm >= hreq
                 */

                k1 = km;
                h1 = hm;

                // Here heff at k0 is below hreq and heff at the top is at least hreq. Bisection
                // keeps that bracket and needs about six more IBJpluris runs for the 43
                // candidates.
                while (k1 > k0 + 1) {
                    int k = (k0 + k1) / 2;
                    double h = getHeff(ha, dq, tq, vq, zq, ir, is, k);
                    if (h > hreq) {
                        k1 = k;
                        h1 = h;
                    } else {
                        k0 = k;
                        h0 = h;
                    }
                }
            }

            // Interpolate a Baustein-Height hs between vhb[k0] and vhb[k1]

            if (k0 < 0) {
                // The downward scan found no candidate with heff at or below hreq, so the smallest
                // candidate is taken.
                hs = vhb[0];
            } else {
                // Linear in heff: candidates 20 and 21.81 m with heff 50 and 54 and hreq 52 give
                // a1 = 0.5 and hs of about 20.9 m.
                double a1 = (hreq - h0) / (h1 - h0);
                double a0 = 1.0 - a1;
                hs = a0 * vhb[k0] + a1 * vhb[k1];
            }

            if (chk) {
                System.out.printf(LOUT, "getHeight: k0=%d, h0=%1.1f, k1=%d, h1=%1.1f, hreq=%1.1f, hs=%1.1f%n", //
                        k0, h0, k1, h1, hreq, hs);
            }

        } catch (Exception e) {
            // A failed IBJpluris run arrives here as the RuntimeException from getHeff and turns
            // into a null result.
            e.printStackTrace(System.out);
            return null;
        }

        return result.insert(hs, hreq, dreq);
    }

    /**
     * Determine the effective stack heff from the table and from pluris
     * 
     * @param ha -
     * @param dq
     * @param tq
     * @param vq
     * @param zq
     * @param ir - index of the Rauhigkeitsklasse, 0<=ir<NR.
     * @param is - index of the wind/ roughness-class-combination, 0<=is<NN.
     * @param ib - index of the Baustein, 0<=ib<NB.
     * @return
     */
    public double getHeff(double ha, double dq, double tq, double vq, double zq, int ir, int is, int ib) {

        if (chk) {
            System.out.printf(LOUT, "getHeff(%4.2f, %1.0f, %1.2f, %d, %d, %d)%n", dq, tq, vq, ir, is, ib);
        }

        File wrk = new File(base);

        // d0 is six times the roughness length, passed as displacement height. A non-positive ha
        // is replaced by 10 m plus d0, so roughness 0.5 gives 13 m.
        double z0 = vz0[ir];
        double d0 = 6.0 * z0;

        if (ha <= 0.0) {
            ha = 10.0 + d0;
        }

        double ua = ua(is);
        double kl = kl(is);
        double hq = vhb[ib];
        // When exit velocity or diameter is zero, IBJpluris is not run and the rise stays 0, so
        // heff equals the candidate height.
        double[] plr = { 0.0, 0.0, 0.0 };

        if (vq > 0.0 && dq > 0.0) {
            plr = pluris(wrk, z0, d0, ha, ua, kl, hq, dq, vq, tq, zq);
        }

        if (plr != null) {

            // plr[2] is the Dh value parsed from IBJpluris output, added to the candidate height.
            double heff = hq + plr[2];

            if (chk) {
                System.out.printf(LOUT, "getHeff: vq=%1.1f, plr2=%1.1f, hq=%1.1f, heff=%1.1f%n", //
                        vq, plr[2], hq, heff);
            }

            return heff;

        } else {
            // Turns a failed or unparsable IBJpluris run into an exception that getHeight catches.
            throw new RuntimeException(RB("error_pluris_failed"));
        }
    }

    /**
     * Collection of all relevant data for a single result
     *
     */
    public static class Result {

        /**
         * Input values of one case; eq is in g/s and tq in °C, while ir and is select roughness
         * and case.
         */
        public final double eq;
        public final double dq;
        public final double tq;
        public final double vq;
        public final double zq;
        public final double sv;
        public final String sn;
        public final int ir;
        public final int is;
        /**
         * Set by insert: hs is the construction height, he the required effective height and de
         * its deviation fraction.
         */
        private double hs;
        private double he;
        private double de;

        /**
         * True when the View run was entered as nf/nt; the stored flows are per second and let
         * restoreInput refill those fields.
         */
        private boolean nft_given;
        private double nf_stored;
        private double nt_stored;

        public Result() {
            this.eq = 0.0;
            this.dq = 0.0;
            this.tq = 0.0;
            this.vq = 0.0;
            this.zq = 0.0;
            this.sv = 0.0;
            this.ir = 0;
            this.is = 0;
            this.sn = null;
            nft_given = false;
        }

        public Result(double eq, double dq, double tq, double vq, double zq, double sv, String sn, int ir, int is) {
            this.eq = eq;
            this.dq = dq;
            this.tq = tq;
            this.vq = vq;
            this.zq = zq;
            this.sv = sv;
            this.sn = sn;
            this.ir = ir;
            this.is = is;
            nft_given = false;
        }

        /**
         * Work copies these onto the fresh Result from getHeight so that history entries keep the
         * nf/nt input.
         */
        public void storeNft(double nf, double nt) {
            nft_given = true;
            nf_stored = nf;
            nt_stored = nt;
        }

        /**
         * Returns this, so getHeight can build and return a finished result in one expression.
         */
        public Result insert(double hs, double he, double de) {
            this.hs = hs;
            this.he = he;
            this.de = de;
            return this;
        }

        public double getHs() {
            return hs;
        }

        @Override
        public String toString() {
            return toString(LOUT);
        }

        /**
         * Recomputes nf, nt and lq from the stored exit values, with tq in kelvin. It prints eq in
         * kg/h unless it is not positive, so a missing -1 shows as is. Flows are shown per hour,
         * and for German output sv's decimal point becomes a comma.
         */
        public String toString(Locale loc) {

            double[] da = IBJpluris.GetNfNt(dq, 273.15 + tq, vq, zq);

            String ssv = String.format("%s", sv);
            if (loc == Locale.GERMAN)
                ssv = ssv.replace('.', ','); // replace the decimal point
            return String.format(loc, View.hform, //
                    sn, ssv, (eq > 0.0 ? GS2KGH * eq : eq), dq, tq, vq, zq, da[2], da[0] * H2S, da[1] * H2S, hs);
        }
    }

    /**
     * My main body
     *
     */
    public static class View {

        /**
         * Column layout of Result.toString; the widths match headline and the unit lines so that
         * rows line up under them.
         */
        private static String hform = "%-20s %8s %9.2E %4.1f %3.0f %5.2f %8.4f %7.4f %8.0f %8.0f %5.1f";

        /**
         * Built when View is first used, so RB must already have the bundle from main; the same
         * holds for both unit lines.
         */
        private static String headline = //
                String.format("%-20s %8s %9s %4s %3s %5s %8s %7s %8s %8s %5s", //
                        RB("substance"), "S", "eq", "dq", "tq", "vq", "zq", "lq", "nf", "nt", "hb");

        /**
         * unitline uses plain ASCII units for the console; unitlineUTF with superscript and degree
         * signs goes into saved log files.
         */
        private static String unitline = //
                String.format("%-20s %8s %9s %4s %3s %5s %8s %7s %8s %8s %5s", //
                        RB("units"), "mg/m3", "kg/h", "m", "C", "m/s", RB("kgtrs"), "kg/kg", "m3/h", "m3/h", "m");

        private static String unitlineUTF = //
                String.format("%-20s %8s %9s %4s %3s %5s %8s %7s %8s %8s %5s", //
                        RB("units"), "mg/m³", "kg/h", "m", "°C", "m/s", RB("kgtrs"), "kg/kg", "m³/h", "m³/h", "m");

        /**
         * rbV selects entry by vq and zq; rbN selects entry by nf and nt, from which vq and zq are
         * derived.
         */
        ToggleGroup tgNV;
        RadioButton rbN, rbV;

        String frmVq = "%1.2f";
        String frmZq = "%1.4f";

        private ChangeListener<Toggle> rblistener;
        private ChangeListener<String> listener;

        /**
         * Ids of fields that are rejected or unparsable, plus the marker "physics" for failed
         * cross-checks. The calculate button is enabled only while the set is empty.
         */
        private Set<String> invalid_fields;

        // GUI

        private ScrollPane scroll;
        private StackPane stack;
        private Stage stage;
        private Scene scene;
        private BorderPane content;
        private Text title;
        private GridPane input, result;

        private ListView<Result> history;
        private TextArea detail;
        /**
         * True after initDetail has rebuilt the table and until replaceDetail writes a result, so
         * repeated edits rebuild it only once.
         */
        private boolean init_detail = false;

        private ChoiceBox<String> chcSv;
        private CheckedTextField ctfSv, ctfEq, ctfDq, ctfTq, ctfVq, ctfZq, ctfLq, ctfNf, ctfNt;
        private TextField txtResult;

        private ProgressButton btnCalculate;
        private Button btnSave;
        private Image logo0, logo1;

        /**
         * Maps each history entry, the winning case of a run, to the array of all its cases for
         * restoreInput. Result does not override equals or hashCode, so keys match by identity.
         */
        private final Map<Result, Result[]> runs = new LinkedHashMap<>();

        /**
         * Shared calculation object whose results array run fills and Work reads.
         */
        private final Besmin bmin;

        private View(Besmin sh) {
            bmin = sh;
        }

        /**
         * Runs on the FX thread from Platform.startup and needs s_values filled. The listeners are
         * created first because the checked fields receive one at construction.
         */
        private void create() {

            listener = new changeTest();
            rblistener = new radioTest();
            invalid_fields = new HashSet<>();

            tgNV = new ToggleGroup();

            rbN = new RadioButton("");
            rbN.setToggleGroup(tgNV);
            rbV = new RadioButton("");
            rbV.setToggleGroup(tgNV);
            // rbV is selected before the toggle listener is added, so this selection fires
            // nothing; init calls the listener by hand instead.
            rbV.setSelected(true);
            tgNV.selectedToggleProperty().addListener(rblistener);

            content = new BorderPane();
            title = new Text(RB("view_title"));
            title.setFont(Font.font("SansSerif", FontWeight.SEMI_BOLD, FontPosture.REGULAR, 16));
            BorderPane.setMargin(title, new Insets(5, 0, 0, 0));

            ContextMenu contextMenu = new ContextMenu();

            // Languages come from the "bundles" resource when it exists, otherwise from the
            // default "de en"; each entry becomes a context-menu item on the title.
            String bundles = Bundles;
            if (!RB("bundles").contains("!")) {
                bundles = RB("bundles");
            }
            String[] sa = bundles.trim().split("[ ]+");
            for (String s : sa) {
                MenuItem m = new MenuItem(s);
                m.setOnAction(e -> {
                    // Choosing another language only writes it to the settings file and restores
                    // the current locale, so it takes effect at the next start.
                    if (!s.equalsIgnoreCase(GetResourceLocale().getLanguage())) {
                        Locale l = GetResourceLocale();
                        SetResourceLocale(Locale.of(s));
                        WriteSettings();
                        SetResourceLocale(l);
                    }
                });
                contextMenu.getItems().add(m);
            }

            title.setOnContextMenuRequested(e -> contextMenu.show(title, e.getScreenX(), e.getScreenY()));

            /*
             * Hide the context menu on a mouse press
             */

            title.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> contextMenu.hide());

            input = new GridPane();
            result = new GridPane();
            scroll = new ScrollPane(input);
            scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            scroll.setMaxHeight(Double.MAX_VALUE);
            scroll.setPadding(new Insets(4, 4, 4, 4));

            input.setHgap(4.0);
            input.setVgap(2.0);
            result.setHgap(4.0);

            ColumnConstraints col0 = new ColumnConstraints();
            ColumnConstraints col1 = new ColumnConstraints();
            // The value column is fixed at 70 pixels in both grids, so input and result values
            // line up.
            ColumnConstraints col2 = new ColumnConstraints(70, 70, 70, Priority.ALWAYS, HPos.LEFT, true);
            input.getColumnConstraints().addAll(col0, col1, col2);
            result.getColumnConstraints().addAll(col0, col1, col2);

            HBox boxSubstance = new HBox(4.0);
            boxSubstance.setAlignment(Pos.BASELINE_LEFT);
            chcSv = new ChoiceBox<String>();
            // The choice box lists the localized labels in the order of s_values.
            chcSv.getItems().addAll(s_values.keySet());
            chcSv.setMaxWidth(Double.MAX_VALUE);
            // checkField dispatches on the field id, so the ids of the checked fields must be the
            // names it tests: sv, eq, dq, tq, vq, zq, nf and nt.
            ctfSv = new CheckedTextField(LOUT, "0.140", "sv", listener);
            ctfSv.setAlignment(Pos.BASELINE_RIGHT);
            ctfEq = new CheckedTextField(LOUT, "100", "eq", listener);
            ctfEq.setAlignment(Pos.BASELINE_RIGHT);
            ctfDq = new CheckedTextField(LOUT, "1", "dq", listener);
            ctfDq.setAlignment(Pos.BASELINE_RIGHT);
            ctfTq = new CheckedTextField(LOUT, "40", "tq", listener);
            ctfTq.setAlignment(Pos.BASELINE_RIGHT);
            ctfVq = new CheckedTextField(LOUT, "10", "vq", listener);
            ctfVq.setAlignment(Pos.BASELINE_RIGHT);
            ctfZq = new CheckedTextField(LOUT, "0", "zq", listener);
            ctfZq.setAlignment(Pos.BASELINE_RIGHT);
            // The lq field has no listener and is never editable; updateText fills it with the
            // liquid water derived from the other inputs.
            ctfLq = new CheckedTextField(LOUT, "0", "lq", null);
            ctfLq.setAlignment(Pos.BASELINE_RIGHT);
            // diese Feld ist frei, ctfZq wird indirekt gefüllt und geprüft
            ctfLq.setEditable(false);

            ctfNf = new CheckedTextField(LOUT, "0", "nf", listener);
            ctfNf.setAlignment(Pos.BASELINE_RIGHT);
            ctfNt = new CheckedTextField(LOUT, "0", "nt", listener);
            ctfNt.setAlignment(Pos.BASELINE_RIGHT);

            btnCalculate = new ProgressButton();
            btnCalculate.setText(RB("view_calculate_height"));
            btnCalculate.setMaxWidth(Double.MAX_VALUE);

            txtResult = new CheckedTextField();
            txtResult.setEditable(false);
            txtResult.setAlignment(Pos.BASELINE_RIGHT);

            // The icons are resolved relative to the package of btnCalculate's runtime class;
            // logo1 replaces logo0 while a run is active.
            logo0 = new Image(btnCalculate.getClass() //
                    .getResource("besmin.gif") //
                    .toExternalForm());

            logo1 = new Image(btnCalculate.getClass() //
                    .getResource("besmin-active.gif") //
                    .toExternalForm());

            VBox center = new VBox(4.0);
            center.setPadding(new Insets(4, 4, 4, 4));

            int row = 0;

            Label label = new Label(RB("substance"));
            label.setLabelFor(chcSv);
            boxSubstance.getChildren().addAll(label, chcSv);
            Label ll = new Label("S");
            ll.getStyleClass().add("mono-text");
            input.addRow(row++, boxSubstance, ll, ctfSv, new Label("mg/m³"));

            ll = new Label("eq");
            ll.getStyleClass().add("mono-text");
            input.addRow(row++, new Label(RB("view_emission")), ll, //
                    ctfEq, new Label("kg/h"));

            ll = new Label("dq");
            ll.getStyleClass().add("mono-text");
            input.addRow(row++, new Label(RB("view_diam")), ll, //
                    ctfDq, new Label("m"));

            ll = new Label("tq");
            ll.getStyleClass().add("mono-text");
            input.addRow(row++, new Label(RB("view_temp")), ll, //
                    ctfTq, new Label("°C"));

            // Each radio button sits on its own row above the pair of fields it enables.
            input.addRow(row++, rbV);

            ll = new Label("vq");
            ll.getStyleClass().add("mono-text");
            input.addRow(row++, new Label(RB("view_vel")), ll, //
                    ctfVq, new Label("m/s"));

            ll = new Label("zq");
            ll.getStyleClass().add("mono-text");
            input.addRow(row++, new Label(RB("view_water")), ll, //
                    ctfZq, new Label(RB("kgtrl")));

            ll = new Label("lq");
            ll.getStyleClass().add("mono-text");
            input.addRow(row++, new Label(RB("view_liquid")), ll, //
                    ctfLq, new Label("kg/kg"));

            input.addRow(row++, rbN);

            ll = new Label("nf");
            ll.getStyleClass().add("mono-text");
            input.addRow(row++, new Label(RB("view_nf")), ll, //
                    ctfNf, new Label("m³/h"));

            ll = new Label("nt");
            ll.getStyleClass().add("mono-text");
            input.addRow(row++, new Label(RB("view_nt")), ll, //
                    ctfNt, new Label("m³/h"));

            // row keeps counting across the input grid, so the result row sits below the input
            // rows' index in its own grid.
            ll = new Label("hb");
            ll.getStyleClass().add("mono-text");
            result.addRow(row++, new Label(RB("view_calculated_height")), ll, //
                    txtResult, new Label("m"));

            Separator h_sep = new Separator(Orientation.HORIZONTAL);

            TextField h_header = new TextField(headline);
            h_header.setEditable(false);
            h_header.setPrefColumnCount(95);

            // Rows show Result.toString through the default cell, aligned under h_header.
            history = new ListView<Result>();
            history.setEditable(false);
            history.setPrefHeight(100.0);
            history.setMaxHeight(Double.MAX_VALUE);
            VBox.setVgrow(history, Priority.ALWAYS);

            btnSave = new Button(RB("view_save"));
            btnSave.setMaxWidth(Double.MAX_VALUE);

            TabPane output = new TabPane();
            output.setMaxHeight(Double.MAX_VALUE);
            VBox.setVgrow(output, Priority.ALWAYS);

            Tab tabHistory = new Tab(RB("view_runs"));
            tabHistory.setClosable(false);
            VBox boxHistory = new VBox(h_header, history, btnSave);
            boxHistory.setMaxHeight(Double.MAX_VALUE);
            tabHistory.setContent(boxHistory);
            output.getTabs().add(tabHistory);

            stack = new StackPane();
            stack.getChildren().addAll(btnCalculate);

            center.getChildren().addAll(scroll, stack, result, h_sep, output);
            VBox.setVgrow(scroll, Priority.SOMETIMES);

            center.setPadding(new Insets(10, 5, 10, 5));
            VBox.setMargin(h_sep, new Insets(4, 0, 10, 0));

            VBox east = new VBox();
            east.setPadding(new Insets(10, 5, 10, 5));

            // Column header for the detail area, whose rows have the fixed 33-character layout
            // used by replaceDetail.
            TextField i_header = new TextField("  kl    ua   heff   dev     hb  ");
            i_header.setEditable(false);
            i_header.setPrefColumnCount(32);

            detail = new TextArea();
            detail.setEditable(false);
            detail.setPrefRowCount(27);
            detail.setPrefColumnCount(32);

            // Fills the kl and ua columns of the detail table before the first run.
            initDetail(true);

            east.getChildren().addAll(i_header, detail);

            Tab tabDetail = new Tab(RB("view_intermediate"));
            tabDetail.setClosable(false);
            tabDetail.setContent(east);
            output.getTabs().add(tabDetail);

            BorderPane.setAlignment(title, Pos.CENTER);
            content.setTop(title);
            content.setCenter(center);
            scene = new Scene(content);
            stage = new Stage();
            stage.getIcons().add(logo0);
            stage.setScene(scene);
        }

        /**
         * initial selection, listener setting
         */
        private void init() {

            // Only "unknown" stays editable, and each selection writes the table value into the sv
            // field, for example "0.14" for sulphur dioxide.
            chcSv.getSelectionModel().selectedItemProperty().addListener((obs, old, val) -> {
                // alle nicht voreingestellten Schadstoffe (z.B. 'unknown') können editiert werden
                ctfSv.setEditable(val.equals(RB("unknown")));
                String s = "" + s_values.get(val);
                ctfSv.setLText(LOUT, s);
            });
            // Fires the listener above, so the sv field starts editable with value 1.0.
            chcSv.getSelectionModel().select(RB("unknown"));

            // The selection becomes null when initRun clears it; the guard skips that case.
            history.getSelectionModel().selectedItemProperty().addListener((obs, old, val) -> {
                if (val == null)
                    return;
                restoreInput(val, runs.get(val));
            });

            btnCalculate.setOnAction(e -> run());
            // Disabled at once to avoid writing the same history twice; appendHistory enables it
            // again after the next run.
            btnSave.setOnAction(e -> {
                btnSave.setDisable(true);
                saveHistory();
            });
            btnSave.setDisable(true);

            // Applies the starting toggle state by hand: field editability and the derived values.
            rblistener.changed(null, null, null);

            // load the style sheet
            scene.getStylesheets().add("Besmin.css");

            // GetPrgCRC gives null when Besmin.jar cannot be read, and the title then shows
            // "null".
            stage.setTitle(String.format("%s - %s %s (%s)", //
                    my_name, RB("version"), my_version, GetPrgCRC()));
            stage.show();
        }

        /**
         * compute one of vq/zq given on nf/nt or vice versa
         * 
         * @param bvq
         */
        private void updateText(boolean bvq) {
            // V mode derives nf, nt and lq from vq and zq; N mode derives vq, zq and lq from nf
            // and nt. Writes to fields of the inactive group reach checkField, which returns early
            // for them.
            if (bvq) {
                double[] da = getNfNt();
                ctfNf.setText(String.format(LOUT, "%1.0f", da[0] * H2S));
                ctfNt.setText(String.format(LOUT, "%1.0f", da[1] * H2S));
                // lq above LQMAX is shown as ">0.0400" in the active format and marked invalid.
                String s = (da[2] > LQMAX) //
                        ? String.format(LOUT, ">" + frmZq, LQMAX) //
                        : String.format(LOUT, frmZq, da[2]);
                ctfLq.setText(s);
                ctfLq.setInvalid(da[2] > LQMAX);
            } else {
                double[] da = getVqZq();
                ctfVq.setText(String.format(LOUT, frmVq, da[0]));
                ctfZq.setText(String.format(LOUT, frmZq, da[1]));
                ctfVq.setInvalid(da[0] > VQMAX);
                // Entry by nf/nt must leave no liquid water: any positive lq shows ">0.0000" and
                // is marked invalid, as is a negative derived zq.
                String s = (da[2] > 0.0) //
                        ? String.format(LOUT, ">" + frmZq, 0.0) //
                        : String.format(LOUT, frmZq, da[2]);
                ctfLq.setText(s);
                ctfLq.setInvalid(da[2] > 0.0);
                s = String.format(LOUT, frmZq, da[1]);
                ctfZq.setText(s);
                ctfZq.setInvalid(da[1] < 0.0);
            }

            /*
             * Short cut: in der Logik kommt 'physics' error nur mit einem anderen error
             * vor.
             */
            if (btnCalculate != null)
                btnCalculate.setDisable(!invalid_fields.isEmpty());
        }

        /**
         * Parses dq, tq, nf and nt from the fields, converts °C to kelvin and hourly flows to per
         * second, and returns {vq, zq, lq}. Parse failures propagate to the caller.
         */
        private double[] getVqZq() throws NumberFormatException {

            double dq = Double.parseDouble(ctfDq.getText().trim().replace(',', '.'));
            double tq = Double.parseDouble(ctfTq.getText().trim().replace(',', '.'));
            double nf = Double.parseDouble(ctfNf.getText().trim().replace(',', '.'));
            double nt = Double.parseDouble(ctfNt.getText().trim().replace(',', '.'));

            return IBJpluris.GetVqZq(dq, 273.15 + tq, nf / H2S, nt / H2S);
        }

        /**
         * Same parsing with vq and zq; returns {nf, nt, lq} with flows per second.
         */
        private double[] getNfNt() throws NumberFormatException {

            double dq = Double.parseDouble(ctfDq.getText().trim().replace(',', '.'));
            double tq = Double.parseDouble(ctfTq.getText().trim().replace(',', '.'));
            double vq = Double.parseDouble(ctfVq.getText().trim().replace(',', '.'));
            double zq = Double.parseDouble(ctfZq.getText().trim().replace(',', '.'));

            return IBJpluris.GetNfNt(dq, 273.15 + tq, vq, zq);
        }

        /**
         * Records a failed cross-check on a dependent field: the field is rejected and both its id
         * and "physics" enter invalid_fields. A passing check removes both.
         */
        private void checkFieldChild(CheckedTextField field, boolean valid) {
            field.setRejected(!valid);
            if (valid) {
                invalid_fields.remove("physics");
                invalid_fields.remove(field.getId());
            } else {
                invalid_fields.add(field.getId());
                invalid_fields.add("physics");
            }
        }

        private void checkField(CheckedTextField field, String old, String val) {

            double v;

            // Clears the detail table of the last run once, since an edited input makes it stale.
            initDetail(true);
            String s = field.getId();
            boolean bV = rbV.isSelected();

            /*
             * Felder, die für den gewählten RB nicht relevant sind, werden nicht geprüft.
             */
            if (bV && (s.equals("nf") || s.equals("nt"))) {
                return;
            } else if (!bV && (s.equals("vq") || s.equals("zq"))) {
                return;
            }

            try {

                boolean rejected = false;
                // A value that does not parse jumps to the catch, which marks the field invalid
                // rather than rejected.
                v = Double.parseDouble(val.trim().replace(',', '.'));

                /*
                 * Trivialcheck
                 */

                if (s.equals("eq")) {
                    rejected = (v <= 0.0);
                } else if (s.equals("sv")) {
                    rejected = (v <= 0.0);
                } else if (s.equals("dq")) {
                    rejected = (v < DQMIN || v > DQMAX);
                } else if (s.equals("tq")) {
                    rejected = (v < TQMIN || v > TQMAX);
                } else if (s.equals("vq")) {
                    rejected = (v < VQMIN || v > VQMAX);
                } else if (s.equals("zq")) {
                    rejected = (v < ZQMIN || v > ZQMAX);
                } else if (s.equals("nf")) {
                    rejected = (v < 0.0);
                } else if (s.equals("nt")) {
                    rejected = (v < 0.0);
                }

                /*
                 * logische Prüfung und kaskadieren
                 */

                if (!rejected) {
                    // A new temperature changes the derived lq, so the dependent field of the
                    // active mode is re-judged: nt in N mode, zq in V mode.
                    if (s.equals("tq")) {
                        invalid_fields.remove("physics");
                        if (!bV) {
                            boolean valid = (getVqZq()[2] <= LQMAX);
                            checkFieldChild(ctfNt, valid);
                        } else {
                            boolean valid = (getNfNt()[2] <= LQMAX);
                            checkFieldChild(ctfZq, valid);
                        }
                    }
                }

                if (!rejected) {
                    // In N mode a new diameter changes the derived vq, which must stay within
                    // VQMAX; nf carries the mark.
                    if (s.equals("dq")) {
                        invalid_fields.remove("physics");
                        if (!bV) {
                            boolean valid = (getVqZq()[0] <= VQMAX);
                            checkFieldChild(ctfNf, valid);
                        }
                    }
                }

                if (!rejected) {
                    if (s.equals("zq")) {
                        invalid_fields.remove("physics");
                        boolean valid = (getNfNt()[2] <= LQMAX);
                        rejected = !valid;
                    }
                }

                if (!rejected) {
                    if (s.equals("nf")) {
                        invalid_fields.remove("physics");
                        boolean valid = (getVqZq()[0] <= VQMAX);
                        rejected = !valid;
                    }
                }

                // nt may not exceed nf; for example, nf 1000 with nt 1200 rejects nt.
                if (!rejected) {
                    if (s.equals("nt")) {
                        invalid_fields.remove("physics");
                        double nf = Double.parseDouble(ctfNf.getText() //
                                .trim().replace(',', '.'));
                        boolean valid = (v <= nf);
                        rejected = !valid;
                    }
                }

                if (!rejected) {
                    if (s.equals("nf")) {
                        invalid_fields.remove("physics");
                        double nt = Double.parseDouble(ctfNt.getText() //
                                .trim().replace(',', '.'));
                        boolean valid = (v >= nt);
                        rejected = !valid;
                    }
                }

                // In N mode the derived liquid water must be exactly zero for nt and for nf.
                if (!rejected) {
                    if (s.equals("nt")) {
                        invalid_fields.remove("physics");
                        boolean valid = (getVqZq()[2] == 0.0);
                        rejected = !valid;
                    }
                }

                if (!rejected) {
                    if (s.equals("nf")) {
                        invalid_fields.remove("physics");
                        boolean valid = (getVqZq()[2] == 0.0);
                        rejected = !valid;
                    }
                }

                // An edit of nf can make an earlier rejection of nt obsolete, so nt is released
                // here when the derived values allow it.
                if (s.equals("nf")) {
                    double[] da = getVqZq();
                    if ((rejected && da[0] <= VQMAX) //
                            || (da[1] >= 0.0 && da[2] == 0.0)) {
                        ctfNt.setRejected(false);
                        invalid_fields.remove(ctfNt.getId());
                    }
                }

                // An edit of nt releases nf when the derived vq is within VQMAX.
                if (s.equals("nt")) {
                    double[] da = getVqZq();
                    if (da[0] <= VQMAX) {
                        ctfNf.setRejected(false);
                        invalid_fields.remove(ctfNf.getId());
                    }
                }

                // Rejected means parsed but out of range or inconsistent; invalid means
                // unparsable. Only one of the two marks is set.
                if (rejected) {
                    field.setRejected(true);
                    field.setInvalid(false);
                    invalid_fields.add(s);
                } else {
                    field.setInvalid(false);
                    field.setRejected(false);
                    invalid_fields.remove(s);
                }

                // Refreshes the derived fields after each parsed value; this can throw into the
                // catch below if another field does not parse.
                updateText(rbV.isSelected());

            } catch (Exception e) {
                invalid_fields.add(s);
                field.setRejected(false);
                field.setInvalid(true);
            }

            /*
             * Short cut: in der Logik kommt 'physics' error nur mit einem anderen error
             * vor.
             */
            if (btnCalculate != null)
                btnCalculate.setDisable(!invalid_fields.isEmpty());
        }

        private void appendHistory(Result r) {
            history.getItems().add(r);
            btnSave.setDisable(false);
        }

        /**
         * Writes the history into a "log" directory beside the base directory. The file name takes
         * the next number after the highest existing besmin(N).log, so besmin(3).log and
         * besmin(7).log lead to besmin(8).log.
         */
        private void saveHistory() {

            File flog = new File(base);
            flog = new File(flog.getParentFile(), "log");
            if (!flog.exists()) {
                flog.mkdir();
            }

            String files[] = flog.list();
            int nf = 0;

            for (String file : files) {
                // "besmin(7).log" splits on the parentheses into "besmin", "7" and ".log"; other
                // names are ignored.
                String[] ss = file.split("[()]");
                if (ss.length == 3 && ss[0].equals("besmin") && ss[2].equals(".log")) {
                    try {
                        int n = Integer.parseInt(ss[1].trim());
                        if (n > nf)
                            nf = n;
                    } catch (Exception e) {
                        e.printStackTrace(System.out);
                    }
                }
            }

            File f = new File(flog, String.format("besmin(%d).log", nf + 1));
            List<String> list = new ArrayList<>();
            list.add(String.format("%s %s %s (%s) %s %s %s", //
                    SDF.format(new Date()), my_name, my_version, //
                    GetPrgCRC(), RB("with"), "PLURIS", "3.2.0"));
            list.add(RB("copyright_UTF8"));
            list.add("");
            list.add(title.getText().trim());
            list.add("");
            list.add(RB("calculated_heights"));
            list.add(headline);
            list.add(unitlineUTF);
            // Each row is the history entry formatted with LOUT, under the UTF-8 unit line.
            for (Result r : history.getItems()) {
                list.add(r.toString(LOUT));
            }
            try {
                Files.write(f.toPath(), list);
                if (chk)
                    System.out.printf(RB("file_written") + "\n", f.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }

        /**
         * initialize the table of results
         */
        private void initDetail(boolean init) {

            if (!init) {
                init_detail = false;
                return;
            }

            /*
             * This is to be called only once per run
             */

            if (init_detail)
                return;

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < NN; i++) {
                // Each row is 33 characters including the newline: 1+3+2+4 characters of kl and
                // ua, 22 blanks and the line break.
                sb.append(String.format(LOUT, " %3.1f  %4.1f                      \n", kl(i), ua(i)));
            }
            detail.setText(sb.toString());
            txtResult.clear();
            init_detail = true;
        }

        /**
         * The 20-character result text starts at column 12 of row is, so row 2 begins at offset
         * 78. It ends at column 32, just before the newline, and keeps the layout from initDetail.
         */
        private void replaceDetail(int is, double heff, double dev, double hb, boolean star) {

            int pos = is * 33 + 12;
            String s = String.format(LOUT, "%5.1f %4.1f%%  %5.1f%2s", heff, 100 * dev, hb, star ? " *" : " ");
            detail.replaceText(pos, pos + s.length(), s);
            // The next input change then rebuilds the table, since it now shows a result.
            init_detail = false; // details may be called by restoreInput
        }

        /**
         * Restoring fires the field, choice and toggle listeners, so validation and derived fields
         * follow the restored values.
         */
        private void restoreInput(Result r, Result[] rr) {

            if (r == null || rr == null)
                return;

            chcSv.getSelectionModel().select(r.sn);

            // The substance listener already set the table value; only "unknown" needs the stored
            // sv.
            if (r.sn.equals(RB("unknown"))) {
                ctfSv.setLText(LOUT, "" + r.sv);
            }
            // The float cast trims the round trip through g/s, so 100 kg/h shows as 100.0 and not
            // as a long fraction.
            ctfEq.setLText(LOUT, "" + (float) (GS2KGH * r.eq));
            ctfDq.setLText(LOUT, "" + r.dq);
            ctfTq.setLText(LOUT, "" + r.tq);

            if (!r.nft_given) {
                ctfVq.setText(String.format(LOUT, frmVq, r.vq));
                ctfZq.setText(String.format(LOUT, frmZq, r.zq));
                rbV.setSelected(true);
            } else {
                ctfNf.setText(String.format(LOUT, "%1.0f", r.nf_stored * H2S));
                ctfNt.setText(String.format(LOUT, "%1.0f", r.nt_stored * H2S));
                rbN.setSelected(true);
            }

            txtResult.setText(String.format(LOUT, "%5.1f", r.hs));

            // Rewrites all 25 detail rows and stars the restored winner.
            for (Result s : rr) {
                replaceDetail(s.is, s.he, s.de, s.hs, (r == s));
            }
        }

        /**
         * Locks the substance, sv, eq, dq, tq, vq and zq inputs and the button while a run is
         * active.
         */
        private void disableInput(boolean doit) {
            chcSv.setDisable(doit);
            ctfSv.setDisable(doit);
            ctfEq.setDisable(doit);
            ctfDq.setDisable(doit);
            ctfTq.setDisable(doit);
            ctfVq.setDisable(doit);
            ctfZq.setDisable(doit);
            btnCalculate.setDisable(doit);
        }

        private void initRun() {
            if (prn)
                System.out.printf(RB("calculation_started") + "%n", SDF.format(new Date()));
            disableInput(true);
            btnCalculate.setProgress(0.0);
            // Clearing the selection keeps the history listener from restoring old inputs during
            // the run.
            history.getSelectionModel().clearSelection();
            stage.getIcons().remove(this.logo0);
            stage.getIcons().add(this.logo1);
        }

        /**
         * Picks the largest hs among the 25 case results. A null or non-positive entry shows "?"
         * and adds no history entry.
         */
        private void finishRun(Besmin sh) {

            if (prn)
                System.out.printf(RB("calculation_finished") + "%n", //
                        SDF.format(new Date()));

            btnCalculate.clearProgress();
            stage.getIcons().remove(this.logo1);
            stage.getIcons().add(this.logo0);

            double hmin = 0.0;
            Result rmin = null;
            // A fresh array holding the same Result objects is stored in runs, so the next run,
            // which refills bmin.results, does not change this history entry.
            Result[] results = new Result[NN];

            for (int is = 0; is < NN; is++) {
                Result r = sh.results[is];
                results[is] = r;
                if (r == null) {
                    rmin = null;
                    break;
                }
                double h = r.hs;
                if (h <= 0.0) {
                    rmin = null;
                    break;
                }
                if (h > hmin) {
                    hmin = h;
                    rmin = r;
                }
            }

            if (rmin == null) {
                txtResult.setText("?");
            } else {
                txtResult.setText(String.format(LOUT, "%5.1f", rmin.hs));
                replaceDetail(rmin.is, rmin.he, rmin.de, rmin.hs, true);
                runs.put(rmin, results);
                appendHistory(rmin);
            }

            disableInput(false);
        }

        /**
         * Parses the inputs, pre-fills bmin.results with one input-only Result per case at
         * roughness Z0i, and starts Work. One case is computed per "continue" placed on the queue,
         * and the value listener on the FX thread places the next.
         */
        private void run() {

            try {
                btnCalculate.setProgress(0.0);
                initDetail(true);
                initRun();

                double eq, dq, tq, vq, zq, sv;

                sv = Double.parseDouble(ctfSv.getText().trim().replace(',', '.'));
                // The field is in kg/h; dividing by 3.6 gives g/s, so 100 becomes about 27.78.
                eq = (1.0 / GS2KGH) * Double.parseDouble(ctfEq.getText().trim().replace(',', '.'));
                dq = Double.parseDouble(ctfDq.getText().trim().replace(',', '.'));
                tq = Double.parseDouble(ctfTq.getText().trim().replace(',', '.'));

                double nf_stored = Double.NaN;
                double nt_stored = Double.NaN;

                // In N mode vq and zq come from nf and nt, and the flows are kept per second so
                // restoreInput can show them again.
                if (rbV.isSelected()) {
                    vq = Double.parseDouble(ctfVq.getText().trim().replace(',', '.'));
                    zq = Double.parseDouble(ctfZq.getText().trim().replace(',', '.'));
                } else {
                    double[] da = getVqZq();
                    vq = da[0];
                    zq = da[1];
                    nf_stored = Double.parseDouble(ctfNf.getText().trim().replace(',', '.')) / H2S;
                    nt_stored = Double.parseDouble(ctfNt.getText().trim().replace(',', '.')) / H2S;
                }

                String sn = chcSv.getValue();

                /*
                 * Set up the table of results.
                 */

                for (int is = 0; is < NN; is++) {
                    bmin.results[is] = new Result(eq, dq, tq, vq, zq, sv, sn, Z0i, is);
                    if (!rbV.isSelected()) {
                        bmin.results[is].storeNft(nf_stored, nt_stored);
                    }
                }

                LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<>();
                Work work = bmin.new Work(commands);
                // Task.updateValue may merge values posted before the FX thread runs. The
                // one-result-per-command handshake makes each case arrive here before the next
                // starts.
                work.valueProperty().addListener((obs, old, val) -> {

                    /*
                     * Show each intermediate result and let the worker continue
                     */

                    try {
                        // Null is Work's end signal after the last case; leftover commands are
                        // dropped before finishing.
                        if (val == null) {
                            commands.clear();
                            finishRun(bmin);
                            return;
                        }

                        // Progress after case is is (is+1)/25; case 24 gives 1.0.
                        btnCalculate.setProgress((val.is + 1) / (double) NN);
                        if (val.hs > HQMAX)
                            val.hs = 999.9;
                        bmin.results[val.is] = val;

                        replaceDetail(val.is, val.he, val.de, val.hs, false);

                        // A non-positive hs marks a failed case, for which Work posts the
                        // input-only Result; the run ends at once without asking for more.
                        if (val.hs <= 0.0) {
                            finishRun(bmin);
                            return;
                        }

                        commands.put("continue");

                    } catch (InterruptedException ex) {
                        ex.printStackTrace(System.out);
                    }
                });

                new Thread(work).start();
                // The worker blocks in take until this first command, then computes case 0.
                commands.put("continue");

            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }

        private class changeTest implements ChangeListener<String> {

            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Casts the observed property's bean to the field, so the listener may only be
                // attached to properties of CheckedTextField instances.
                CheckedTextField field = (CheckedTextField) ((StringProperty) observable).getBean();
                checkField(field, oldValue, newValue);
            }
        }

        private class radioTest implements ChangeListener<Toggle> {

            @Override
            public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) {

                /*
                 * Wenn das andere RB aktiviert wird, prüfen ob eines der Felder invalid ist.
                 * Das Oberflächen-Objekt als rejected setzen, ohne bereits auf invalid zu
                 * setzen. Die rejected-Markierungen der Felder des anderen RB werden wieder
                 * entfernt.
                 */

                ctfVq.setEditable(rbV.isSelected());
                ctfZq.setEditable(rbV.isSelected());
                ctfLq.setEditable(false);
                ctfNf.setEditable(!rbV.isSelected());
                ctfNt.setEditable(!rbV.isSelected());

                if (rbV.isSelected()) {

                    // Unparsable values in the newly active fields become rejected and block the
                    // calculation. Rejections left on the now inactive fields are cleared, since
                    // those fields are derived again.
                    for (int i = 0; i < 2; i++) {
                        CheckedTextField tf = (i == 0 ? ctfVq : ctfZq);
                        if (tf.isInvalid()) {
                            tf.setRejected(true);
                            tf.setInvalid(false);
                            invalid_fields.add(tf.getId());
                        }
                        tf = (i == 0 ? ctfNf : ctfNt);
                        if (tf.isRejected()) {
                            tf.setRejected(false);
                            tf.setInvalid(false);
                            invalid_fields.remove(tf.getId());
                        }
                    }

                } else {

                    for (int i = 0; i < 2; i++) {
                        CheckedTextField tf = (i == 0 ? ctfNf : ctfNt);
                        if (tf.isInvalid()) {
                            tf.setRejected(true);
                            tf.setInvalid(false);
                            invalid_fields.add(tf.getId());
                        }
                        tf = (i == 0 ? ctfVq : ctfZq);
                        if (tf.isRejected()) {
                            tf.setRejected(false);
                            tf.setInvalid(false);
                            invalid_fields.remove(tf.getId());
                        }
                    }

                    // An invalid lq from V mode is carried over as a rejected nt when switching to
                    // N mode.
                    CheckedTextField tf = ctfLq;
                    if (tf.isInvalid()) {
                        tf = ctfNt;
                        tf.setRejected(true);
                        tf.setInvalid(false);
                        invalid_fields.add(tf.getId());
                    }
                }

                // Recomputes the fields of the inactive mode from the active ones.
                updateText(rbV.isSelected());
            }
        }
    }

    /**
     * Background task that calculates the stack heights without hanging the GUI
     *
     */
    public class Work extends Task<Result> {

        /**
         * Commands from the View: "continue" computes the next case, anything else ends the loop.
         */
        private final LinkedBlockingQueue<String> cmds;

        public Work(LinkedBlockingQueue<String> cmds) {
            this.cmds = cmds;
        }

        @Override
        protected Result call() throws Exception {
            try {
                // Iterates the pre-filled input Results of the outer instance in case order, one
                // per command.
                for (Result p : results) {

                    String cmd = cmds.take();
                    if (!cmd.equals("continue"))
                        break;

                    // ha -1 lets getHeff derive the building height from the roughness.
                    Result r = getHeight(-1., p.eq, p.dq, p.tq, p.vq, p.zq, p.sv, p.sn, p.ir, p.is);
                    if (r == null) {
                        // A failed case posts the input-only Result, whose hs is 0, which the
                        // listener reads as failure; the task then ends.
                        updateValue(p);
                        return p;
                    }

                    if (p.nft_given) {
                        r.storeNft(p.nf_stored, p.nt_stored);
                    }

                    updateValue(r);
                }
            } catch (Exception e) {
                // ignored
            }

            // Waits for the "continue" the listener puts after the last case, then posts null so
            // the listener finishes the run.
            cmds.take();
            updateValue(null);
            return null;
        }
    }

    /**
     * Prints hb for tq from 30 to 40 °C at fixed other inputs to check that height changes
     * monotonically with temperature; it ends the JVM.
     */
    private static void test1() {

        chk = false;

        try {

            double eq = 100.;
            double dq = 5.;
            double vq = 10.;
            double zq = 0.;
            double sv = 0.14;
            int iz0 = Z0i;

            Besmin sh = new Besmin(null);

            /*
             * Some checks of monotony over tq
             */

            for (int i = 0; i <= 10; i++) {
                double tq = 30 + i;
                Result r = sh.getHeight(-1., eq, dq, tq, vq, zq, sv, RB("unknown"), iz0);
                System.out.printf(LOUT, "tq=%1.0f, hb=%5.1f%n", tq, r.hs);
            }

        } catch (Exception e) {
            e.printStackTrace(System.out);
        }

        System.exit(0);
    }

    private static void test2() {

        /*
         * Test of the piped writer and reader
         */
        try {

            // Demonstrates the pipe pattern used by pluris: closing the writer makes readLine
            // return null and ends the loop.
            PipedWriter piw = new PipedWriter();
            Thread t = new Thread(() -> {

                PrintWriter pw = new PrintWriter(piw);
                for (int i = 1; i <= 10; i++) {
                    pw.println("line " + i);
                    pw.flush();
                }
                pw.close();
            });

            PipedReader pir = new PipedReader(piw);
            BufferedReader br = new BufferedReader(pir);
            t.start();
            String line = null;
            while (null != (line = br.readLine())) {
                System.out.println(line);
            }

        } catch (Exception e) {
            e.printStackTrace(System.out);
        }

        System.out.println("finished");
        System.exit(0);
    }

    /**
     * Find the Class of this class to extract my home directory
     */
    private static String My_home() {

        Class<Besmin> cls = Besmin.class;

        // Locates the class file, inside a jar or a class directory, as the base for the home
        // directory.
        URL u2 = cls.getResource(cls.getSimpleName() + ".class");
        File root = null;

        try {
            URI uri = u2.toURI();
            String sScheme = uri.getScheme();
            String s2 = uri.getSchemeSpecificPart();

            // For a jar, "jar:file:/x/Besmin.jar!/de/lornerio/tal/Besmin.class" becomes
            // "/x/Besmin.jar!" after the cut at the package path, and the home is /x. For a class
            // directory, ".../p/build/classes/..." becomes ".../p/build/classes", and the
            // build/classes pair is dropped to give .../p. Any other scheme returns null.
            if (sScheme.equals("jar")) {
                if (s2.startsWith("file:")) {
                    s2 = s2.substring(5);
                }
            } else if (!sScheme.equals("file")) {
                return null;
            }

            int k = s2.indexOf(cls.getName().replace('.', '/'));
            if (k > 0) {
                // k-1 also drops the slash before the package path.
                s2 = s2.substring(0, k - 1);
            }

            if (s2.endsWith(".jar!")) {
                // Removes the "!" and takes the directory that holds the jar.
                s2 = s2.substring(0, s2.length() - 1);
                root = new File(s2).getParentFile();
            } else {
                root = new File(s2);
            }

            if (root.getName().equals("classes") && //
                    root.getParentFile().getName().equals("build")) {
                root = root.getParentFile().getParentFile();
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }

        // Null when the scheme is not file or jar, or when an exception left root unset.
        return (root != null) ? root.getAbsolutePath() : null;
    }

    /**
     * Get the CRC of the jar file
     * 
     * @return
     */
    private static String GetPrgCRC() {
        CRC32 crc32 = new CRC32();
        FileInputStream fis = null;
        String s;
        byte[] arr;
        try {
            File f = new File(My_home(), "Besmin.jar");
            fis = new FileInputStream(f);
            arr = new byte[(int) f.length()];
            fis.read(arr, 0, arr.length);
            crc32.reset();
            crc32.update(arr);
            s = String.format("%x", crc32.getValue()).toUpperCase();
        } catch (Exception e) {
            e.printStackTrace(System.out);
            s = null;
        } finally {
            try {
                fis.close();
            } catch (Exception e) {
                // ignored
            }
        }
        return s;
    }

    /**
     * Check the maxima files against the registered CRC values
     * 
     * @param dir - The base directory containing the maxima files
     * @throws Exception
     */
    private static void checkPlumeData(String dir) throws Exception {
        CRC32 crc32 = new CRC32();
        for (int ih = 0; ih < NH; ih++) {
            double hq = vhq[ih];
            String dn = String.format("mv%02.0frl%03.0fhq%03.0f", 10 * metvers, 100 * Z0, hq);
            String fn = "maxima/maxima-" + dn + ".txt";
            File f = new File(dir, fn);
            FileInputStream fis = new FileInputStream(f);
            byte[] arr = new byte[(int) f.length()];
            fis.read(arr, 0, arr.length);
            fis.close();
            crc32.reset();
            crc32.update(arr);
            // Lower-case hex compared ignoring case with the registered value.
            String sc = String.format("%x", crc32.getValue());
            boolean found = false;
            for (String s : PLUME_LIST) {
                if (s.contains(fn)) {
                    found = true;
                    String sr = s.substring(s.lastIndexOf("|") + 1);
                    if (!sc.equalsIgnoreCase(sr)) {
                        throw new Exception(RB("error_unregistered") + " " + fn);
                    }
                }
            }
            if (!found) {
                throw new Exception(RB("error_not_found") + " " + fn);
            }
        }
    }

    /**
     * Print the help text to the console
     */
    private static void help() {
        System.out.printf("%s", RB("help"));
    }

    /**
     * Main code
     * <ul>
     * <li>list the parameters</li>
     * <li>run</li>
     * <li>list the result</li>
     * </ul>
     */

    public static void main(String[] args) {

        // The home directory is the default base; a plain argument replaces it, and the last such
        // argument wins.
        String base_dir = My_home();
        boolean help = false;
        boolean info_only = false;

        // Settings come first so that --language can override their locale before the bundle is
        // loaded.
        ReadSettings();

        /*
         * Jetzt sowohl das Sprach-Setting, weil die Resourcen darauf aufsetzen
         */

        for (String arg : args) {
            if (arg.startsWith("--language=")) {
                String lan = arg.substring(11);

                /*
                 * leer oder '-' bedeutet englisch
                 */

                if (lan.length() == 0 || lan.equals("-"))
                    lan = "en";

                SetResourceLocale(Locale.of(lan));
            }
        }

        // The bundle is loaded once here; later locale changes do not reload it.
        SetCurrentResourceBundle(ResourceBundle.getBundle(Besmin.class.getName(), GetResourceLocale()));

        // Max memory is shown in GiB, so 4294967296 bytes print as "4".
        log(String.format("%s %s (%s) %s %s %s, %s %s (%s %1.0f GiB %s)", //
                my_name, my_version, GetPrgCRC(), RB("with"), "PLURIS", "3.2.0", //
                "JAVA", System.getProperty("java.version"), RB("max"), //
                Runtime.getRuntime().maxMemory() / (1024 * 1024 * 1024d), "RAM"));
        System.out.printf(RB("copyright_ANSI") + "\n");

        // Help flags are matched by prefix, so "-hx" also shows help; --language was already
        // handled above.
        for (String arg : args) {
            if (arg.startsWith("?") || arg.startsWith("-h") || arg.startsWith("--help")) {
                help = true;
            } else if (arg.startsWith("--language")) {
                // nothing to do
            } else if (arg.startsWith("--") || arg.equals("-i")) {
                batch = true;
            } else {
                base_dir = arg;
            }
        }

        if (help) {
            help();
            System.exit(0);
        }

        try {

            Besmin sh = new Besmin(base_dir);
            // The tables must load before either mode; on a message main prints it and returns
            // without a window.
            String msg = sh.readMaxima();
            if (msg != null) {
                System.out.printf("%s%n", msg);
                return;
            }

            // Builds the localized substance map now that the bundle is loaded.
            initSvalues();

            if (!batch) {

                // Starts the FX runtime and builds the window on its thread; main returns while
                // the window stays open.
                Platform.startup(() -> {

                    /*
                     * Prepare the content
                     */

                    View view = new View(sh);
                    view.create();
                    view.init();
                });

            } else {

                double eq, dq, tq, vq, zq, sv, nt, nf;

                // Negative values mark parameters not given; tq defaults to TQMIN and zq to 0.
                eq = -1.;
                dq = -1.;
                tq = TQMIN;
                vq = -1.;
                zq = 0.;
                sv = -1.;
                nf = -1;
                nt = -1;

                boolean check = true;

                for (String arg : args) {

                    // The base directory argument was already consumed, because the constructor
                    // copied it into base.
                    if (arg.equalsIgnoreCase(base)) {
                        continue;

                    } else if (arg.equals("--log-pluris")) {

                        print_pluris_log = true;
                        continue;

                    } else if (arg.equals("-i")) {

                        info_only = true;
                        continue;

                    } else if (arg.startsWith("--language")) {
                        continue;

                    } else if (arg.startsWith("--") && arg.length() >= 6 && arg.charAt(4) == '=') {

                        // Look for value assignments of the form "--eq=5.0"

                        String name = arg.substring(2, 4).toLowerCase();

                        // The trailing comma anchors the match to the end of a listed name, and
                        // names are two letters, so only listed names pass. rq and lq pass but
                        // have no case below and are ignored.
                        if (!names.contains(name + ",")) {
                            System.out.printf(RB("error_invalid_name") + "%n", name);
                            check = false;
                            continue;
                        }

                        double value;
                        try {
                            value = Double.parseDouble(arg.substring(5).trim().replace(',', '.'));
                        } catch (Exception e) {
                            System.out.printf(RB("error_parse") + "%n", name);
                            check = false;
                            continue;
                        }

                        switch (name) {
                        case "eq":
                            if (value <= 0.0) {
                                System.out.printf(RB("error_invalid") + " '" + name + "' (%s)%n", value);
                                check = false;
                            } else {
                                // Input in kg/h is kept in g/s.
                                eq = value / GS2KGH;
                            }
                            break;

                        case "dq":
                            if (value < DQMIN || value > DQMAX) {
                                System.out.printf(RB("error_invalid") + " '" + name + "' (%s)%n", value);
                                check = false;
                            } else {
                                dq = value;
                            }
                            break;

                        case "tq":
                            if (value < TQMIN || value > TQMAX) {
                                System.out.printf(RB("error_invalid") + " '" + name + "' (%s)%n", value);
                                check = false;
                            } else {
                                tq = value;
                            }
                            break;

                        case "vq":
                            if (value < VQMIN || value > VQMAX) {
                                System.out.printf(RB("error_invalid") + " '" + name + "' (%s)%n", value);
                                check = false;
                            } else {
                                vq = value;
                            }
                            break;

                        case "zq":
                            if (value < ZQMIN || value > ZQMAX) {
                                System.out.printf(RB("error_invalid") + " '" + name + "' (%s)%n", value);
                                check = false;
                            } else {
                                zq = value;
                            }
                            break;

                        case "nf":
                            if (value < 0.0) {
                                System.out.printf(RB("error_invalid") + " '" + name + "' (%s)%n", value);
                                check = false;
                            } else {
                                nf = value;
                                // Giving only one of nf and nt copies it to the other, so
                                // --nf=5000 alone also sets nt to 5000.
                                if (nt < 0.0)
                                    nt = nf;
                            }
                            break;

                        case "nt":
                            if (value < 0.0) {
                                System.out.printf(RB("error_invalid") + " '" + name + "' (%s)%n", value);
                                check = false;
                            } else {
                                nt = value;
                                if (nf < 0.0)
                                    nf = nt;
                            }
                            break;

                        case "sv":
                            if (value <= 0.0) {
                                System.out.printf(RB("error_invalid") + " '" + name + "' (%s)%n", value);
                                check = false;
                            } else {
                                sv = value;
                            }
                            break;

                        default:
                            break;
                        }

                    } else {

                        // Any other parameter is rejected

                        System.out.printf(RB("error_invalid_arg") + "%n", arg);
                        check = false;
                    }
                }

                // Defaults that are distinct from missing values and conditional of nf/nt and vq/zq

                if (nf < 0.0 && nt < 0.0) {
                    // With no nf/nt entry, missing vq and dq become 0, and getHeff then skips
                    // IBJpluris and uses the candidate height as heff.
                    if (vq < 0.0)
                        vq = 0.0;
                    if (dq < 0.0)
                        dq = 0.0;
                }

                // Verarbeitung nur auf einer Seite erlaubt

                double[] da = null;

                // Only one way of entry is accepted: vq and zq with no nf or nt, or nf and nt with
                // vq absent and zq not positive. Any mix is rejected.
                if (vq >= 0 && zq >= 0 && nf < 0 && nt < 0) {
                    da = IBJpluris.GetNfNt(dq, 273.15 + tq, vq, zq);

                } else if (vq < 0 && zq <= 0 && nf >= 0 && nt >= 0) {
                    if (nt > nf) {
                        System.out.println(RB("error_nfnt"));
                        check = false;
                    } else {
                        // nt larger than nf is rejected first; otherwise vq, zq and lq are derived
                        // from the hourly flows converted to per second.
                        da = IBJpluris.GetVqZq(dq, 273.15 + tq, nf / H2S, nt / H2S);
                    }
                } else {
                    System.out.println(RB("error_invalid_use_nfnt"));
                    check = false;
                }

                // If vq/zq are not given, take them from nf/nt

                if (check && vq < 0 && zq <= 0) {
                    if (da[2] > 0.0) {
                        System.out.println(RB("error_nfnt_lq"));
                        check = false;
                    } else {
                        vq = da[0];
                        zq = da[1];
                    }
                }

                // Acceptable input

                if (check && (da[2] < 0.0 || da[2] > LQMAX)) {
                    System.out.printf(RB("error_lq") + "%n", da[2]);
                    check = false;
                }

                // All these params now can't be negative are therefore missing

                if (check && dq < 0.0) {
                    System.out.println(RB("error_missing_value") + " 'dq'");
                    check = false;
                }
                if (check && tq < 0.0) {
                    System.out.println(RB("error_missing_value") + " 'tq'");
                    check = false;
                }
                if (check && vq < 0.0) {
                    System.out.println(RB("error_missing_value") + " 'vq'");
                    check = false;
                }

                // With -i the inputs are only echoed, and a missing eq or sv is allowed.
                if (check && info_only) {

                    // Echo the input parameters

                    Result result = new Result(eq, dq, tq, vq, zq, sv, RB("unknown"), Z0i, 0);
                    System.out.printf("\n");
                    System.out.printf(RB("source_parameters") + "\n");
                    System.out.printf(View.headline + "\n");
                    System.out.printf(View.unitline + "\n");
                    System.out.printf("%s\n", result.toString(LOUT));

                } else {

                    if (check && eq < 0.0) {
                        System.out.println(RB("error_missing_value") + " 'eq'");
                        check = false;
                    }
                    if (check && sv < 0.0) {
                        System.out.println(RB("error_missing_value") + " 'sv'");
                        check = false;
                    }

                    if (!check) {
                        System.out.println(RB("aborted"));
                        return;
                    }

                    // Runs all 25 cases at roughness index Z0i; ha -1 lets the building height
                    // follow from the roughness.
                    Result result = sh.getHeight(-1., eq, dq, tq, vq, zq, sv, RB("unknown"), Z0i);

                    System.out.printf("\n");
                    System.out.printf(View.headline + "\n");
                    System.out.printf(View.unitline + "\n");

                    if (result == null) {
                        System.out.println(RB("error_height"));
                    } else {
                        System.out.printf("%s\n", result.toString(LOUT));
                        for (String r : sh.infos) {
                            System.out.println(r);
                        }
                        System.out.printf(LOUT, RB("result") + "%n", result.hs);
                    }
                }

                log(RB("finished"));
            }

        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Prefixes the console message with the current time in SDF format.
     */
    private static void log(String msg) {
        System.out.printf("%s %s%n", SDF.format(new Date()), msg);
    }

    /*
     * Using java.util.Properties to store the user's settings
     */

    /**
     * Read the language setting from the program directory
     */
    private static void ReadSettings() {

        Properties p = new Properties();
        File f = new File(My_home(), ".besmin");

        try {

            p.loadFromXML(new FileInputStream(f));

            String s;

            /*
             * locale ---------------------------------
             */

            s = p.getProperty("besmin.locale");
            SetResourceLocale(Locale.of(s));

        } catch (Exception e) {
            SetResourceLocale(Locale.GERMAN);
            if (DEBUG)
                e.printStackTrace(System.out);
        }
    }

    /**
     * Write the language setting to the program directory
     */
    public static void WriteSettings() {

        Properties p = new Properties();
        File f = new File(My_home(), ".besmin");

        try (FileOutputStream fos = new FileOutputStream(f)) {

            /*
             * locale ----------------------------
             */

            p.setProperty("besmin.locale", GetResourceLocale().getLanguage());
            p.storeToXML( //
                    fos, //
                    "Settings for " + my_name);

        } catch (Exception e) {
            if (DEBUG)
                e.printStackTrace(System.out);
        }
    }
}
