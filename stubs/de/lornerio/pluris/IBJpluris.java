/*
 * Stand-in for the outside plume-rise program IBJpluris, which can't be had here. It computes the
 * final plume rise with the textbook Briggs formulas and the flow conversions that Besmin calls;
 * it is not the registered program and gives other numbers than it.
 */
package de.lornerio.pluris;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class IBJpluris {

	private static final double G = 9.81;
	private static final double TA = 283.15;
	private static final double T0 = 273.15;
	private static final double[] EXPONENT = { 0.42, 0.37, 0.28, 0.22, 0.20, 0.09 };
	private static final double[] DTHETA = { 0.035, 0.020 };

	private static PrintWriter printer;

	/** Where the next main writes; System.out when none was set. */
	public static void setPrinter(PrintWriter pw) {
		printer = pw;
	}

	/**
	 * Prints one line "Vq=..; Ts=..; Dh=..; Xs=.." for the source given by the options, and closes
	 * the printer that was set, so that the reader of its pipe sees the end.
	 */
	public static void main(String[] args) {
		PrintWriter out = printer;
		printer = null;
		if (out == null)
			out = new PrintWriter(System.out);
		try {
			String wrk = ".";
			Map<String, String> opt = new HashMap<>();
			for (String arg : args) {
				if (!arg.startsWith("--")) {
					wrk = arg;
				} else {
					int k = arg.indexOf('=');
					opt.put(k < 0 ? arg.substring(2) : arg.substring(2, k), k < 0 ? "" : arg.substring(k + 1));
				}
			}
			double d0 = num(opt, "d0"), ha = num(opt, "ha"), ua = num(opt, "ua"), hq = num(opt, "hq");
			double dq = num(opt, "dq"), uq = num(opt, "uq"), tq = num(opt, "tq");
			int ki = (int) num(opt, "ki");

			double u = ua * Math.pow((hq - d0) / (ha - d0), EXPONENT[ki - 1]);
			double ts = T0 + tq;
			double r2 = dq * dq / 4.0;
			double f = Math.max(0.0, G * uq * r2 * (ts - TA) / ts);
			double fm = uq * uq * r2 * TA / ts;
			double dh, xs;
			if (ki <= 2) {
				double s = G / TA * DTHETA[ki - 1];
				dh = Math.max(2.6 * Math.cbrt(f / (u * s)), 1.5 * Math.cbrt(fm / (u * Math.sqrt(s))));
				xs = Math.PI * u / Math.sqrt(s);
			} else {
				xs = (f < 55.0) ? 49.0 * Math.pow(f, 5.0 / 8.0) : 119.0 * Math.pow(f, 0.4);
				dh = Math.max(1.6 * Math.cbrt(f) * Math.pow(xs, 2.0 / 3.0) / u, 3.0 * dq * uq / u);
			}
			if (!opt.containsKey("skip-stacktip-downwash") && uq < 1.5 * u)
				dh += 2.0 * dq * (uq / u - 1.5);

			String line = String.format(Locale.ENGLISH, "Vq=%1.3f; Ts=%1.2f; Dh=%1.3f; Xs=%1.1f", uq, tq, dh, xs);
			out.println(line);
			if (!opt.containsKey("skip-log")) {
				try (PrintWriter log = new PrintWriter(new FileWriter(new File(wrk, "pluris.log")))) {
					for (String arg : args)
						log.println(arg);
					log.println(line);
				}
			}
		} catch (Exception e) {
			e.printStackTrace(out);
		} finally {
			out.close();
		}
	}

	private static double num(Map<String, String> opt, String name) {
		String s = opt.get(name);
		if (s == null)
			throw new IllegalArgumentException("missing --" + name);
		return Double.parseDouble(s);
	}

	/** Saturation ratio of water vapour at tk (kg/kg), infinite where the vapour pressure reaches 1013.25 hPa. */
	private static double saturation(double tk) {
		double t = tk - T0;
		double e = 6.112 * Math.exp(17.62 * t / (243.12 + t));
		return (e >= 1013.25) ? Double.POSITIVE_INFINITY : 0.622 * e / (1013.25 - e);
	}

	/** Returns {nf, nt, lq}: humid and dry normal volume flows (m³/s) and liquid water (kg/kg). */
	public static double[] GetNfNt(double dq, double tk, double vq, double zq) {
		double zv = Math.min(zq, saturation(tk));
		double nt = Math.PI * dq * dq / 4.0 * vq * (T0 / tk) / (1.0 + zv / 0.622);
		return new double[] { nt * (1.0 + zq / 0.622), nt, zq - zv };
	}

	/** Returns {vq, zq, lq} from the humid and dry normal volume flows nf and nt (m³/s). */
	public static double[] GetVqZq(double dq, double tk, double nf, double nt) {
		double zq = (nt == 0.0) ? 0.0 : 0.622 * (nf - nt) / nt;
		double zv = Math.min(zq, saturation(tk));
		double vq = nt * (1.0 + zv / 0.622) * (tk / T0) / (Math.PI * dq * dq / 4.0);
		return new double[] { vq, zq, zq - zv };
	}
}
