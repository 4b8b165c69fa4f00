/*
 * Holds offline recognizer models in one process-wide instance, keyed by name. init creates a new
 * loader that at once loads the single "hll_general_recognizer" model from the given directory,
 * replacing any earlier instance. getInstance returns the last stored instance, or null before the
 * first init. If building the model throws ModelInitException, the error is only logged and the
 * map stays without that model, so OfflineRecognizer checks hasDecoder before getDecoder.
 */
package com.renralia.speech.offline.recognizer;

import android.util.Log;

import com.renralia.speech.util.Logger;
import com.renralia.speech.util.SpeechConfig;

import java.util.HashMap;
import java.util.Map;

public class ModelLoader {
    private static final String TAG = SpeechConfig.TAG_PREFIX + ModelLoader.class.getName();
    private static ModelLoader instance = null;
    private Map<String, OfflineRecognizerModel> decoders = new HashMap<>();

    private ModelLoader(String dir) {
        try {
            loadModel(dir);
        } catch (ModelInitException oie) {
            if (SpeechConfig.DEBUG) {
                Log.d(TAG, "OnlineModelInitException" + oie.toString());
            }
        }
    }

    /**
     * Each call creates and loads a new loader, even if one already exists.
     */
    public static ModelLoader init(String dir) {
        instance = new ModelLoader(dir);
        return instance;
    }

    public static ModelLoader getInstance() {
        if (instance == null) {
            if (SpeechConfig.DEBUG)
                Log.d(TAG, "Pls initialize the hll model loader first!");
        }
        return instance;
    }

    /**
     * Returns null for an unknown name or a model that failed to load.
     */
    public OfflineRecognizerModel getDecoder(String name) {
        return this.decoders.get(name);
    }

    public boolean hasDecoder(String name) {
        return this.decoders.containsKey(name);
    }

    private void loadModel(String dir) throws ModelInitException {
        if (SpeechConfig.DEBUG) {
            Log.d(TAG, "Receiving init signal...");
        }

        // dir is used exactly as given; for example, "/models" gives "/models/final.mdl".
        String finalMdl = dir + "/final.mdl";
        String HCLGFst = dir + "/HCLG.fst";
        String wordstxt = dir + "/words.txt";
        String nnetconf = dir + "/nnet_config";
        String vadconf = dir + "/vad.config";
        String cmvnconf = dir + "/cmvn_train.ark";

        this.decoders.put("hll_general_recognizer",
                new OfflineRecognizerModel(finalMdl,
                        HCLGFst,
                        wordstxt,
                        nnetconf,
                        vadconf,
                        cmvnconf,
                        "hll_general_recognizer"));

        Logger.debug(TAG, "========================Loaded======================");
    }
}
