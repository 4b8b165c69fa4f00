/*
 * Int-backed enum class choosing whether a SpeexWrapper encodes or decodes; ENCODE gets 0 and
 * DECODE 1 in declaration order, and swigValue is what the native constructor receives.
 */
package com.renralia.be.streaming.speex;

public final class SpeexWrapperMode {
  public final static SpeexWrapperMode ENCODE = new SpeexWrapperMode("ENCODE");
  public final static SpeexWrapperMode DECODE = new SpeexWrapperMode("DECODE");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * Checks the direct index first and falls back to a scan; e.g. 0 returns ENCODE, while -1 skips
   * the index check and throws after the scan.
   */
  public static SpeexWrapperMode swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + SpeexWrapperMode.class + " with value " + swigValue);
  }

  private SpeexWrapperMode(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private SpeexWrapperMode(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  /**
   * Makes an alias that shares another constant's value, and continues numbering right after it.
   */
  private SpeexWrapperMode(String swigName, SpeexWrapperMode swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static SpeexWrapperMode[] swigValues = { ENCODE, DECODE };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
