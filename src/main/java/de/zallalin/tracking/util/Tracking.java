/*
 * Writes one IGC flight log per session to external storage. The constructor loads pilot, glider
 * and folder settings, creates the next free numbered file, then writes the A and H header lines
 * and a B line for each cached fix. Later fixes and satellite lists arrive through addBRecord and
 * addFRecord. Every line is also fed to an MD5 digest, and destroy appends it as the closing G
 * line, closes the file and converts it to KML.
 */
package de.zallalin.tracking.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GpsSatellite;
import android.os.Build;
import android.os.Environment;

import de.zallalin.tracking.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

public class Tracking {

	private SimpleDateFormat dfFile, dfHeader, tfHeader;
	private DecimalFormat numberFormater08 = new DecimalFormat("00000000");
	private DecimalFormat numberFormater07 = new DecimalFormat("0000000");
	private DecimalFormat numberFormater05 = new DecimalFormat("00000");
	private DecimalFormat numberFormater04 = new DecimalFormat("0000");
	private DecimalFormat numberFormater03 = new DecimalFormat("000");
	private DecimalFormat numberFormater02 = new DecimalFormat("00");

	private String appNameVersion;
	
	/**
	 * Fixed codes that appear in every file name and in the A record.
	 */
	String manufactureId = "XXX";
	String serialNumberId = "ABC";
	private String baseFileName;
	String pilot = "Alex P";
	String pilot2 = "n/a";
	String gliderType = "UTurn Emotion L";
	String gliderId = "xxx-aaa";
	String dtmGpsDatum = "WGS-1984";
	String firmwareVersion = "4.1.1";
	String hardwareVersion = "JRO03C";
	String ftyFrtype = "GT-I9300";
	String gpsDescriptor = "GPS:FURUNO GH-81";
	String prsSensor = "n/a";
	String frsSecurity = "n/a";

	private MessageDigest digest;
	private PrintWriter pw;
	private Context context;

	private String outputFolder;

	/**
	 * cachedLocations must be non-null; any failure closes a half-opened writer and is rethrown
	 * unchecked with only the message kept.
	 */
	public Tracking(Context context, Location[] cachedLocations) {
		super();

		this.context = context;
		
		initInterface();

		try {

			createLogStream();
			createHRecords();

			for (int i = 0; i < cachedLocations.length; i++)
				addBRecord(cachedLocations[i]);

		} catch (Exception ex) {
			if (pw != null)
				pw.close();
			throw new RuntimeException(ex.getMessage());
		}
	}

	private void initInterface() {
		// Settings come from the preferences file named after the app, with n/a defaults for the
		// crew and glider fields.
		SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.app_name), 
				Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
		TimeZone utcTz = TimeZone.getTimeZone("UTC");
		dfFile = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		dfHeader = new SimpleDateFormat("ddMMyy", Locale.getDefault());
		tfHeader = new SimpleDateFormat("HHmmss", Locale.getDefault());
		// All three formats use UTC, so the file name day, the HFDTE day and the B record times
		// agree.
		dfFile.setTimeZone(utcTz);
		dfHeader.setTimeZone(utcTz);
		tfHeader.setTimeZone(utcTz);
		
		appNameVersion = context.getString(R.string.app_name) + " ";
		// If the version lookup fails, the name keeps only its trailing space.
		try {
			appNameVersion += context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		
		outputFolder = sharedPreferences.getString("default_folder", "");
		pilot = sharedPreferences.getString("pilot", "n/a");
		pilot2 = sharedPreferences.getString("pilot2", "n/a");
		gliderType = sharedPreferences.getString("glider_type", "n/a");
		gliderId = sharedPreferences.getString("glider_id", "n/a");
		dtmGpsDatum = sharedPreferences.getString("dtmGpsDatum", "WGS-1984");
		
		firmwareVersion = android.os.Build.VERSION.RELEASE;
		hardwareVersion = android.os.Build.HARDWARE;                    // CPU
		ftyFrtype = android.os.Build.MANUFACTURER + " " + 
				android.os.Build.MODEL;
		gpsDescriptor = android.os.Build.DEVICE ;
		prsSensor = "n/a";
		frsSecurity = "n/a";
	}

