/*
 * Stand-in for the Windows native engine library asseng64 that WEngine loads, on the card model
 * of shared/STANDINS.md: a card is the folder $STICK_CARDS/<letter>, drive <letter> its partition 1/.
 * Only the natives that WEngine calls are here.
 */
#define _XOPEN_SOURCE 700
#include <jni.h>
#include <dirent.h>
#include <ftw.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define BOOT16 0x10
#define BOOT32 0x20
#define MARKER "BOOTDISK"

static void path(char *buf, int drive, const char *rest) {
	const char *cards = getenv("STICK_CARDS");
	snprintf(buf, 4096, "%s/%c/%s", cards && *cards ? cards : "/tmp/stick-cards", 'A' + drive, rest);
}

static int exists(int drive, const char *rest) {
	char p[4096];
	struct stat st;
	path(p, drive, rest);
	return stat(p, &st) == 0;
}

static int in(int drive) {
	return drive >= 0 && drive < 26 && exists(drive, "") && !exists(drive, "ejected");
}

static void readstr(int drive, const char *rest, char *buf, int n) {
	char p[4096];
	FILE *f;
	buf[0] = 0;
	path(p, drive, rest);
	if ((f = fopen(p, "r")) == NULL) return;
	if (fgets(buf, n, f) == NULL) buf[0] = 0;
	buf[strcspn(buf, "\r\n")] = 0;
	fclose(f);
}

static void writestr(int drive, const char *rest, const char *s) {
	char p[4096];
	FILE *f;
	path(p, drive, rest);
	if ((f = fopen(p, "w")) == NULL) return;
	fputs(s, f);
	fclose(f);
}

static int readint(int drive, const char *rest) {
	char b[64];
	readstr(drive, rest, b, sizeof b);
	return atoi(b);
}

static int fmt(int drive, const char *part) {   /* CardInfo's IS* code of the partition's format */
	char rest[16], b[16];
	snprintf(rest, sizeof rest, "%s/fs", part);
	readstr(drive, rest, b, sizeof b);
	return strcmp(b, "FAT16") == 0 ? 2 : strcmp(b, "FAT32") == 0 ? 3 : 0;
}

static int rm(const char *p, const struct stat *st, int flag, struct FTW *ftw) {
	return remove(p);
}

static void newpart(int drive, const char *part, int mb, const char *type) {
	char p[4096], rest[32];
	FILE *f;
	path(p, drive, part);
	nftw(p, rm, 16, FTW_DEPTH | FTW_PHYS);
	mkdir(p, 0755);
	snprintf(rest, sizeof rest, "%s/files", part);
	path(p, drive, rest);
	mkdir(p, 0755);
	snprintf(rest, sizeof rest, "%s/size", part);
	snprintf(p, sizeof p, "%d\n", mb);
	writestr(drive, rest, p);
	snprintf(rest, sizeof rest, "%s/type", part);
	writestr(drive, rest, type);
	snprintf(rest, sizeof rest, "%s/boot", part);
	path(p, drive, rest);
	if ((f = fopen(p, "w")) != NULL) {
		static const char zeros[512];
		fwrite(zeros, 1, sizeof zeros, f);
		fclose(f);
	}
}

JNIEXPORT jint JNICALL Java_WEngine_NInit(JNIEnv *env, jobject obj) {
	return 0;
}

JNIEXPORT jstring JNICALL Java_WEngine_NDriveList(JNIEnv *env, jobject obj) {
	char list[27] = "";
	int d, n = 0;
	for (d = 0; d < 26; d++) {
		if (exists(d, "size")) list[n++] = 'A' + d;
	}
	list[n] = 0;
	return (*env)->NewStringUTF(env, list);
}

JNIEXPORT jobject JNICALL Java_WEngine_NCardInfo(JNIEnv *env, jobject obj, jint drive) {
	char l1[256] = "", l2[256] = "";
	int in1 = in(drive), p2 = in1 && exists(drive, "2");
	jclass cls = (*env)->GetObjectClass(env, obj);
	jmethodID make = (*env)->GetMethodID(env, cls, "makeCI",
			"(ILjava/lang/String;IZZZIILjava/lang/String;Ljava/lang/String;II)LCardInfo;");
	if (in1) readstr(drive, "1/label", l1, sizeof l1);
	if (p2) readstr(drive, "2/label", l2, sizeof l2);
	return (*env)->CallObjectMethod(env, obj, make, drive, (*env)->NewStringUTF(env, ""),
			in1 ? (jint) (readint(drive, "size") * 1048576LL / 1000000) : -1,
			(jboolean) in1, JNI_FALSE, (jboolean) p2, in1 ? fmt(drive, "1") : 0, p2 ? fmt(drive, "2") : 0,
			(*env)->NewStringUTF(env, l1), (*env)->NewStringUTF(env, l2),
			in1 ? readint(drive, "1/size") : 0, p2 ? readint(drive, "2/size") : 0);
}

JNIEXPORT jint JNICALL Java_WEngine_NEjectCard(JNIEnv *env, jobject obj, jint drive) {
	if (!in(drive)) return 1;
	writestr(drive, "ejected", "");
	return 0;
}

JNIEXPORT jint JNICALL Java_WEngine_NSwitch(JNIEnv *env, jobject obj, jint drive) {
	char p1[4096], p2[4096], t[4096];
	if (!in(drive) || !exists(drive, "2")) return 1;
	path(p1, drive, "1");
	path(p2, drive, "2");
	path(t, drive, "switching");
	return rename(p1, t) || rename(p2, p1) || rename(t, p2);
}

JNIEXPORT jint JNICALL Java_WEngine_NBoot(JNIEnv *env, jobject obj, jint drive, jint flags) {
	char p[4096];
	FILE *f;
	if (!in(drive)) return 1;
	path(p, drive, "1/boot");
	if ((f = fopen(p, "r+")) == NULL) return 2;
	if (flags & BOOT16) fseek(f, 64, SEEK_SET), fwrite(MARKER, 1, 8, f);
	if (flags & BOOT32) fseek(f, 480, SEEK_SET), fwrite(MARKER, 1, 8, f);
	return fclose(f) != 0;
}

JNIEXPORT jint JNICALL Java_WEngine_NBootTest(JNIEnv *env, jobject obj, jint drive) {
	char p[4096], b[512];
	FILE *f;
	int flags = 0;
	if (!in(drive)) return 0;
	path(p, drive, "1/boot");
	if ((f = fopen(p, "r")) == NULL) return 0;
	if (fread(b, 1, sizeof b, f) == sizeof b) {
		if (memcmp(b + 64, MARKER, 8) == 0) flags |= BOOT16;
		if (memcmp(b + 480, MARKER, 8) == 0) flags |= BOOT32;
	}
	fclose(f);
	return flags;
}

/* Nonzero once the card is in; an ejected card counts as taken out and put back here. */
JNIEXPORT jint JNICALL Java_WEngine_NDriveTest(JNIEnv *env, jobject obj, jint drive) {
	char p[4096];
	if (drive < 0 || drive >= 26 || !exists(drive, "size")) return 0;
	path(p, drive, "ejected");
	unlink(p);
	return 1;
}

JNIEXPORT jint JNICALL Java_WEngine_NPart1to2(JNIEnv *env, jobject obj, jint drive, jint psize) {
	int rest;
	if (!in(drive)) return 1;
	rest = readint(drive, "size") - 1 - psize;
	if (psize <= 0 || rest <= 0) return 2;
	newpart(drive, "1", psize, "6\n");
	newpart(drive, "2", rest, "b\n");
	return 0;
}
