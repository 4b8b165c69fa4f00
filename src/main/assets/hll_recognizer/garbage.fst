Stand-in: the offline engine's garbage.fst has no content here; the engine stand-in (recognizerJNI) reads only grammar.fst.
