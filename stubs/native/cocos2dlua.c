/*
 * Stand-in for the native game library cocos2dlua (an engine, not part of this project): only the
 * SDKPlatform natives that the app calls, each logging what it received through android.util.Log.
 */
#include <jni.h>
#include <stdio.h>

static void logInfo(JNIEnv *env, const char *name, const char *value)
{
	char msg[512];
	snprintf(msg, sizeof msg, "%s %s", name, value);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "cocos2dlua"), (*env)->NewStringUTF(env, msg));
}

static void logString(JNIEnv *env, const char *name, jstring value)
{
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	logInfo(env, name, chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lua_SDKPlatform_setActivity(JNIEnv *env, jclass cls, jobject activity)
{
	jclass objectClass = (*env)->FindClass(env, "java/lang/Object");
	jmethodID toString = (*env)->GetMethodID(env, objectClass, "toString", "()Ljava/lang/String;");
	logString(env, "setActivity", (jstring) (*env)->CallObjectMethod(env, activity, toString));
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lua_SDKPlatform_sdkAdCallBack(JNIEnv *env, jclass cls, jstring data)
{
	logString(env, "sdkAdCallBack", data);
}
