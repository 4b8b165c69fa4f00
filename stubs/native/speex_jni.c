/*
 * Stand-in for the native side of com.renralia.be.streaming.speex.speexJNI (libspeex_jni.so),
 * written over Debian's libspeex. The encoder runs at constant bit rate, so GetOutputFrameSize is
 * the exact size of each encoded frame (wideband: 32, 60, 70 bytes at quality 4, 7, 8). It also
 * holds the decoder that the stand-in speech server uses (com.renralia.standin.SpeexDecoder).
 */
#include <jni.h>
#include <stdlib.h>
#include <speex/speex.h>

typedef struct {
    void *state;
    SpeexBits bits;
    int decode;
    int frame_size;
    int output_size;
} wrapper;

static const SpeexMode *band_mode(int band) {
    return band == 0 ? &speex_nb_mode : band == 1 ? &speex_wb_mode : &speex_uwb_mode;
}

static wrapper *open_wrapper(int band, int quality, int decode) {
    wrapper *w = calloc(1, sizeof(wrapper));
    w->decode = decode;
    speex_bits_init(&w->bits);
    if (decode) {
        w->state = speex_decoder_init(band_mode(band));
        speex_decoder_ctl(w->state, SPEEX_GET_FRAME_SIZE, &w->frame_size);
    } else {
        w->state = speex_encoder_init(band_mode(band));
        speex_encoder_ctl(w->state, SPEEX_SET_QUALITY, &quality);
        speex_encoder_ctl(w->state, SPEEX_GET_FRAME_SIZE, &w->frame_size);
        /* constant bit rate: a frame of silence gives the size of every frame */
        void *probe = speex_encoder_init(band_mode(band));
        speex_encoder_ctl(probe, SPEEX_SET_QUALITY, &quality);
        spx_int16_t *zeros = calloc(w->frame_size, sizeof(spx_int16_t));
        speex_encode_int(probe, zeros, &w->bits);
        w->output_size = speex_bits_nbytes(&w->bits);
        speex_bits_reset(&w->bits);
        free(zeros);
        speex_encoder_destroy(probe);
    }
    return w;
}

static void close_wrapper(wrapper *w) {
    if (w->decode) speex_decoder_destroy(w->state); else speex_encoder_destroy(w->state);
    speex_bits_destroy(&w->bits);
    free(w);
}

JNIEXPORT jlong JNICALL Java_com_renralia_be_streaming_speex_speexJNI_new_1SpeexWrapper(
        JNIEnv *env, jclass cls, jint band, jint quality, jint mode) {
    return (jlong) (intptr_t) open_wrapper(band, quality, mode == 1);
}

JNIEXPORT void JNICALL Java_com_renralia_be_streaming_speex_speexJNI_delete_1SpeexWrapper(
        JNIEnv *env, jclass cls, jlong ptr) {
    close_wrapper((wrapper *) (intptr_t) ptr);
}

JNIEXPORT jint JNICALL Java_com_renralia_be_streaming_speex_speexJNI_SpeexWrapper_1Encode(
        JNIEnv *env, jclass cls, jlong ptr, jobject self, jshortArray samples, jbyteArray out, jint count) {
    wrapper *w = (wrapper *) (intptr_t) ptr;
    jshort *in = (*env)->GetShortArrayElements(env, samples, NULL);
    speex_bits_reset(&w->bits);
    speex_encode_int(w->state, in, &w->bits);
    (*env)->ReleaseShortArrayElements(env, samples, in, JNI_ABORT);
    jsize room = (*env)->GetArrayLength(env, out);
    char *buf = malloc(room);
    int n = speex_bits_write(&w->bits, buf, room);
    (*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *) buf);
    free(buf);
    return n;
}

JNIEXPORT jint JNICALL Java_com_renralia_be_streaming_speex_speexJNI_SpeexWrapper_1GetInputFrameSize(
        JNIEnv *env, jclass cls, jlong ptr, jobject self) {
    return ((wrapper *) (intptr_t) ptr)->frame_size;
}

JNIEXPORT jint JNICALL Java_com_renralia_be_streaming_speex_speexJNI_SpeexWrapper_1GetOutputFrameSize(
        JNIEnv *env, jclass cls, jlong ptr, jobject self) {
    return ((wrapper *) (intptr_t) ptr)->output_size;
}

JNIEXPORT jlong JNICALL Java_com_renralia_standin_SpeexDecoder_open(JNIEnv *env, jclass cls, jint band) {
    return (jlong) (intptr_t) open_wrapper(band, 0, 1);
}

JNIEXPORT jint JNICALL Java_com_renralia_standin_SpeexDecoder_decode(
        JNIEnv *env, jclass cls, jlong ptr, jbyteArray frame, jshortArray out) {
    wrapper *w = (wrapper *) (intptr_t) ptr;
    jsize n = (*env)->GetArrayLength(env, frame);
    jbyte *in = (*env)->GetByteArrayElements(env, frame, NULL);
    speex_bits_read_from(&w->bits, (char *) in, n);
    (*env)->ReleaseByteArrayElements(env, frame, in, JNI_ABORT);
    spx_int16_t *pcm = malloc(w->frame_size * sizeof(spx_int16_t));
    speex_decode_int(w->state, &w->bits, pcm);
    (*env)->SetShortArrayRegion(env, out, 0, w->frame_size, pcm);
    free(pcm);
    return w->frame_size;
}

JNIEXPORT void JNICALL Java_com_renralia_standin_SpeexDecoder_close(JNIEnv *env, jclass cls, jlong ptr) {
    close_wrapper((wrapper *) (intptr_t) ptr);
}