	public void destroy() {
		// The G line holds the hex MD5 of all earlier lines; the file is closed before the KML
		// conversion reads it back.
		if (digest != null && pw != null) {
			BigInteger bigInt = new BigInteger(1, digest.digest());
			pw.println("G" + bigInt.toString(16));
			pw.close();
		}
		IGCData.convert(baseFileName);
	}

	/**
	 * Tries suffixes 01 to 99 and claims the first free one, so each prefix, that is each UTC day,
	 * allows at most 99 logs; the base name without .igc is kept for destroy.
	 */
	private File getNextFile(File dir, String prefix) throws IOException {
		for (int i = 1; i < 100; i++) {
			File f = new File(dir, prefix + numberFormater02.format(i) + ".igc");
			if (!f.exists()) {
				f.createNewFile();
				baseFileName = new File(dir, prefix + numberFormater02.format(i)).getPath();
				return f;
			}
		}
		baseFileName = null;
		throw new RuntimeException("To match logs today or conter is negative!"); 
	}

	private void createLogStream() throws FileNotFoundException,
			UnsupportedEncodingException, IOException,
			NoSuchAlgorithmException {
		File dir = Environment.getExternalStoragePublicDirectory(outputFolder);
		dir.mkdirs(); 
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(System.currentTimeMillis());
		// Names follow yyyy-MM-dd-XXX-ABC-NN.igc, with the day taken in UTC.
		String prefix = dfFile.format(cal.getTime()) + "-";
		prefix += manufactureId + "-";
		prefix += serialNumberId + "-";
		// IGC lines must end in CR LF on every platform, and each line is flushed at once so the
		// file stays current while logging.
		pw = new PrintWriter(getNextFile(dir, prefix)) {
			@Override
			public void println() {
				synchronized (lock) {
					write(new char[] { '\r', '\n' });
					flush();
				}
			}
		};
		// The digest starts empty here and covers each line's bytes without the line end.
		digest = MessageDigest.getInstance("MD5");
		digest.reset();
		context.sendBroadcast(new Intent("shared"));
	}

	private void addA_HRecord(String line) {
		digest.update(line.getBytes());
		pw.println(line);
		pw.flush();
	}

	private String getLastAccuracy() {
		float accuracy = 100;
		return numberFormater03.format(Math.round(accuracy));
	}

	private void createHRecords() {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(System.currentTimeMillis());
		addA_HRecord("A" + manufactureId + " " + appNameVersion);
		// HFDTE gets the current UTC day as DDMMYY, which IGCData uses as the base for all B
		// record times.
		addA_HRecord("HFDTE" + dfHeader.format(cal.getTime()));
		addA_HRecord("HFFXA" + getLastAccuracy());
		addA_HRecord("HFPLTPILOTINCHARGE: " + pilot);
		addA_HRecord("HFCM2CREW2:" + pilot2);
		addA_HRecord("HFGTYGLIDERTYPE:" + gliderType);
		addA_HRecord("HFGIDGLIDERID:" + gliderId);
		addA_HRecord("HFDTM100GPSDATUM:" + dtmGpsDatum);
		addA_HRecord("HFRFWFIRMWAREVERSION:" + firmwareVersion);
		addA_HRecord("HFRHWHARDWAREVERSION:" + hardwareVersion);
		addA_HRecord("HFFTYFRTYPE:" + ftyFrtype);
		addA_HRecord("HFGPS:" + gpsDescriptor);
		addA_HRecord("HFPRSPRESSALTSENSOR:" + prsSensor);
	}

	// converts decimal degrees to DDMMmmm as a number
	private long calcWGS84(double coordinate) {
		// The absolute value drops the sign here, and the callers add it back as a hemisphere
		// letter.
		if (coordinate < -180
				|| coordinate > 180 || Double.isNaN(coordinate))
			throw new IllegalArgumentException("inavlid coordinate"
					+ coordinate + "/" + this.getClass().getName());
		final double degrees = (int) Math.floor(Math.abs(coordinate));
		// The fraction of a degree times 0.6 gives minutes over 100: 47.5 becomes 47 + 0.3 = 47.3,
		// and times 100000 gives 4730000, read as 47 degrees 30.000 minutes.
		final double mins = (Math.abs(coordinate) - degrees) * 0.6;
		return Math.round((degrees + mins) * 100000);
	}

