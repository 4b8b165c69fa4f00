/*
 * Int-backed enum class of two codec bands, NARROWBAND 0 and WIDEBAND 1, convertible both ways
 * through swigValue and swigToEnum. Values are assigned during static init: NARROWBAND fixes 0 and
 * sets swigNext to 1, so WIDEBAND takes 1.
 */
package com.renralia.be.streaming.speex;

public final class SpeexBand {
  public final static SpeexBand NARROWBAND = new SpeexBand("NARROWBAND", 0);
  public final static SpeexBand WIDEBAND = new SpeexBand("WIDEBAND");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  public static SpeexBand swigToEnum(int swigValue) {
    // Takes a fast path when a value equals its array index, then falls back to a linear scan;
    // e.g. 1 returns WIDEBAND directly, while 5 fails both and throws.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + SpeexBand.class + " with value " + swigValue);
  }

  private SpeexBand(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private SpeexBand(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private SpeexBand(String swigName, SpeexBand swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static SpeexBand[] swigValues = { NARROWBAND, WIDEBAND };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
