/*
 * Decides when the recognition graph must be rebuilt, and compiles it from app names, voice
 * actions and contacts. needsRebuild compares an MD5 of the three lists with the hash kept in
 * md5sum.txt and cached in the static lastHash. It also checks that HCLG.fst and words.txt exist.
 * compile checks ten model files and passes the filtered lists to a native GrammarCompiler created
 * on first use. Both statics are shared by all callers: once lastHash is loaded, the file is only
 * written, never read again.
 */
package com.renralia.speech.offline.recognizer;

import android.util.Log;

import com.renralia.be.speech.recognizer.jni.GrammarCompiler;
import com.renralia.be.speech.recognizer.jni.StrVector;
import com.renralia.speech.util.FileUtils;
import com.renralia.speech.util.SpeechConfig;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public class GrammarBuilder {
    private static final String TAG = SpeechConfig.TAG_PREFIX + GrammarBuilder.class.getName();
    /**
     * Hash of the lists the graph was last checked against. It stays null until it is read from
     * md5sum.txt or first computed.
     */
    private static byte[] lastHash = null;
    /**
     * Created on the first compile and then reused, so the model paths given to that first call
     * stay in effect afterwards.
     */
    private static GrammarCompiler compiler = null;

    // Utility class, not instantiable
    private GrammarBuilder() {
    }

    /**
     * A rebuild is needed when fileChanged is set, when HCLG.fst or words.txt is missing in
     * outputDir, or when the app, voice action and contact lists hash differently. The stored
     * hash is compared and updated every time.
     */
    public static boolean needsRebuild(String outputDir, String[] apps, String[] voiceActions,
                                       String[] contacts, boolean fileChanged) {
        // Adds the platform separator when it is missing, so "/data/m" and "/data/m/" both resolve
        // to "/data/m/HCLG.fst".
        if (!outputDir.endsWith(System.getProperty("file.separator"))) {
            outputDir += System.getProperty("file.separator");
        }
        String hclgFile = outputDir + "HCLG.fst";
        String wordsFile = outputDir + "words.txt";
        String md5File = outputDir + "md5sum.txt";

        // Evaluated before the file checks, so md5sum.txt and lastHash are updated even when a
        // missing file already forces a rebuild.
        boolean hashChanged = updateHashIfChanged(md5File, apps, voiceActions, contacts);
        return fileChanged || !new File(hclgFile).exists()
                || !new File(wordsFile).exists()
                || hashChanged;
    }

    /**
     * Returns true, and stores the new hash in the file and in lastHash, whenever the hash differs
     * from lastHash or either hash is unavailable. Because the hash is stored here, a second call
     * with the same lists returns false.
     */
    private static boolean updateHashIfChanged(String md5File, String[] apps, String[] voiceActions, String[] contacts) {
        boolean shouldCreateHclg = true;

        // Load last hash from file.
        if (lastHash == null && new File(md5File).exists()) {
            lastHash = FileUtils.readFileBytes(md5File);
        }

        byte[] newHash = computeMd5(apps, voiceActions, contacts);

        // A null newHash, which happens when MD5 is unavailable, counts as a change. So do a
        // missing stored hash and a length mismatch, such as a truncated md5sum.txt.
        if (newHash == null || lastHash == null || newHash.length != lastHash.length) {
            shouldCreateHclg = true;
        } else {
            shouldCreateHclg = false;
            // The loop does not stop at the first mismatch; one differing byte is enough to set
            // the flag.
            for (int i = 0; i < newHash.length; ++i) {
                if (newHash[i] != lastHash[i]) shouldCreateHclg = true;
            }
        }

        if (shouldCreateHclg) {
            FileUtils.writeFileBytes(newHash, md5File);
            lastHash = newHash;
            if (SpeechConfig.DEBUG) {
                Log.d(TAG, "new contact or new app or new voice actions is found, rebuild the graph");
            }
        }

        return shouldCreateHclg;
    }

    /**
     * The lists are joined in order with no separator, so ["ab"] and ["a","b"] give the same hash.
     * Null lists add nothing, and String.getBytes uses the platform default charset.
     */
    private static byte[] computeMd5(String[] apps, String[] voiceActions, String[] contacts) {
        StringBuilder builder = new StringBuilder();
        if (apps != null) {
            for (String app : apps) {
                builder.append(app);
            }
        }
        if (voiceActions != null) {
            for (String command : voiceActions) {
                builder.append(command);
            }
        }
        if (contacts != null) {
            for (String contact : contacts) {
                builder.append(contact);
            }
        }

        byte[] result = null;
        try {
            result = MessageDigest.getInstance("MD5").digest(builder.toString().getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Writes HCLG.fst and words.txt into compileModelsDir. It returns false without compiling if
     * any of the ten input files is missing; otherwise it returns the native compiler's result.
     */
    public static boolean compile(String compileModelsDir, String[] apps,
                                  String[] voiceActions, String[] contacts) {
        if (!compileModelsDir.endsWith(System.getProperty("file.separator"))) {
            compileModelsDir += System.getProperty("file.separator");
        }

        String finalmdl = compileModelsDir + "final.mdl";
        String haFst = compileModelsDir + "Ha.fst";
        String grammarFst = compileModelsDir + "grammar.fst";
        String garbageFst = compileModelsDir + "garbage.fst";
        String baseWordsTxt = compileModelsDir + "base_words";
        String phonesTxt = compileModelsDir + "phones";
        String g2pFst = compileModelsDir + "g2p.fst";
        String dict = compileModelsDir + "dict";
        String iLabelsTxt = compileModelsDir + "ilabels";
        String tree = compileModelsDir + "tree";

        // The && chain stops at the first missing file, so only that file is logged as an error.
        boolean isCompilerReady = fileExists(finalmdl) && fileExists(haFst) &&
                fileExists(grammarFst) && fileExists(garbageFst) &&
                fileExists(baseWordsTxt) && fileExists(phonesTxt) &&
                fileExists(g2pFst) && fileExists(dict) &&
                fileExists(iLabelsTxt) && fileExists(tree);

        if (!isCompilerReady) return false;

        String hclg = compileModelsDir + "HCLG.fst";
        String wordsTxt = compileModelsDir + "words.txt";
        String w2pCacheTxt = compileModelsDir + "w2p.cache";

        // filterEntries always returns a vector, empty for a null array, so the native call never
        // receives null lists.
        StrVector contactsVec = filterEntries(contacts);
        StrVector appsVec = filterEntries(apps);
        StrVector voiceActionsVec = filterEntries(voiceActions);

        if (compiler == null) {
            if (SpeechConfig.DEBUG) {
                Log.d(TAG, "Load word pron cache from file " + w2pCacheTxt);
            }
            // The w2p.cache path goes both to this constructor and to Compile below. Verbosity is
            // SpeechConfig.VERBOSE_LEVEL in debug builds and 0 otherwise.
            compiler = new GrammarCompiler(dict, g2pFst, phonesTxt, haFst, finalmdl,
                    tree, iLabelsTxt, w2pCacheTxt, 0.1f,
                    SpeechConfig.DEBUG ? SpeechConfig.VERBOSE_LEVEL : 0);
        }

        long startTime = System.currentTimeMillis();
        boolean isSuccessful = compiler.Compile(appsVec, voiceActionsVec, contactsVec,
                garbageFst, grammarFst, baseWordsTxt,
                hclg, wordsTxt, w2pCacheTxt);

        if (SpeechConfig.DEBUG)
            Log.d(TAG, "Compile new grammar take " + (System.currentTimeMillis() - startTime) + " ms");

        if (!isSuccessful && SpeechConfig.DEBUG)
            Log.d(TAG, "Failed to compile grammar, "
                    + "probably because none of the contacts, apps and voice actions are usable.");

        return isSuccessful;

    }

    private static boolean fileExists(String filepath) {
        File f = new File(filepath);
        if (!f.exists()) {
            Log.e(TAG, filepath + " doesn't exist!");
            return false;
        }
        return true;
    }

    /**
     * Pattern.matches must match the whole entry, and ".*[a-zA-Z]+.*" does so for any entry with
     * at least one ASCII letter. For example, "123" is kept and "a123" is dropped. The returned
     * vector keeps the input order.
     */
    private static StrVector filterEntries(String[] original) {
        StrVector result = new StrVector();
        if (original != null) {
            for (String entry : original) {
                // Entries containing Latin letters are skipped
                if (Pattern.matches(".*[a-zA-Z]+.*", entry)) {
                    if (SpeechConfig.DEBUG) Log.d(TAG, "Skip contact: " + entry);
                } else {
                    result.add(entry);
                }
            }
        }
        return result;
    }
}
