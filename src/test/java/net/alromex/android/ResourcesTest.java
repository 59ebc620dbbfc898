package net.alromex.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import org.robolectric.RuntimeEnvironment;
import net.alromex.hactarLite.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void readsLinkedResources() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("net.alromex.hactarLite", app.getPackageName());
		assertEquals("Hactar Lite", app.getString(R.string.app_name));
	}
}
