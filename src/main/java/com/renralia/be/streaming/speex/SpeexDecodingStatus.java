/*
 * Int-backed enum class of decode results, whose constants are numbered in declaration order from
 * swigNext: SUCCESS 0, END_OF_STREAM 1, ERROR 2. The constants must stay declared above
 * swigValues, because its initializer reads them.
 */
package com.renralia.be.streaming.speex;

public final class SpeexDecodingStatus {
  public final static SpeexDecodingStatus SUCCESS = new SpeexDecodingStatus("SUCCESS");
  public final static SpeexDecodingStatus END_OF_STREAM = new SpeexDecodingStatus("END_OF_STREAM");
  public final static SpeexDecodingStatus ERROR = new SpeexDecodingStatus("ERROR");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * Returns the constant at index swigValue when its stored value matches, and otherwise scans
   * them all; an unknown value such as 3 throws IllegalArgumentException.
   */
  public static SpeexDecodingStatus swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + SpeexDecodingStatus.class + " with value " + swigValue);
  }

  private SpeexDecodingStatus(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private SpeexDecodingStatus(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private SpeexDecodingStatus(String swigName, SpeexDecodingStatus swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static SpeexDecodingStatus[] swigValues = { SUCCESS, END_OF_STREAM, ERROR };
  /**
   * This initializer runs after the constants are built, so it resets the counter without changing
   * their values.
   */
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
