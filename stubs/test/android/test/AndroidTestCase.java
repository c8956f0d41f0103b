/*
 * Stand-in for android.test.AndroidTestCase, which android-all no longer holds.
 * A JUnit 3 TestCase that runs its setUp, runTest and tearDown as one test under Robolectric.
 */
package android.test;

import junit.framework.TestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public abstract class AndroidTestCase extends TestCase {
	@Test
	public void testAll() throws Throwable {
		setUp();
		try {
			runTest();
		} finally {
			tearDown();
		}
	}
}
