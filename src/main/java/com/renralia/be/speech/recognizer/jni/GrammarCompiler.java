/*
 * Wraps a native compiler. The constructor builds it from model file paths and settings, and
 * Compile writes the graph and word list to the given output paths. GetActionCodeString is static
 * and needs no instance.
 */
package com.renralia.be.speech.recognizer.jni;

/**
 * Compiles the decoding graph (HCLG.fst, words.txt) from the model and the app, voice action and
 * contact lists.
 */
public class GrammarCompiler {
  private long swigCPtr;

  public GrammarCompiler(String dict, String g2pFst, String phones, String haFst, String finalMdl,
                         String tree, String ilabels, String w2pCache, float scale, int verbose) {
    swigCPtr = recognizerJNI.new_GrammarCompiler(dict, g2pFst, phones, haFst, finalMdl, tree, ilabels,
        w2pCache, scale, verbose);
  }

  /**
   * False when no list holds an entry.
   */
  public boolean Compile(StrVector apps, StrVector voiceActions, StrVector contacts, String garbageFst,
                         String grammarFst, String baseWords, String hclgOut, String wordsOut, String w2pCache) {
    // Each StrVector is passed as its native pointer together with the object itself, so the Java
    // vector stays reachable while the native call reads it.
    return recognizerJNI.GrammarCompiler_Compile(swigCPtr, this, StrVector.getCPtr(apps), apps,
        StrVector.getCPtr(voiceActions), voiceActions, StrVector.getCPtr(contacts), contacts, garbageFst,
        grammarFst, baseWords, hclgOut, wordsOut, w2pCache);
  }

  public static String GetActionCodeString(ACTION_CODE code) {
    // Passes the enum's ordinal, so reordering ACTION_CODE changes which string comes back for a
    // code.
    return recognizerJNI.GrammarCompiler_GetActionCodeString(code.ordinal());
  }
}
