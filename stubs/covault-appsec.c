/*
 * Plain stand-in for the native library libcovault-appsec, which is the maker's and can't be had.
 * It does none of the real library's protection work: each native that Java calls logs its call
 * with android.util.Log under the tag "AppSealing" and does the least its Java callers need.
 * Natives that nothing calls (_initialize, ccc, $_______, $________) have no body here.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o target/native/libcovault-appsec.so stubs/covault-appsec.c
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static char report_path[4096];

static void log_call(JNIEnv *env, const char *format, ...)
{
    char line[8192];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) return;
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "AppSealing");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticIntMethod(env, log, d, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* Copies a Java string into buffer; null gives "null". */
static const char *utf(JNIEnv *env, jstring value, char *buffer, size_t size)
{
    if (value == NULL) {
        snprintf(buffer, size, "null");
        return buffer;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(buffer, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return buffer;
}

/* True when android.os.Build.TAGS holds "test-keys", the sign of a rooted device. */
static int is_rooted(JNIEnv *env)
{
    char tags[256];
    jclass build = (*env)->FindClass(env, "android/os/Build");
    if (build == NULL) return 0;
    jfieldID field = (*env)->GetStaticFieldID(env, build, "TAGS", "Ljava/lang/String;");
    jstring value = (jstring) (*env)->GetStaticObjectField(env, build, field);
    utf(env, value, tags, sizeof tags);
    (*env)->DeleteLocalRef(env, build);
    return strstr(tags, "test-keys") != NULL;
}

/* AppSealingApplication.___: hands the Application to Java and returns the parameter string. */
JNIEXPORT jstring JNICALL Java_com_privofen_appsealing_AppSealingApplication__1_1_1(JNIEnv *env, jclass cls,
        jobject base, jobject appApplication, jobject classLoader, jobject assetManager,
        jstring processname, jstring vmVersion, jboolean is_main_process)
{
    char process[1024], vm[1024], param[2100];
    utf(env, processname, process, sizeof process);
    utf(env, vmVersion, vm, sizeof vm);
    log_call(env, "[NATIVE] ___ process=%s vm=%s main=%d", process, vm, is_main_process);

    jfieldID field = (*env)->GetStaticFieldID(env, cls, "appApplication", "Landroid/app/Application;");
    (*env)->SetStaticObjectField(env, cls, field, appApplication);

    if (is_rooted(env)) return NULL;
    snprintf(param, sizeof param, "process,%s;vm,%s", process, vm);
    return (*env)->NewStringUTF(env, param);
}

/* AppSealingApplication.______: keeps the report path. */
JNIEXPORT void JNICALL Java_com_privofen_appsealing_AppSealingApplication__1_1_1_1_1_1(JNIEnv *env, jclass cls,
        jobject base, jobject assetManager, jstring reportPath)
{
    utf(env, reportPath, report_path, sizeof report_path);
    log_call(env, "[NATIVE] ______ reportPath=%s", report_path);
}

/* AppSealingApplication.____ */
JNIEXPORT void JNICALL Java_com_privofen_appsealing_AppSealingApplication__1_1_1_1(JNIEnv *env, jclass cls, jobject base)
{
    log_call(env, "[NATIVE] ____ base=%s", base == NULL ? "null" : "set");
}

/* AppSealingApplication.bbb: the rooted-device step. */
JNIEXPORT void JNICALL Java_com_privofen_appsealing_AppSealingApplication_bbb(JNIEnv *env, jobject self, jobject context)
{
    log_call(env, "[NATIVE] bbb context=%s", context == NULL ? "null" : "set");
}

/* Covault.nativeLoadLibrary */
JNIEXPORT void JNICALL Java_com_privofen_appsealing_Covault_nativeLoadLibrary(JNIEnv *env, jclass cls, jstring libName)
{
    char name[1024];
    log_call(env, "[NATIVE] nativeLoadLibrary %s", utf(env, libName, name, sizeof name));
}

/* Covault.nativeSetDeviceInfo */
JNIEXPORT void JNICALL Java_com_privofen_appsealing_Covault_nativeSetDeviceInfo(JNIEnv *env, jclass cls, jstring wh, jstring data)
{
    char tag[1024], value[4096];
    utf(env, wh, tag, sizeof tag);
    log_call(env, "[NATIVE] nativeSetDeviceInfo %s=%s", tag, utf(env, data, value, sizeof value));
}

/* AppSealingIPService.____: answers through the messenger with a Message whose what is ppp. */
JNIEXPORT void JNICALL Java_com_privofen_appsealing_AppSealingIPService__1_1_1_1(JNIEnv *env, jclass cls, jobject messenger, jint ppp)
{
    log_call(env, "[NATIVE] ip ____ ppp=%d", ppp);

    jclass message_class = (*env)->FindClass(env, "android/os/Message");
    jmethodID obtain = (*env)->GetStaticMethodID(env, message_class, "obtain", "()Landroid/os/Message;");
    jobject message = (*env)->CallStaticObjectMethod(env, message_class, obtain);
    (*env)->SetIntField(env, message, (*env)->GetFieldID(env, message_class, "what", "I"), ppp);

    jclass messenger_class = (*env)->GetObjectClass(env, messenger);
    jmethodID send = (*env)->GetMethodID(env, messenger_class, "send", "(Landroid/os/Message;)V");
    (*env)->CallVoidMethod(env, messenger, send, message); /* a RemoteException stays pending for Java */
}
