/*
 * libnganjuk: MainActivity.validSign(Context). Reads the app's signing certificates through the
 * PackageManager and accepts the app only when one of them is the maker's release certificate.
 */
#include <jni.h>
#include <string.h>

#define GET_SIGNATURES 0x40

/*
 * The maker's release certificate (DER bytes). It is not known here, so nothing is listed and no
 * signature can match: every check refuses.
 */
static const jbyte MAKER_CERT[1] = {0};
static const jsize MAKER_CERT_LEN = 0;

static jboolean failed(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return JNI_TRUE;
    }
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_tormenix_forshared_activity_MainActivity_validSign(JNIEnv *env, jobject thiz, jobject context) {
    jclass contextClass = (*env)->GetObjectClass(env, context);
    jmethodID getPm = (*env)->GetMethodID(env, contextClass, "getPackageManager",
                                          "()Landroid/content/pm/PackageManager;");
    jmethodID getName = (*env)->GetMethodID(env, contextClass, "getPackageName", "()Ljava/lang/String;");
    jobject pm = (*env)->CallObjectMethod(env, context, getPm);
    jobject name = (*env)->CallObjectMethod(env, context, getName);
    if (failed(env) || pm == NULL || name == NULL) return JNI_FALSE;

    jmethodID getInfo = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, pm), "getPackageInfo",
                                            "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;");
    jobject info = (*env)->CallObjectMethod(env, pm, getInfo, name, GET_SIGNATURES);
    if (failed(env) || info == NULL) return JNI_FALSE;

    jfieldID signaturesField = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), "signatures",
                                                  "[Landroid/content/pm/Signature;");
    jobjectArray signatures = (jobjectArray) (*env)->GetObjectField(env, info, signaturesField);
    if (failed(env) || signatures == NULL) return JNI_FALSE;

    jsize count = (*env)->GetArrayLength(env, signatures);
    for (jsize i = 0; i < count; i++) {
        jobject signature = (*env)->GetObjectArrayElement(env, signatures, i);
        if (signature == NULL) continue;
        jmethodID toBytes = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, signature), "toByteArray", "()[B");
        jbyteArray cert = (jbyteArray) (*env)->CallObjectMethod(env, signature, toBytes);
        if (failed(env) || cert == NULL) continue;
        jsize length = (*env)->GetArrayLength(env, cert);
        if (MAKER_CERT_LEN > 0 && length == MAKER_CERT_LEN) {
            jbyte *bytes = (*env)->GetByteArrayElements(env, cert, NULL);
            int same = memcmp(bytes, MAKER_CERT, (size_t) length) == 0;
            (*env)->ReleaseByteArrayElements(env, cert, bytes, JNI_ABORT);
            if (same) return JNI_TRUE;
        }
    }
    return JNI_FALSE;
}
