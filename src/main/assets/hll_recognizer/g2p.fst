Stand-in: the offline engine's g2p.fst has no content here; the engine stand-in (recognizerJNI) reads only grammar.fst.
