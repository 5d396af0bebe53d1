/*
 * Native side of com.solrodex.sgp.SgpUtility: reads, writes and deletes the data file, either in
 * the common area (external storage, shared by every app that uses this library) or in the app's
 * own area (Context.getFilesDir()).
 */
#include <jni.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* The data file's name when the caller passes none; the same in both areas. */
#define DEFAULT_FILE_NAME "sgputility.dat"

/* The absolute path of a java.io.File as a Java string. */
static jstring absolutePath(JNIEnv *env, jobject file) {
    jmethodID getAbsolutePath;
    if (file == NULL) return NULL;
    getAbsolutePath = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, file),
                                          "getAbsolutePath", "()Ljava/lang/String;");
    return (jstring) (*env)->CallObjectMethod(env, file, getAbsolutePath);
}

/* The folder of an area: external storage for the common area, else the app's files folder. */
static jstring areaDir(JNIEnv *env, jobject context, jboolean isExtSavePath) {
    jobject dir;
    if (isExtSavePath) {
        jclass environment = (*env)->FindClass(env, "android/os/Environment");
        jmethodID getDir = (*env)->GetStaticMethodID(env, environment,
                                                     "getExternalStorageDirectory", "()Ljava/io/File;");
        dir = (*env)->CallStaticObjectMethod(env, environment, getDir);
    } else {
        jmethodID getFilesDir = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, context),
                                                    "getFilesDir", "()Ljava/io/File;");
        dir = (*env)->CallObjectMethod(env, context, getFilesDir);
    }
    if ((*env)->ExceptionCheck(env)) return NULL;
    return absolutePath(env, dir);
}

/* The data file's path in an area, malloc'd; NULL when the area can't be had. */
static char *dataPath(JNIEnv *env, jobject context, jstring strSaveFile, jboolean isExtSavePath) {
    jstring dir = areaDir(env, context, isExtSavePath);
    const char *dirChars, *nameChars;
    char *path;
    if (dir == NULL) return NULL;
    dirChars = (*env)->GetStringUTFChars(env, dir, NULL);
    nameChars = strSaveFile != NULL ? (*env)->GetStringUTFChars(env, strSaveFile, NULL) : DEFAULT_FILE_NAME;
    path = malloc(strlen(dirChars) + strlen(nameChars) + 2);
    if (path != NULL) sprintf(path, "%s/%s", dirChars, nameChars);
    (*env)->ReleaseStringUTFChars(env, dir, dirChars);
    if (strSaveFile != NULL) (*env)->ReleaseStringUTFChars(env, strSaveFile, nameChars);
    return path;
}

JNIEXPORT jstring JNICALL Java_com_solrodex_sgp_SgpUtility_nativeReadFile(
        JNIEnv *env, jclass clazz, jobject context, jstring strSaveFile, jboolean isExtSavePath, jint nOs) {
    char *path = dataPath(env, context, strSaveFile, isExtSavePath);
    FILE *fp;
    char *buf;
    long size;
    jstring res = NULL;
    if (path == NULL) return NULL;
    fp = fopen(path, "rb");
    free(path);
    if (fp == NULL) return NULL;
    fseek(fp, 0, SEEK_END);
    size = ftell(fp);
    rewind(fp);
    buf = malloc(size + 1);
    if (buf != NULL && fread(buf, 1, size, fp) == (size_t) size) {
        buf[size] = '\0';
        res = (*env)->NewStringUTF(env, buf);
    }
    free(buf);
    fclose(fp);
    return res;
}

JNIEXPORT jint JNICALL Java_com_solrodex_sgp_SgpUtility_nativeWriteFile(
        JNIEnv *env, jclass clazz, jobject context, jstring strSaveFile, jboolean isExtSavePath, jint nOs,
        jstring strBuf) {
    char *path = dataPath(env, context, strSaveFile, isExtSavePath);
    const char *data;
    size_t len;
    FILE *fp;
    int res = 0;
    if (path == NULL || strBuf == NULL) {
        free(path);
        return -1;
    }
    fp = fopen(path, "wb");
    free(path);
    if (fp == NULL) return -2;
    data = (*env)->GetStringUTFChars(env, strBuf, NULL);
    len = strlen(data);
    if (fwrite(data, 1, len, fp) != len) res = -3;
    (*env)->ReleaseStringUTFChars(env, strBuf, data);
    if (fclose(fp) != 0) res = -3;
    return res;
}

JNIEXPORT jint JNICALL Java_com_solrodex_sgp_SgpUtility_nativeDeleteFile(
        JNIEnv *env, jclass clazz, jobject context, jstring strSaveFile, jboolean isExtSavePath, jint nOs) {
    char *path = dataPath(env, context, strSaveFile, isExtSavePath);
    int res;
    if (path == NULL) return -1;
    res = (remove(path) == 0 || errno == ENOENT) ? 0 : -2;
    free(path);
    return res;
}

JNIEXPORT jstring JNICALL Java_com_solrodex_sgp_SgpUtility_nativeTest(JNIEnv *env, jclass clazz, jobject context) {
    char *app = dataPath(env, context, NULL, JNI_FALSE);
    char *cmn = app != NULL ? dataPath(env, context, NULL, JNI_TRUE) : NULL;
    char *text;
    jstring res = NULL;
    if (cmn != NULL && (text = malloc(strlen(app) + strlen(cmn) + 2)) != NULL) {
        sprintf(text, "%s\n%s", app, cmn);
        res = (*env)->NewStringUTF(env, text);
        free(text);
    }
    free(app);
    free(cmn);
    return res;
}
