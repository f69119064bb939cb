/*
 * Injects into each field annotated with @Resource on a target object, and sets named fields by
 * reflection. Fields are searched on the target's class and every superclass, ignoring access
 * modifiers. Injection builds one implementation instance per implementation class and caches it
 * in a single shared instance created lazily under a static lock. Each reflection failure is
 * rethrown as an unchecked RuntimeException that names the field.
 */
package net.sf.norteto;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

public class FieldUtils<T> {
	private static FieldUtils<?> singleton;

	/**
	 * Returns the first field with this name while walking up the superclass chain, so a subclass
	 * field hides a parent field of the same name. It returns null once the superclass is null.
	 */
	private static Field findField(Class<?> targetClass, String fieldName) {
		try {
			return targetClass.getDeclaredField(fieldName);
		} catch (NoSuchFieldException e) {
			// Fall through
		}

		Class<?> superClass = targetClass.getSuperclass();
		if (superClass == null) {
			return null;
		}

		return findField(superClass, fieldName);
	}
	
	/**
	 * Works on private fields of the class and its superclasses. A missing field or a value of the
	 * wrong type surfaces as a RuntimeException.
	 */
	public static void setAttribute(Object target, String fieldName, Object value) {
		try {
			Field field = findField(target.getClass(), fieldName);
			if (field == null) {
				throw new RuntimeException("Field does not exist:" + fieldName);
			}

			field.setAccessible(true);
			field.set(target, value);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException("The value is not appropriate for the Field:" + fieldName, e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("The field is not accessible:" + fieldName, e);
		}
	}

	/**
	 * Adds fields class by class from the given class upward, so subclass fields come before
	 * inherited ones.
	 */
	private static void findResourceFields(Class<?> targetClass, List<Field> matches) {
		Field[] fields = targetClass.getDeclaredFields();
		for (Field field: fields) {
			if (field.getAnnotation(Resource.class) != null) {
				matches.add(field);
			}		
		}
		
		Class<?> superClass = targetClass.getSuperclass();
		if (superClass != null) {
			findResourceFields(superClass, matches);
		}
	}
	
	/**
	 * Only the lazy creation of the shared instance is guarded by the lock; the search itself runs
	 * outside it.
	 */
	public static <T> Field[] findResourceFields(Object target) {
		synchronized(lock) {
			if (singleton == null) {
				singleton = new FieldUtils<T>();
			} 
		}
		return singleton.findFields(target);
	}
	
	public Field[] findFields(Object target) {
		List<Field> matches = new ArrayList<Field>();
		findResourceFields(target.getClass(), matches);
		return matches.toArray(new Field[0]);
	}
	
	/**
	 * Every target whose field has the same declared type receives the same cached object.
	 */
	private Map<Class<T>, T> implCache = new HashMap<Class<T>, T>();
	private static Object lock = new Object();
	
	public static <T> void injectResources(Object target) {
		synchronized(lock) {
			if (singleton == null) {
				singleton = new FieldUtils<T>();
			} 
		}
		singleton.inject(target);
	}
	
	/**
	 * The implementation class name is the field type's name plus "Impl". For example, a field
	 * typed com.x.Dao loads com.x.DaoImpl, which newInstance then builds through its accessible
	 * no-argument constructor.
	 */
	public synchronized void inject(Object target) {
		Field[] fields = findResourceFields(target);
		for (Field field: fields) {
			Class<?> type = field.getType();
			String implName = type.getName() +"Impl";
			Class<T> implClass;
			try {
				implClass = (Class<T>) getClassLoader(type).loadClass(implName);
			} catch (ClassNotFoundException e1) {
				throw new RuntimeException("Could not find impl class:" + field.getName(), e1);
			}
			T impl = implCache.get(implClass);
			try {
				if (impl == null) {
					impl = implClass.newInstance();
					implCache.put(implClass, impl);
				}
			} catch (InstantiationException e) {
				throw new RuntimeException("Could not instantiate class:" + field.getName(), e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException("Illgeal Access class:" + field.getName(), e);
			}

			field.setAccessible(true);
			try {
				field.set(target, impl);
			} catch (IllegalArgumentException e) {
				throw new RuntimeException("The value is not appropriate for the Field:" + field.getName(), e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException("The field is not accessible:" + field.getName(), e);
			}
		}
	}

	/**
	 * Classes from the bootstrap loader, such as java.util.List, report a null loader, so the
	 * current thread's context loader is used instead.
	 */
	private ClassLoader getClassLoader(Class<?> c) {
		ClassLoader classLoader = c.getClassLoader();
		if (classLoader != null) {
			return classLoader;
		} 
		return Thread.currentThread().getContextClassLoader();
	}
}
