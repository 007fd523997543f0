/*
 * Stand-in for the app's native "util" library (libutil.so), which can't be had.
 * It implements only the member of cn.ixlenia.biz.util.NativeUtil that the app calls:
 * fileExists(String). Built by the Maven build with the machine's gcc into target/native.
 */
#include <jni.h>
#include <sys/stat.h>

/* True when filename names an existing regular file (the callers copy it when found). */
JNIEXPORT jboolean JNICALL
Java_cn_ixlenia_biz_util_NativeUtil_fileExists(JNIEnv *env, jclass clazz, jstring filename)
{
	struct stat st;
	const char *path;
	int found;

	if (filename == NULL) {
		return JNI_FALSE;
	}
	path = (*env)->GetStringUTFChars(env, filename, NULL);
	if (path == NULL) {
		return JNI_FALSE;
	}
	found = stat(path, &st) == 0 && S_ISREG(st.st_mode);
	(*env)->ReleaseStringUTFChars(env, filename, path);
	return found ? JNI_TRUE : JNI_FALSE;
}
