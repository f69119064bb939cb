/*
 * Tests FieldUtils through nested fixture classes. It covers setting a superclass's private field
 * by name, collecting @Resource fields from a class and its superclass, and injecting one shared
 * implementation per resource type. It also checks the messages for a missing field, a wrongly
 * typed value and a type with no implementation.
 */
package net.sf.norteto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.lang.reflect.Field;

import javax.annotation.Resource;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class FieldUtilsTest {
	/** A caller's own service type; FieldUtils looks for FieldUtilsTest$GreeterImpl beside it. */
	public interface Greeter {
		String greet(String name);
	}

	public static class GreeterImpl implements Greeter {
		public String greet(String name) {
			return "Hello " + name;
		}
	}

	static class Base {
		@Resource
		private Greeter greeter;
		private String name;
	}

	static class Child extends Base {
		@Resource
		Greeter other;
		int plain;
	}

	/**
	 * Runnable has no Impl class beside it, so injecting this fixture is expected to fail with the
	 * field's name.
	 */
	static class Broken {
		@Resource
		Runnable task;
	}

	/** Its constructor is slow, so two threads that inject at once both reach an empty cache. */
	public interface Slow {
	}

	public static class SlowImpl implements Slow {
		public SlowImpl() throws InterruptedException {
			Thread.sleep(200);
		}
	}

	static class Waiter {
		@Resource
		Slow slow;
	}

	@Test
	public void setAttributeSetsPrivateFieldOfSuperclass() {
		Child child = new Child();
		FieldUtils.setAttribute(child, "name", "x");
		assertEquals("x", ((Base) child).name);
	}

	@Test
	public void findResourceFieldsReturnsAnnotatedFieldsOfClassAndSuperclass() {
		Field[] fields = FieldUtils.findResourceFields(new Child());
		assertEquals(2, fields.length);
		// The subclass's own field is expected before the inherited one.
		assertEquals("other", fields[0].getName());
		assertEquals("greeter", fields[1].getName());
	}

	@Test
	public void injectResourcesFillsFieldsWithOneCachedImpl() throws InterruptedException {
		Child first = new Child();
		Child second = new Child();
		FieldUtils.injectResources(first);
		FieldUtils.injectResources(second);
		assertEquals("Hello Ann", first.other.greet("Ann"));
		// Fields on different classes hold the same instance, so one implementation serves every
		// field of that type.
		assertSame(first.other, ((Base) first).greeter);
		assertSame(first.other, second.other);

		Waiter third = new Waiter();
		Waiter fourth = new Waiter();
		// Both injections run at once while SlowImpl sleeps 200 ms, and assertSame then requires
		// that they still share one instance.
		Thread thread = new Thread(() -> FieldUtils.injectResources(third));
		thread.start();
		FieldUtils.injectResources(fourth);
		thread.join();
		assertSame(third.slow, fourth.slow);
	}

	@Test
	public void failuresNameTheField() {
		assertMessage("Field does not exist:missing",
				() -> FieldUtils.setAttribute(new Child(), "missing", "x"));
		// A String cannot be stored in an int field.
		assertMessage("The value is not appropriate for the Field:plain",
				() -> FieldUtils.setAttribute(new Child(), "plain", "text"));
		assertMessage("Could not find impl class:task",
				() -> FieldUtils.injectResources(new Broken()));
	}

	/**
	 * Accepts RuntimeException or any subclass, and compares the exact message.
	 */
	private static void assertMessage(String message, ThrowingRunnable call) {
		RuntimeException e = assertThrows(RuntimeException.class, call);
		assertEquals(message, e.getMessage());
	}
}
