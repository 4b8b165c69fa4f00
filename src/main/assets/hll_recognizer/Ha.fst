Stand-in: the offline engine's Ha.fst has no content here; the engine stand-in (recognizerJNI) reads only grammar.fst.
