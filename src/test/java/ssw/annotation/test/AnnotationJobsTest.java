package ssw.annotation.test;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Boots the IDE that the build lays out under target/eclipse, with this plug-in and the test
 * fragment installed, runs the workbench on its own thread and calls the checks of {@link Jobs}
 * through the plug-in's bundle, so that they run on the classes as Eclipse loads them.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class AnnotationJobsTest {
	private static Bundle plugin;

	@BeforeAll
	static void bootIde() throws Throwable {
		Path target = Paths.get("target").toAbsolutePath();
		Path config = target.resolve("test-configuration");
		Path workspace = target.resolve("test-workspace");
		for (Path dir : new Path[] { config, workspace }) {
			if (Files.exists(dir)) {
				try (Stream<Path> files = Files.walk(dir)) {
					files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
				}
			}
		}
		Files.createDirectories(config);
		String ini = Files.readString(target.resolve("eclipse/configuration/config.ini"));
		Path fragment = target.resolve("ssw.annotation.Annotations-1.0.0-tests.jar");
		Files.writeString(config.resolve("config.ini"),
			ini.replace("osgi.bundles=", "osgi.bundles=reference:file:" + fragment + ","));
		String[] args = { "-consoleLog", "-configuration", config.toString(), "-data", workspace.toString() };
		Thread ide = new Thread(() -> {
			try {
				EclipseStarter.run(args, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "IDE");
		ide.setDaemon(true);
		ide.start();
		for (int i = 0; i < 1200 && plugin == null; i++) {
			Thread.sleep(100);
			BundleContext context = EclipseStarter.getSystemBundleContext();
			for (Bundle bundle : context == null ? new Bundle[0] : context.getBundles()) {
				if (bundle.getSymbolicName().equals("ssw.annotation.Annotations"))
					plugin = bundle;
			}
		}
		call("awaitWorkbench");
	}

	/**
	 * Runs one check of {@link Jobs}; an AssertionError that it throws fails the test.
	 */
	private static void call(String check) throws Throwable {
		try {
			plugin.loadClass("ssw.annotation.test.Jobs").getMethod(check).invoke(null);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	@Test
	void pluginStart() throws Throwable {
		call("pluginStart");
	}

	@Test
	void preferences() throws Throwable {
		call("preferences");
	}

	@Test
	void addAnnotation() throws Throwable {
		call("addAnnotation");
	}

	@Test
	void annotationView() throws Throwable {
		call("annotationView");
	}

	@Test
	void annotationEditor() throws Throwable {
		call("annotationEditor");
	}

	@Test
	void annotationFile() throws Throwable {
		call("annotationFile");
	}

	@Test
	void csvLine() throws Throwable {
		call("csvLine");
	}
}
