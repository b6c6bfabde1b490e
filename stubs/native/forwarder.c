/*
 * Stand-in for the native engine behind com.midaza.rt.backend.poet (libFO120Jrt64.so). It binds
 * every native method of that package to a forwarder made with libffi, which hands the call to
 * the Java stand-in engine, standin.engine.NativeBridge.invoke. It grants no licence of any kind.
 */
#include <jni.h>
#include <ffi.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* One bound native method. */
typedef struct {
	jobject method;		/* its java.lang.reflect.Method */
	char ret;		/* JNI type letter of the result; 'L' stands for objects and arrays */
	char *args;		/* JNI type letters of the parameters */
	int nargs;
	ffi_cif cif;
	ffi_type **types;
} Native;

/* The primitives, by JNI type letter, with their wrappers and unboxing methods. */
static const char LETTERS[] = "ZBCSIJFD";
static const char *WRAPPERS[] = { "java/lang/Boolean", "java/lang/Byte", "java/lang/Character",
	"java/lang/Short", "java/lang/Integer", "java/lang/Long", "java/lang/Float", "java/lang/Double" };
static const char *UNBOX[] = { "booleanValue", "byteValue", "charValue", "shortValue", "intValue",
	"longValue", "floatValue", "doubleValue" };
static ffi_type *FFI_TYPES[] = { &ffi_type_uint8, &ffi_type_sint8, &ffi_type_uint16, &ffi_type_sint16,
	&ffi_type_sint32, &ffi_type_sint64, &ffi_type_float, &ffi_type_double };

static jclass wrapper[8], objectClass, bridge;
static jmethodID valueOf[8], unbox[8], invoke;

static int primitive(char letter)
{
	return strchr(LETTERS, letter) - LETTERS;
}

static ffi_type *ffiType(char letter)
{
	return letter == 'L' ? &ffi_type_pointer : letter == 'V' ? &ffi_type_void : FFI_TYPES[primitive(letter)];
}

/* Boxes the arguments, calls NativeBridge.invoke and unboxes its result. */
static void forward(ffi_cif *cif, void *ret, void **args, void *data)
{
	Native *n = data;
	JNIEnv *env = *(JNIEnv **) args[0];
	if (n->ret != 'V')
		*(ffi_arg *) ret = 0;
	jobjectArray boxed = (*env)->NewObjectArray(env, n->nargs, objectClass, NULL);
	for (int i = 0; i < n->nargs; i++) {
		char c = n->args[i];
		if (c == 'L') {
			(*env)->SetObjectArrayElement(env, boxed, i, *(jobject *) args[i + 2]);
		} else {
			jvalue v;
			memset(&v, 0, sizeof v);
			memcpy(&v, args[i + 2], FFI_TYPES[primitive(c)]->size);
			jobject box = (*env)->CallStaticObjectMethodA(env, wrapper[primitive(c)], valueOf[primitive(c)], &v);
			if ((*env)->ExceptionCheck(env))
				return;
			(*env)->SetObjectArrayElement(env, boxed, i, box);
			(*env)->DeleteLocalRef(env, box);
		}
	}
	jobject r = (*env)->CallStaticObjectMethod(env, bridge, invoke, n->method, boxed);
	/* A pending exception reaches the Java caller when this returns. */
	if (n->ret == 'V' || (*env)->ExceptionCheck(env) || r == NULL)
		return;
	jmethodID m = n->ret == 'L' ? NULL : unbox[primitive(n->ret)];
	switch (n->ret) {
	case 'L': *(jobject *) ret = r; break;
	case 'Z': *(ffi_arg *) ret = (*env)->CallBooleanMethod(env, r, m); break;
	case 'B': *(ffi_sarg *) ret = (*env)->CallByteMethod(env, r, m); break;
	case 'C': *(ffi_arg *) ret = (*env)->CallCharMethod(env, r, m); break;
	case 'S': *(ffi_sarg *) ret = (*env)->CallShortMethod(env, r, m); break;
	case 'I': *(ffi_sarg *) ret = (*env)->CallIntMethod(env, r, m); break;
	case 'J': *(jlong *) ret = (*env)->CallLongMethod(env, r, m); break;
	case 'F': *(jfloat *) ret = (*env)->CallFloatMethod(env, r, m); break;
	case 'D': *(jdouble *) ret = (*env)->CallDoubleMethod(env, r, m); break;
	}
}

