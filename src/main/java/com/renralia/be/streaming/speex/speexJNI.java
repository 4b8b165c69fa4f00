/*
 * Native entry points. Each instance call takes the raw object pointer plus its Java owner, which
 * stays reachable while native code runs.
 */
package com.renralia.be.streaming.speex;

public class speexJNI {
  public final static native long new_SpeexWrapper(int jarg1, int jarg2, int jarg3);
  public final static native void delete_SpeexWrapper(long jarg1);
  public final static native int SpeexWrapper_Encode(long jarg1, SpeexWrapper jarg1_, short[] jarg2, byte[] jarg3, int jarg4);
  public final static native int SpeexWrapper_GetInputFrameSize(long jarg1, SpeexWrapper jarg1_);
  public final static native int SpeexWrapper_GetOutputFrameSize(long jarg1, SpeexWrapper jarg1_);
}
