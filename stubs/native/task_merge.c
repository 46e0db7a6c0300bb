/*
 * Stand-in for the patch merge of libm4399OperateSDKNative.so: TaskMerge.applyPatch(patch, source,
 * dest). It applies patches in the stand-in server's format (stub.server.UpgradeEndpoints.diff):
 * "M4PT", then operations 'C' <offset:u64> <length:u64> (copy from the source) and
 * 'A' <length:u64> <bytes> (add these bytes), ended by 'E' <size of the result:u64>, all big-endian.
 * Returns 0 on success, 1 when a file cannot be read or written, 2 for a malformed patch.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static int read_u64(FILE *f, unsigned long long *v) {
    unsigned char b[8];
    if (fread(b, 1, 8, f) != 8) return 0;
    *v = 0;
    for (int i = 0; i < 8; i++) *v = (*v << 8) | b[i];
    return 1;
}

static int copy_bytes(FILE *from, FILE *to, unsigned long long n) {
    char buf[16384];
    while (n > 0) {
        size_t want = n < sizeof(buf) ? (size_t) n : sizeof(buf);
        if (fread(buf, 1, want, from) != want || fwrite(buf, 1, want, to) != want) return 0;
        n -= want;
    }
    return 1;
}

static int merge(const char *patch_path, const char *source_path, const char *dest_path) {
    FILE *patch = fopen(patch_path, "rb"), *source = fopen(source_path, "rb"), *dest = fopen(dest_path, "wb");
    int rc = 1;
    unsigned long long written = 0, offset, length;
    char magic[4];
    if (!patch || !source || !dest) goto done;
    rc = 2;
    if (fread(magic, 1, 4, patch) != 4 || memcmp(magic, "M4PT", 4) != 0) goto done;
    for (;;) {
        int op = fgetc(patch);
        if (op == 'C') {
            if (!read_u64(patch, &offset) || !read_u64(patch, &length)) goto done;
            if (fseek(source, (long) offset, SEEK_SET) != 0 || !copy_bytes(source, dest, length)) goto done;
            written += length;
        } else if (op == 'A') {
            if (!read_u64(patch, &length) || !copy_bytes(patch, dest, length)) goto done;
            written += length;
        } else if (op == 'E') {
            if (read_u64(patch, &length) && length == written) rc = 0;
            goto done;
        } else {
            goto done;
        }
    }
done:
    if (patch) fclose(patch);
    if (source) fclose(source);
    if (dest && fclose(dest) != 0 && rc == 0) rc = 1;
    return rc;
}

JNIEXPORT jint JNICALL Java_cn_m4399_operate_main_upgrade_TaskMerge_applyPatch(
        JNIEnv *env, jclass clazz, jstring patch, jstring source, jstring dest) {
    const char *p = (*env)->GetStringUTFChars(env, patch, NULL);
    const char *s = (*env)->GetStringUTFChars(env, source, NULL);
    const char *d = (*env)->GetStringUTFChars(env, dest, NULL);
    int rc = merge(p, s, d);
    (*env)->ReleaseStringUTFChars(env, patch, p);
    (*env)->ReleaseStringUTFChars(env, source, s);
    (*env)->ReleaseStringUTFChars(env, dest, d);
    return rc;
}
