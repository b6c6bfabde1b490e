/*
 * Stand-in for the native engine behind com.midaza.rt.backend.poet: the Java half of the
 * forwarder in stubs/native. It grants no licence of any kind.
 */
package standin.engine;

import com.midaza.rt.backend.poet.LibraryRuntimeException;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The native library binds every native method of the classes below to one forwarder, which
 * calls {@link #invoke}. A call of {@code com.midaza.rt.backend.poet.X._name(...)} goes to the
 * static method {@code _name} with the same parameter types of the handler class
 * {@code standin.engine.X}.
 */
public final class NativeBridge {

	private static final String[] CLASSES = { "DatabaseMethods", "ObjectWriterMethods",
			"ObjectReaderMethods", "QueryMethods", "ExtentMethods", "TransactionMethods",
			"DatabaseMonitorMethods", "ServerAdminMethods", "CollectionMethods", "BlobMethods",
			"PrimaryDatabaseAdminMethods", "EventManagerMethods", "ReplicaDatabaseInfoMethods",
			"ReconnectMethods", "ClassManagerMethods", "DatabaseInfoMethods",
			"CollectionOfEmbeddedMethods", "Library" };

	private NativeBridge() {
	}

	/**
	 * The native methods to bind, four entries each: the Method, its class, its name and its JNI
	 * signature (e.g. "(J[ILjava/lang/String;)Z"). Called once by JNI_OnLoad.
	 */
	static Object[] natives() throws ClassNotFoundException {
		List<Object> natives = new ArrayList<>();
		for (String name : CLASSES) {
			Class<?> owner = Class.forName("com.midaza.rt.backend.poet." + name, false,
					NativeBridge.class.getClassLoader());
			for (Method m : owner.getDeclaredMethods()) {
				if (Modifier.isNative(m.getModifiers())) {
					natives.addAll(List.of(m, owner, m.getName(), MethodType.methodType(m.getReturnType(),
							m.getParameterTypes()).toMethodDescriptorString()));
				}
			}
		}
		return natives.toArray();
	}

	/**
	 * Runs one native call: primitives arrive boxed, arrays as the caller's own (so what a
	 * handler writes into them is seen by the caller). What the handler throws reaches the
	 * caller as it is.
	 */
	static Object invoke(Method nativeMethod, Object[] args) throws Throwable {
		Method handler;
		try {
			handler = Class.forName("standin.engine." + nativeMethod.getDeclaringClass().getSimpleName())
					.getDeclaredMethod(nativeMethod.getName(), nativeMethod.getParameterTypes());
		} catch (ClassNotFoundException | NoSuchMethodException e) {
			throw new LibraryRuntimeException("the stand-in engine does not serve "
					+ nativeMethod.getDeclaringClass().getSimpleName() + "." + nativeMethod.getName()
					+ " " + Arrays.deepToString(args));
		}
		handler.setAccessible(true);
		try {
			return handler.invoke(null, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
