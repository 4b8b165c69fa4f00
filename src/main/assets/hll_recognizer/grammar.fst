# Stand-in grammar: the offline engine stand-in (recognizerJNI) makes one sentence per entry of a
# list from these templates: list, action code, sentence (%s the entry).
contact CALL 打电话给%s
app OPEN_APP 打开%s
action VOICE_ACTIONS %s
