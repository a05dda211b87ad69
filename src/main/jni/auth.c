/*
 * libauth: the gauge's frame decoding for pl.belvafen.smartptg.ble.FrameDecoder.
 *
 * A frame is one notification of exactly 16 ASCII characters: "PTG", the unit digit
 * ('1' Fe range, '2' Al range, '3' probe on the surface), then 12 hex digits giving six bytes:
 * battery voltage in tenths of a volt, frequency high byte, frequency low byte and the serial
 * number's three bytes, most significant first.
 *
 * decode() returns those six bytes as an int[6], or null for anything else.
 * Example: "PTG119123401020A" gives {0x19, 0x12, 0x34, 0x01, 0x02, 0x0A}.
 */
#include <jni.h>

#define FRAME_LENGTH 16
#define BYTE_COUNT 6

/* Value of one hex digit (either case), or -1. */
static int hex_value(jchar c)
{
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

/* Fills out[] from a frame; returns 0 on success, -1 when the frame is not valid. */
static int decode_frame(const jchar *s, jsize len, jint out[BYTE_COUNT])
{
    int i;

    if (len != FRAME_LENGTH) return -1;
    if (s[0] != 'P' || s[1] != 'T' || s[2] != 'G') return -1;
    if (s[3] < '1' || s[3] > '3') return -1;

    for (i = 0; i < BYTE_COUNT; i++) {
        int hi = hex_value(s[4 + 2 * i]);
        int lo = hex_value(s[5 + 2 * i]);
        if (hi < 0 || lo < 0) return -1;
        out[i] = (hi << 4) | lo;
    }
    return 0;
}

JNIEXPORT jintArray JNICALL
Java_pl_belvafen_smartptg_ble_FrameDecoder_decode(JNIEnv *env, jobject self, jstring data)
{
    jint values[BYTE_COUNT];
    jchar buf[FRAME_LENGTH];
    jsize len;
    jintArray result;

    (void) self;
    if (data == NULL) return NULL;

    len = (*env)->GetStringLength(env, data);
    if (len != FRAME_LENGTH) return NULL;
    (*env)->GetStringRegion(env, data, 0, len, buf);
    if ((*env)->ExceptionCheck(env)) return NULL;

    if (decode_frame(buf, len, values) != 0) return NULL;

    result = (*env)->NewIntArray(env, BYTE_COUNT);
    if (result == NULL) return NULL; /* OutOfMemoryError is pending */
    (*env)->SetIntArrayRegion(env, result, 0, BYTE_COUNT, values);
    return result;
}
