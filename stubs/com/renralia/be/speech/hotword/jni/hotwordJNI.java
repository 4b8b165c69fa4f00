package com.renralia.be.speech.hotword.jni;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the engine's native hotword detector (libengine's hotwordJNI). There is no keyword
 * model here, so it takes the frames and never fires.
 */
public class hotwordJNI {
  private static final AtomicLong next = new AtomicLong(1);
  private static final Map<Long, HotwordEventInterface> handlers = new ConcurrentHashMap<>();

  public static long new_HotwordController() {
    return next.getAndIncrement();
  }

  public static void HotwordController_SetHotwordEventHandler(long ptr, HotwordController self,
                                                             HotwordEventInterface handler) {
    handlers.put(ptr, handler);
  }

  public static void HotwordController_StartDetecting(long ptr, HotwordController self) {
  }

  public static void HotwordController_SendSpeechFrame(long ptr, HotwordController self, short[] data, int count) {
  }

  public static void HotwordController_EndDetecting(long ptr, HotwordController self) {
    handlers.remove(ptr);
  }
}