/* Reads a JNI signature into the type letters of the parameters and of the result. */
static void readSignature(Native *n, const char *sig)
{
	n->args = malloc(strlen(sig));
	n->nargs = 0;
	for (sig++; *sig != ')'; sig++) {
		n->args[n->nargs++] = (*sig == 'L' || *sig == '[') ? 'L' : *sig;
		while (*sig == '[')
			sig++;
		if (*sig == 'L')
			sig = strchr(sig, ';');
	}
	n->ret = (sig[1] == 'L' || sig[1] == '[') ? 'L' : sig[1];
}

/* Binds one native method (a java.lang.reflect.Method) to a forwarder of its own. */
static void bind(JNIEnv *env, jobject method, jclass owner, jstring name, jstring signature)
{
	Native *n = malloc(sizeof(Native));
	const char *nameChars = (*env)->GetStringUTFChars(env, name, NULL);
	const char *sig = (*env)->GetStringUTFChars(env, signature, NULL);
	void *code;
	ffi_closure *closure = ffi_closure_alloc(sizeof(ffi_closure), &code);
	n->method = (*env)->NewGlobalRef(env, method);
	readSignature(n, sig);
	/* The C function gets JNIEnv* and the jclass before the arguments. */
	n->types = malloc((n->nargs + 2) * sizeof(ffi_type *));
	n->types[0] = n->types[1] = &ffi_type_pointer;
	for (int i = 0; i < n->nargs; i++)
		n->types[i + 2] = ffiType(n->args[i]);
	ffi_prep_cif(&n->cif, FFI_DEFAULT_ABI, n->nargs + 2, ffiType(n->ret), n->types);
	ffi_prep_closure_loc(closure, &n->cif, forward, n, code);
	JNINativeMethod registration = { (char *) nameChars, (char *) sig, code };
	(*env)->RegisterNatives(env, owner, &registration, 1);
	(*env)->ReleaseStringUTFChars(env, name, nameChars);
	(*env)->ReleaseStringUTFChars(env, signature, sig);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK)
		return JNI_ERR;
	for (int k = 0; k < 8; k++) {
		char sig[40];
		wrapper[k] = (*env)->NewGlobalRef(env, (*env)->FindClass(env, WRAPPERS[k]));
		snprintf(sig, sizeof sig, "(%c)L%s;", LETTERS[k], WRAPPERS[k]);
		valueOf[k] = (*env)->GetStaticMethodID(env, wrapper[k], "valueOf", sig);
		snprintf(sig, sizeof sig, "()%c", LETTERS[k]);
		unbox[k] = (*env)->GetMethodID(env, wrapper[k], UNBOX[k], sig);
	}
	objectClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/Object"));
	/* FindClass here uses the class loader of the class that loads this library. */
	jclass bridgeClass = (*env)->FindClass(env, "standin/engine/NativeBridge");
	if (bridgeClass == NULL)
		return JNI_ERR;
	bridge = (*env)->NewGlobalRef(env, bridgeClass);
	invoke = (*env)->GetStaticMethodID(env, bridge, "invoke",
		"(Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;");
	jmethodID natives = (*env)->GetStaticMethodID(env, bridge, "natives", "()[Ljava/lang/Object;");
	jobjectArray list = (*env)->CallStaticObjectMethod(env, bridge, natives);
	if ((*env)->ExceptionCheck(env))
		return JNI_ERR;
	/* Four entries a method: the Method, its class, its name, its JNI signature. */
	for (jsize i = 0; i < (*env)->GetArrayLength(env, list); i += 4) {
		jobject entry[4];
		for (int k = 0; k < 4; k++)
			entry[k] = (*env)->GetObjectArrayElement(env, list, i + k);
		bind(env, entry[0], entry[1], entry[2], entry[3]);
		for (int k = 0; k < 4; k++)
			(*env)->DeleteLocalRef(env, entry[k]);
	}
	return JNI_VERSION_1_8;
}
