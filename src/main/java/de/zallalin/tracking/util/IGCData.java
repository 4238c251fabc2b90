/*
 * Reads an IGC flight log line by line into header fields and a list of positions, and can write
 * it back out as KML. The constructor dispatches on the first character of each line: H records
 * fill pilot, glider and the base day, B records become positions timed from that day, and the
 * first G record ends reading. All other records are skipped. B records depend on an earlier HFDTE
 * line, or their times count from zero.
 */
package de.zallalin.tracking.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class IGCData {
	
	private String pilot = "n/a", pilot2 = "n/a";
	private String gliderType = "n/a";
	private String gliderId = "n/a";
	/**
	 * Midnight of the HFDTE day in the default time zone, in milliseconds; every B record time is
	 * an offset from it.
	 */
	private long date;
	private ArrayList<Position> path = new ArrayList<Position>();
	private File file;
	
	public static class IGCDataException extends Exception {
		private static final long serialVersionUID = -4821933657436695803L;

		public IGCDataException(Exception ex) { super(ex); }
    }
	
    /**
     * Held as a field so the finally block can close it, whatever ends parsing.
     */
    BufferedReader in;

	public IGCData(File f) throws IGCDataException {
		try {
			file = f;
			
			in = new BufferedReader(new FileReader(f));
			String line = null;
			while ((line = in.readLine()) != null) {
			    if ( line.length() == 0)
			        continue; //ignore empty lines
			    char recordType = line.charAt(0);
				switch (recordType ) {
	                case 'G':
	                case 'g':
	                    // The G line is the digest that Tracking writes last, so nothing after it
	                    // is read.
	                    return;
					case 'H':
					case 'h': 
						parseHRecord(line); 
						break;
					case 'B':
					case 'b': 
						parseBRecord(line); 
						break;
					case 'C':
					case 'c':
					case 'A':
					case 'a':
					case 'E':
					case 'e':
					case 'I':
					case 'i':
					case 'J':
					case 'j':
					case 'K':
					case 'k':
					case 'L':
					case 'l':
					case 'D':
					case 'd':	
					case 'F':
					case 'f':
					default:
				}
			}
		} 
		catch (Exception ex) {
			// Any failure, including a malformed number or a bad hemisphere letter, surfaces as
			// IGCDataException wrapping the cause.
			throw new IGCDataException(ex);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException ex) {}
		}
	}
	

	private void parseHRecord(String line) {
		int recId;
		// HFDTE is followed by DDMMYY at positions 5 to 10, and the two-digit year is taken as
		// 20YY.
		if ((recId = line.indexOf("HFDTE")) >= 0) {		// date
				int year = Integer.parseInt(line.substring(9)) + 2000;
				int month = Integer.parseInt(line.substring(7, 9));
				int date = Integer.parseInt(line.substring(5, 7));
				GregorianCalendar cal = new GregorianCalendar(); 
				cal.clear();
				cal.set(year, month - 1, date);
				this.date = cal.getTime().getTime();
		} else {
			// Each value is everything after the colon, so a space written after the colon stays
			// in the name.
			if ((recId = line.indexOf("HFPLTPILOTINCHARGE:")) >= 0) 
				pilot = line.substring(recId + 19); 
			 else 
				if ((recId = line.indexOf("HFCM2CREW2:")) >= 0) 
					pilot2 = line.substring(recId + 11); 
				else {
					if ((recId = line.indexOf("HFGTYGLIDERTYPE:")) >= 0) 
						gliderType = line.substring(recId + 16); 
					else 	
						if ((recId = line.indexOf("HFGIDGLIDERID:")) >= 0) 
							gliderId = line.substring(recId + 14);
				}
		}
	}

	private void parseBRecord(String line) {
		long date = this.date;
		// Characters 1 to 6 hold HHMMSS, converted to milliseconds and added to the day start.
		date += Integer.valueOf(line.substring(1, 3)) * 60 * 60 *1000;
		date += Integer.valueOf(line.substring(3, 5)) * 60 * 1000;
		date += Integer.valueOf(line.substring(5, 7)) * 1000;
		// Latitude is DD then MMmmm, minutes times a thousand: 47 and 30000 give 47 + 30000/60000
		// = 47.5 degrees.
		float latitude = Float.valueOf(line.substring(7, 9)) + Float.valueOf(line.substring(9, 14)) / 60000f;
		switch ( line.charAt ( 14 ) ) { 
			case 'N':
			case 'n': break;
			case 'S':
			case 's': latitude = -latitude; break;
			default: throw new RuntimeException ("parsing error for BRecord pos 15\"" + line +"\"");	
		}
		// Longitude uses three degree digits, so 008 and 15000 give 8.25; character 24, the fix
		// validity flag, is not read.
		float longitude = Float.valueOf(line.substring(15, 18)) + Float.valueOf(line.substring(18, 23)) / 60000f;
		switch ( line.charAt ( 23 ) ) { 
			case 'E':
			case 'e': break;
			case 'W':
			case 'w': longitude = -longitude; break;
			default: throw new RuntimeException ("parsing error for BRecord pos 23\"" + line +"\"");	
		}
		// Characters 25 to 29 and 30 to 34 are the two five-digit heights; Tracking writes
		// pressure height first and GPS height second.
		long h1 = Long.valueOf(line.substring(25, 30));
		long h2 = Long.valueOf(line.substring(30, 35));
		
		path.add(new Position(date, latitude, longitude, h1, h2));
	}
	
	/**
	 * Turns base.igc into base.kml beside it using the second height field; a null name does
	 * nothing and any failure is swallowed after the KML file may already exist.
	 */
	public static void convert(String baseFileName) {
		if ( baseFileName != null)
			try (PrintWriter pw = new PrintWriter(new File(baseFileName + ".kml"))) {
				IGCData igcData = new IGCData(new File(baseFileName +".igc"));
				igcData.getKML(pw, false);
			} catch (Exception e) {}
	}
	
	/**
	 * Returns a new array, so callers cannot change the internal list through it.
	 */
	public Position[] getPath() {  
		return path.toArray(new Position[0]);
	}

	public static class Position {
	    
		private long time;
		private float latitude, longitude;
		private long h1, h2;
		
		public long getTime() { return time;}
		public float getLatitude() { return latitude;}
		/**
		 * Degrees scaled by a million and rounded, so 47.5 becomes 47500000.
		 */
		public int getLatitudeE6() { return (int) Math.round(latitude * 1E06);}
		public float getLongitude() { return longitude;}
		public int getLongitudeE6() { return (int) Math.round(longitude * 1E06);}
		public long getH1() { return h1; }
		public long getH2() { return h2; }
		
		public Position(long time, float latitude, float longitude, long h1,
				long h2) {
			super();
			this.time = time;
			this.latitude = latitude;
			this.longitude = longitude;
			this.h1 = h1;
			this.h2 = h2;
		}		
	}
	
	/**
	 * Coordinates go out as longitude,latitude,height, the order KML uses; baro picks the first
	 * height field, otherwise the second.
	 */
	public void getKML(PrintWriter pw, boolean baro) {
		long startTime = -1, finishTime = -1;
		String finishPoint = null, startPoint = null; 
		pw.println();
	    pw.println("<kml xmlns=\"http://earth.google.com/kml/2.0\">");
	    pw.println("<Folder>");
	    pw.println("  <description><![CDATA["+
	      "Pilots: " + pilot + ", " + pilot2 + "<br>" +
	      "Glider: "+gliderType +", "+gliderId+
	      "]]>");
	    pw.println("  </description>");
	    pw.println("  <open>2</open>");
	    pw.println("    <Placemark>");
	    pw.println("      <name>" + file.getName() + "</name>");
	    pw.println("      <Style><LineStyle><color>FF0000FF</color><width>3</width></LineStyle></Style>");
	    pw.println("      <LineString>");
	    pw.println("      <altitudeMode>absolute</altitudeMode>");
	    pw.println("      <tessellate>1</tessellate>");
	    pw.println("        <coordinates>");
		for (Position pos : path) {
			String line = 
			      "          " 
			    + pos.getLongitude() + "," 
			    + pos.getLatitude() + "," 
			    + (baro ? pos.getH1() : pos.getH2());
			// The first and last rows are kept for the start and finish markers; with no positions
			// these stay null and their times stay -1.
			finishPoint = line;
			finishTime = pos.getTime();
			if (startPoint == null) {
				startTime = pos.getTime();
				startPoint = line;
			}
			pw.println(line);
		}
	    pw.println("        </coordinates>");
	    pw.println("      </LineString>");
	    pw.println("    </Placemark>");
	    
	    pw.println("    <Placemark>");
	    pw.println("      <name>Start: "+ new SimpleDateFormat ("HHmmss", Locale.getDefault()).
	    				  format((new Date(startTime))) +"</name>");
	    pw.println("      <Point>");
	    pw.println("        <coordinates>"+startPoint+" </coordinates>");
	    pw.println("      </Point>");
	    pw.println("    </Placemark>");
	    
	    pw.println("    <Placemark>");
	    pw.println("      <name>Finish: "+ new SimpleDateFormat ("HHmmss", Locale.getDefault()).
  				  format((new Date (finishTime))) +"</name>");
	    pw.println("      <Point>");
	    pw.println("        <coordinates>"+finishPoint+"</coordinates>");
	    pw.println("      </Point>");
	    pw.println("    </Placemark>");
	    
	    pw.println("  </Folder>");
	    pw.println("</kml>");
	    pw.flush();
	}

}
