package com.renralia.be.speech.recognizer.jni;

import com.renralia.standin.ToneSpeech;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the offline engine's native side (libengine's recognizerJNI). The grammar compiler
 * writes one sentence per list entry from the templates of grammar.fst ("list CODE template",
 * %s the entry) into HCLG.fst as "sentence TAB transcript" lines, the transcript being the code's
 * token and the entry, and the words into words.txt. The decoder hears the frames
 * (ToneSpeech), tells of 0.5 s of silence after sound, and on finishing gives the transcript of
 * the sentence it heard, or the GARBAGE token.
 */
public class recognizerJNI {
  private static final AtomicLong next = new AtomicLong(1);
  private static final Map<Long, Object> objects = new ConcurrentHashMap<>();
  private static final int SILENCE_FRAMES = 25;

  private static long keep(Object o) {
    long ptr = next.getAndIncrement();
    objects.put(ptr, o);
    return ptr;
  }

  @SuppressWarnings("unchecked")
  private static <T> T get(long ptr) {
    return (T) objects.get(ptr);
  }

  public static long new_StrVector() {
    return keep(new ArrayList<String>());
  }

  public static void StrVector_add(long ptr, StrVector self, String value) {
    List<String> list = get(ptr);
    list.add(value);
  }

  public static long new_GrammarCompiler(String dict, String g2pFst, String phones, String haFst, String finalMdl,
                                         String tree, String ilabels, String w2pCache, float scale, int verbose) {
    return keep(new Object());
  }

  public static String GrammarCompiler_GetActionCodeString(int code) {
    return "<" + ACTION_CODE.values()[code].name() + ">";
  }

  public static boolean GrammarCompiler_Compile(long ptr, GrammarCompiler self, long apps, StrVector appsVector,
                                                long actions, StrVector actionsVector, long contacts,
                                                StrVector contactsVector, String garbageFst, String grammarFst,
                                                String baseWords, String hclgOut, String wordsOut, String w2pCache) {
    Map<String, List<String>> lists = new HashMap<>();
    lists.put("app", entries(apps));
    lists.put("action", entries(actions));
    lists.put("contact", entries(contacts));
    if (lists.get("app").isEmpty() && lists.get("action").isEmpty() && lists.get("contact").isEmpty()) {
      return false;
    }
    Set<String> words = new LinkedHashSet<>();
    try (PrintWriter graph = new PrintWriter(hclgOut, "UTF-8")) {
      for (String line : Files.readAllLines(new File(grammarFst).toPath(), StandardCharsets.UTF_8)) {
        String[] template = line.trim().split(" ", 3);
        if (template.length < 3 || line.startsWith("#") || !lists.containsKey(template[0])) {
          continue;
        }
        String token = GrammarCompiler_GetActionCodeString(ACTION_CODE.valueOf(template[1]).ordinal());
        words.add(token);
        for (String entry : lists.get(template[0])) {
          graph.println(template[2].replace("%s", entry) + "\t" + token + " " + entry);
          words.add(entry);
        }
      }
    } catch (IOException | IllegalArgumentException e) {
      return false;
    }
    try (PrintWriter out = new PrintWriter(wordsOut, "UTF-8")) {
      int id = 0;
      for (String word : words) {
        out.println(word + " " + id++);
      }
    } catch (IOException e) {
      return false;
    }
    return true;
  }

  private static List<String> entries(long ptr) {
    List<String> list = get(ptr);
    return list == null ? new ArrayList<String>() : list;
  }

  public static long new_RecognizerModel(String model, String graph, String words, String nnetConfig, String name,
                                         String cmvn, String vadConfig, String nnetType, boolean online,
                                         boolean endpoint) {
    Map<String, String> sentences = new HashMap<>();
    try {
      for (String line : Files.readAllLines(new File(graph).toPath(), StandardCharsets.UTF_8)) {
        String[] pair = line.split("\t", 2);
        if (pair.length == 2) {
          sentences.put(pair[0], pair[1]);
        }
      }
    } catch (IOException e) {
      return 0;
    }
    return keep(sentences);
  }

  public static long RecognizerModel_createRecognizer(long ptr, RecognizerModel self) {
    Map<String, String> sentences = get(ptr);
    return sentences == null ? 0 : keep(new Decoder(sentences));
  }

  public static void RecognizerModel_deleteRecognizer(long ptr, RecognizerModel self, long recognizer) {
    objects.remove(recognizer);
  }

  public static void OnlineRecognizer_SetRecognizerEventHandler(long ptr, OnlineRecognizer self,
                                                                RecognizerEventInterface handler) {
    Decoder decoder = get(ptr);
    decoder.handler = handler;
  }

  public static void OnlineRecognizer_StartDecoding(long ptr, OnlineRecognizer self) {
    Decoder decoder = get(ptr);
    decoder.ear = new ToneSpeech.Ear();
    decoder.silenceTold = false;
  }

  public static void OnlineRecognizer_ReceiveFramesAsShort(long ptr, OnlineRecognizer self, short[] frames,
                                                           int count) {
    Decoder decoder = get(ptr);
    decoder.ear.feed(frames, count);
    if (decoder.silenceDetection && !decoder.silenceTold && decoder.ear.heardSound()
        && decoder.ear.silentFrames() >= SILENCE_FRAMES) {
      decoder.silenceTold = true;
      decoder.handler.OnSilenceDetected(SILENCE_FRAMES * 20);
    }
  }

  public static String OnlineRecognizer_FinishDecoding(long ptr, OnlineRecognizer self) {
    Decoder decoder = get(ptr);
    String transcript = decoder.sentences.get(decoder.ear.text());
    return transcript != null ? transcript : GrammarCompiler_GetActionCodeString(ACTION_CODE.GARBAGE.ordinal());
  }

  public static void OnlineRecognizer_DisableSilenceDetection(long ptr, OnlineRecognizer self) {
    Decoder decoder = get(ptr);
    decoder.silenceDetection = false;
  }

  public static void OnlineRecognizer_InterruptDecoding(long ptr, OnlineRecognizer self) {
  }

  private static class Decoder {
    final Map<String, String> sentences;
    RecognizerEventInterface handler;
    ToneSpeech.Ear ear = new ToneSpeech.Ear();
    boolean silenceDetection = true;
    boolean silenceTold;

    Decoder(Map<String, String> sentences) {
      this.sentences = sentences;
    }
  }
}
