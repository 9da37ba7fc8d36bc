/*
 * Stand-in for the browser's native plug-in library: binds the natives of
 * com.apple.safari.AppletHost and com.apple.safari.JSObject with RegisterNatives when loaded, and
 * forwards each call to the static method of the same task in the Java page stand-in,
 * browser.Page. A Java exception thrown there stays pending and reaches the caller.
 */
#include <jni.h>

static jclass page;

static jmethodID method(JNIEnv *env, const char *name, const char *signature) {
    return (*env)->GetStaticMethodID(env, page, name, signature);
}

static void showDocument(JNIEnv *env, jobject host, jstring url, jstring target) {
    (*env)->CallStaticVoidMethod(env, page, method(env, "showDocument", "(Ljava/lang/String;Ljava/lang/String;)V"), url, target);
}

static void showStatus(JNIEnv *env, jobject host, jstring status) {
    (*env)->CallStaticVoidMethod(env, page, method(env, "showStatus", "(Ljava/lang/String;)V"), status);
}

static jlong getWindowObjectInstance(JNIEnv *env, jobject host) {
    return (*env)->CallStaticLongMethod(env, page, method(env, "windowObject", "()J"));
}

static jstring nativeToString(JNIEnv *env, jclass c, jlong h) {
    return (*env)->CallStaticObjectMethod(env, page, method(env, "toString", "(J)Ljava/lang/String;"), h);
}

static void nativeFinalize(JNIEnv *env, jclass c, jlong h) {
    (*env)->CallStaticVoidMethod(env, page, method(env, "release", "(J)V"), h);
}

static jobject nativeCall(JNIEnv *env, jclass c, jlong h, jstring name, jobjectArray args) {
    return (*env)->CallStaticObjectMethod(env, page, method(env, "call", "(JLjava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;"), h, name, args);
}

static jobject nativeEval(JNIEnv *env, jclass c, jlong h, jstring script) {
    return (*env)->CallStaticObjectMethod(env, page, method(env, "eval", "(JLjava/lang/String;)Ljava/lang/Object;"), h, script);
}

static jobject nativeGetMember(JNIEnv *env, jclass c, jlong h, jstring name) {
    return (*env)->CallStaticObjectMethod(env, page, method(env, "getMember", "(JLjava/lang/String;)Ljava/lang/Object;"), h, name);
}

static void nativeSetMember(JNIEnv *env, jclass c, jlong h, jstring name, jobject value) {
    (*env)->CallStaticVoidMethod(env, page, method(env, "setMember", "(JLjava/lang/String;Ljava/lang/Object;)V"), h, name, value);
}

static void nativeRemoveMember(JNIEnv *env, jclass c, jlong h, jstring name) {
    (*env)->CallStaticVoidMethod(env, page, method(env, "removeMember", "(JLjava/lang/String;)V"), h, name);
}

static jobject nativeGetSlot(JNIEnv *env, jclass c, jlong h, jint index) {
    return (*env)->CallStaticObjectMethod(env, page, method(env, "getSlot", "(JI)Ljava/lang/Object;"), h, index);
}

static void nativeSetSlot(JNIEnv *env, jclass c, jlong h, jint index, jobject value) {
    (*env)->CallStaticVoidMethod(env, page, method(env, "setSlot", "(JILjava/lang/Object;)V"), h, index, value);
}

static JNINativeMethod hostMethods[] = {
    {"showDocument", "(Ljava/lang/String;Ljava/lang/String;)V", (void *)showDocument},
    {"showStatus", "(Ljava/lang/String;)V", (void *)showStatus},
    {"getWindowObjectInstance", "()J", (void *)getWindowObjectInstance},
};

static JNINativeMethod jsObjectMethods[] = {
    {"nativeToString", "(J)Ljava/lang/String;", (void *)nativeToString},
    {"nativeFinalize", "(J)V", (void *)nativeFinalize},
    {"nativeCall", "(JLjava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;", (void *)nativeCall},
    {"nativeEval", "(JLjava/lang/String;)Ljava/lang/Object;", (void *)nativeEval},
    {"nativeGetMember", "(JLjava/lang/String;)Ljava/lang/Object;", (void *)nativeGetMember},
    {"nativeSetMember", "(JLjava/lang/String;Ljava/lang/Object;)V", (void *)nativeSetMember},
    {"nativeRemoveMember", "(JLjava/lang/String;)V", (void *)nativeRemoveMember},
    {"nativeGetSlot", "(JI)Ljava/lang/Object;", (void *)nativeGetSlot},
    {"nativeSetSlot", "(JILjava/lang/Object;)V", (void *)nativeSetSlot},
};

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    page = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "browser/Page"));
    if ((*env)->RegisterNatives(env, (*env)->FindClass(env, "com/apple/safari/AppletHost"), hostMethods, 3) != 0
            || (*env)->RegisterNatives(env, (*env)->FindClass(env, "com/apple/safari/JSObject"), jsObjectMethods, 9) != 0) {
        return JNI_ERR;
    }
    return JNI_VERSION_1_6;
}