	private String getWGS84Latitude(double d) {
		// DDMMmmmN/S
		String rv = "";
		if (d < -90 || d > 90)
			throw new RuntimeException("inavlid latitude " + d + "/"
					+ this.getClass().getName());
		// Seven digits DDMMmmm, so 47.5 becomes 4730000N.
		rv += numberFormater07.format(calcWGS84(d));
		rv += d >= 0 ? "N" : "S";
		return rv;
	}

	private String getWGS84Longitude(double d) {
		// DDDMMmmmE/W
		String rv = "";
		if (d < -180 || d > 180)
			throw new RuntimeException("inavlid longitude " + d + "/"
					+ this.getClass().getName());
		// Eight digits DDDMMmmm, so 8.25 becomes 00815000E.
		rv += numberFormater08.format(calcWGS84(d));
		rv += d >= 0 ? "E" : "W";
		return rv;
	}

	private String getWGS84Height(long height) {
		String rv = "";
		// Both branches yield five characters: 123 gives 00123 and -12 gives -0012.
		rv += height >= 0 ? numberFormater05.format(height) : numberFormater04
				.format(height);
		return rv;
	}

	private String getWGS84Accuracy(long accuracy) {
		String rv;
		if (accuracy < 0 || accuracy > 999)
			throw new RuntimeException("Implementation Error: inavlid Accuracy "
					+ accuracy + "/" + this.getClass().getName());
		rv = numberFormater03.format(accuracy);
		return rv;
	}

	private String getWGS84SatInUse(long satInUse) {
		String rv;
		if (satInUse < 0 || satInUse > 99)
			throw new RuntimeException("Implementation Error: inavlid sat In Use "
					+ satInUse + "/" + this.getClass().getName());
		rv = numberFormater02.format(satInUse);
		return rv;
	}

	/**
	 * HHmmss in UTC from the fix time.
	 */
	private String getWGS84Time(long timestamp) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(timestamp);
		return tfHeader.format(cal.getTime());
	}

	public void addBRecord(Location loc) {
		if (loc != null && digest != null && pw != null) {
			final long timestamp = loc.getTime();
			final double latitude = loc.getLatitude();
			final double longitude = loc.getLongitude();
			// A missing pressure height is written as 0.
			final long baroHeight = loc.getHeight() != Long.MIN_VALUE ? loc.getHeight() : 0;
			
			// GPS altitude is truncated to whole metres.
			final long gpsHeight = (int) loc.getAltitude();
			final long accuracy  = Math.round(loc.getAccuracy()); 
			// The satellite count comes from the fix extras key satellites; a count above 99
			// throws when it is formatted.
			final long satInUse = loc.getExtras().getInt("satellites");
			// Layout by index: B, time 1-6, latitude 7-14, longitude 15-23, validity A at 24,
			// pressure height 25-29, GPS height 30-34, accuracy 35-37, satellites 38-39; IGCData
			// reads the same offsets.
			String line =
					"B"
					+ getWGS84Time(timestamp) + getWGS84Latitude(latitude)
					+ getWGS84Longitude(longitude) + "A"        // A - 3D
					+ getWGS84Height(baroHeight)
					+ getWGS84Height(gpsHeight)
					+ getWGS84Accuracy(accuracy)
					+ getWGS84SatInUse(satInUse);
			digest.update(line.getBytes());
			pw.println(line);
			pw.flush();
		}
	}

	/**
	 * Appends the two-digit PRN of each satellite after the UTC time; an empty iterator gives just
	 * F and the time.
	 */
	public void addFRecord(long timestamp, Iterator<GpsSatellite> sats) {
		if (digest != null && pw != null) {
			String line = "F"
					+ getWGS84Time(timestamp);
			while (sats.hasNext()) {
				GpsSatellite gpsSatellite = sats.next();
				line += numberFormater02.format(gpsSatellite.getPrn());
			}
			digest.update(line.getBytes());
			pw.println(line);
			pw.flush();
		}
	}
}
