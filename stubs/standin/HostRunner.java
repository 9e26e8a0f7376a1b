/*
 * Robolectric's runner with one change for the host: android-all holds a few of the platform's
 * org.apache.http classes, among them an SSLSocketFactory that httpclient 4.5 can't use, so HTTPS
 * through DefaultHttpClient fails. Here org.apache.http comes from the class path, where the pom
 * puts httpclient first.
 */
package standin;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class HostRunner extends RobolectricTestRunner {

	public HostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").build();
	}
}
