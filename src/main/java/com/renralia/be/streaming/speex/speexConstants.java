/*
 * Plain int band codes; NARROWBAND and WIDEBAND equal SpeexBand's values.
 */
package com.renralia.be.streaming.speex;

public interface speexConstants {
  public final static int NARROWBAND = 0;
  public final static int WIDEBAND = 1;
  public final static int ULTRAWIDEBAND = 2;
}
