/*
 * Stand-in for the app's native MP3 library "mp3lame": the three native methods of
 * org.obvibex.keyboard.MP3, handing the encoding to Debian's LAME (libmp3lame-dev).
 * encodeFile reads two raw 16-bit big-endian PCM files (left and right, as MP3.java writes
 * them) and writes the MP3. Returns 0, or a negative value on failure.
 */
#include <jni.h>
#include <stdio.h>
#include <lame/lame.h>

#define BLOCK 4096

static lame_t lame = NULL;

static int readSamples(FILE *f, short *out, int max) {
    unsigned char b[BLOCK * 2];
    int n = (int) fread(b, 2, max, f), i;
    for (i = 0; i < n; i++) out[i] = (short) ((b[2 * i] << 8) | b[2 * i + 1]);
    return n;
}

JNIEXPORT void JNICALL Java_org_obvibex_keyboard_MP3_initEncoder(JNIEnv *env, jclass cls,
        jint inChannels, jint inSampleRate, jint outBitrate, jint outMode, jint outQuality) {
    if (lame != NULL) lame_close(lame);
    lame = lame_init();
    lame_set_num_channels(lame, inChannels);
    lame_set_in_samplerate(lame, inSampleRate);
    lame_set_brate(lame, outBitrate);
    lame_set_mode(lame, (MPEG_mode) outMode);
    lame_set_quality(lame, outQuality);
    lame_init_params(lame);
}

JNIEXPORT void JNICALL Java_org_obvibex_keyboard_MP3_destroyEncoder(JNIEnv *env, jclass cls) {
    if (lame != NULL) lame_close(lame);
    lame = NULL;
}

JNIEXPORT jint JNICALL Java_org_obvibex_keyboard_MP3_encodeFile(JNIEnv *env, jclass cls,
        jstring leftInput, jstring rightInput, jstring mp3Output) {
    const char *lp = (*env)->GetStringUTFChars(env, leftInput, NULL);
    const char *rp = (*env)->GetStringUTFChars(env, rightInput, NULL);
    const char *op = (*env)->GetStringUTFChars(env, mp3Output, NULL);
    FILE *l = fopen(lp, "rb"), *r = fopen(rp, "rb"), *o = fopen(op, "wb+");
    short left[BLOCK], right[BLOCK];
    unsigned char mp3[BLOCK * 5 / 4 + 7200];
    int result = -1, n, bytes;

    if (lame != NULL && l != NULL && r != NULL && o != NULL) {
        result = 0;
        while ((n = readSamples(l, left, BLOCK)) > 0) {
            if (readSamples(r, right, n) < n) { result = -2; break; }
            bytes = lame_encode_buffer(lame, left, right, n, mp3, sizeof mp3);
            if (bytes < 0) { result = bytes; break; }
            fwrite(mp3, 1, bytes, o);
        }
        if (result == 0) {
            bytes = lame_encode_flush(lame, mp3, sizeof mp3);
            if (bytes < 0) result = bytes;
            else {
                fwrite(mp3, 1, bytes, o);
                lame_mp3_tags_fid(lame, o);
            }
        }
    }
    if (l != NULL) fclose(l);
    if (r != NULL) fclose(r);
    if (o != NULL) fclose(o);
    (*env)->ReleaseStringUTFChars(env, leftInput, lp);
    (*env)->ReleaseStringUTFChars(env, rightInput, rp);
    (*env)->ReleaseStringUTFChars(env, mp3Output, op);
    return result;
}
