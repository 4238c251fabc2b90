package de.zallalin.tracking.util;

public class BarometerUtil {
  public static final float p0 =  1013.25f ; // mbar  
  public static final float T0 =  288.15f ;	 //  K 
  public static final float gn =  9.80665f ; // m/s² 
  public static final float R0 =  287.058f ; // J/(kg * K), air
  public static final float k =  -6.5E-3f ; // K/m
  public static final float m2f =  3.28084f ; // meters to feet
                   
  /**
   * Value of -R0 * k / gn: 287.058 * 0.0065 / 9.80665 ≈ 0.19027.
   */
  public static final float mConst1 = 0.19026652f ; // -R0 * k / gn
  /**
   * Value of -k / T0: 0.0065 / 288.15 ≈ 2.2558e-5.
   */
  public static float mConst2 = 2.2557697e-05f ;    // -k / T0
  
  // barometric height in meters for the given pressure
  public static float calcHeight(float p) {                         // p in mbar
    // Math.pow(1, mConst1) is 1, so this is (1 - (p/p0)^0.19027) / 2.2558e-5; p = p0 gives 0 m,
    // and p = 898.75 mbar gives about 1000 m.
    return  (float) ((  Math.pow(1, mConst1)  -  Math.pow((p / p0),mConst1)) / mConst2  );   
  }
}
