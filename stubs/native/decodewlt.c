/* Stand-in for the maker's libDecodeWlt.so: DecodeWlt.Wlt2Bmp through the shared decoder in wlt.c. */
#include <jni.h>

int wlt_to_bmp(const char *wltPath, const char *bmpPath);

JNIEXPORT jint JNICALL Java_com_brameza_bluetooth_DecodeWlt_Wlt2Bmp(JNIEnv *env, jclass cls, jstring wltFilePath, jstring bmpFilePath)
{
	const char *wlt = (*env)->GetStringUTFChars(env, wltFilePath, NULL);
	const char *bmp = (*env)->GetStringUTFChars(env, bmpFilePath, NULL);
	jint ret = wlt_to_bmp(wlt, bmp);

	(*env)->ReleaseStringUTFChars(env, wltFilePath, wlt);
	(*env)->ReleaseStringUTFChars(env, bmpFilePath, bmp);
	return ret;
}
