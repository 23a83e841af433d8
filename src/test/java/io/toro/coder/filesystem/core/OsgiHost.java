/*
 * A test helper that boots an embedded Equinox framework on the first service lookup; later
 * lookups reuse it, and a JVM shutdown hook stops it. Startup installs each manifest-bearing
 * class-path entry by reference and then starts every bundle that is not a fragment. getBundle
 * rebuilds the same "reference:" location from a class's code source, which ties a class back to
 * the bundle that was installed from its jar or folder.
 */
package io.toro.coder.filesystem.core;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.Manifest;

import org.eclipse.osgi.launch.EquinoxFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;

/**
 * Starts Equinox once for all tests with every bundle of the class path, target/classes too, so
 * that tests call the services SCR created. Registered as a FrameworkUtilHelper, it maps a class to
 * the bundle installed from the class's location.
 */
public class OsgiHost implements FrameworkUtilHelper {

  /**
   * Null until the first service call, after which it is never cleared.
   */
  private static Framework framework;

  public static synchronized <S> S service(Class<S> type) throws Exception {
    if (framework == null) {
      start();
    }
    final BundleContext context = framework.getBundleContext();
    return context.getService(context.getServiceReference(type));
  }

  private static void start() throws Exception {
    // A fresh temporary folder per run holds both the framework storage and the instance area, and
    // storage is also cleaned on first init.
    final Path folder = Files.createTempDirectory("osgi");
    // The application class loader as parent, with boot delegation "*", lets bundles load every
    // class the test class path already provides. The instance area gives InstanceScope
    // preferences a place to live.
    framework = new EquinoxFactory().newFramework(Map.of(
        Constants.FRAMEWORK_STORAGE, folder.resolve("storage").toString(),
        Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT,
        Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_APP,
        Constants.FRAMEWORK_BOOTDELEGATION, "*",
        "osgi.instance.area", folder.resolve("workspace").toUri().toString(),
        "org.ehcache.core.osgi", "false",
        "eclipse.consoleLog", "true"));
    framework.start();
    final List<Bundle> bundles = new ArrayList<>();
    // Only entries whose manifest declares a Bundle-SymbolicName become bundles. The Equinox
    // framework's own bundle is skipped because it is already running as the system bundle.
    for (URL manifest : Collections.list(OsgiHost.class.getClassLoader().getResources("META-INF/MANIFEST.MF"))) {
      final String name;
      try (InputStream in = manifest.openStream()) {
        name = new Manifest(in).getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
      }
      // A symbolic name can carry directives after ";", as in "org.eclipse.osgi; singleton:=true",
      // so only the part before the ";" is compared.
      if (name != null && !name.split(";")[0].equals("org.eclipse.osgi")) {
        // "jar:file:/m2/x.jar!/META-INF/MANIFEST.MF" becomes "file:/m2/x.jar", and
        // "file:/p/target/classes/META-INF/MANIFEST.MF" becomes "file:/p/target/classes/", which
        // is the form a code source location takes.
        final String location = manifest.toString().replaceFirst("META-INF/MANIFEST.MF$", "").replaceFirst("^jar:(.*)!/$", "$1");
        bundles.add(framework.getBundleContext().installBundle("reference:" + location));
      }
    }
    // All bundles are installed before any is started, so each start can resolve against the
    // others. Fragments are skipped because a fragment cannot be started; it attaches to its host.
    for (Bundle bundle : bundles) {
      if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
        bundle.start();
      }
    }
    // Waits at most 5000 ms for the stop; failures are only printed while the JVM exits.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        framework.stop();
        framework.waitForStop(5000);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }));
  }

  @Override
  public Optional<Bundle> getBundle(Class<?> classFromBundle) {
    final CodeSource source = classFromBundle.getProtectionDomain().getCodeSource();
    // Before the framework starts, or for a class with no code source, such as one from the JDK,
    // no bundle is claimed.
    if (framework == null || source == null) {
      return Optional.empty();
    }
    return Optional.ofNullable(framework.getBundleContext().getBundle("reference:" + source.getLocation()));
  }
}
