package com.ca.endevor.uitest;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.PlatformUI;

/**
 * "-application com.ca.endevor.ui.tests.app": starts the real IDE application (or -Duitest.application=...) unchanged
 * on the main thread and runs the JUnit tests beside it in the "uitest-runner" thread. The runner closes the
 * workbench when done; this then prints the report (last line "N passed, N failed") and returns the exit
 * status, which EclipseStarter/the launcher turn into the JVM exit code (0 = all passed, 1 = failures).
 */
public class UITestApplication implements IApplication {
    private IApplication delegate;

    @Override
    public Object start(IApplicationContext context) throws Exception {
        delegate = createApplication(System.getProperty("uitest.application", "org.eclipse.ui.ide.workbench"));
        // The runner (JUnit from the fragment's lib/) is loaded only once the workbench is up: loading JUnit
        // through the host's class loader starts the plug-in, whose activator needs the workbench.
        AtomicReference<BiFunction<Object, Throwable, Integer>> runner = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            try {
                boolean[] up = { false };
                while (!up[0]) {
                    Thread.sleep(100);
                    if (PlatformUI.isWorkbenchRunning()) PlatformUI.getWorkbench().getDisplay().syncExec(() ->
                            up[0] = !PlatformUI.getWorkbench().isStarting() && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0);
                }
                @SuppressWarnings("unchecked")
                BiFunction<Object, Throwable, Integer> r = (BiFunction<Object, Throwable, Integer>)
                        Class.forName("com.ca.endevor.uitest.UITestRunner").getDeclaredConstructor().newInstance();
                runner.set(r);
                ((Runnable) r).run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "uitest-runner");
        thread.setDaemon(true);
        thread.start();
        Object appResult = null;
        Throwable appError = null;
        try {
            appResult = delegate.start(context);          // returns when the workbench has closed
        } catch (Throwable t) {
            appError = t;
        }
        thread.join(10_000);
        if (runner.get() == null) {
            System.out.println("workbench ended before the tests started: " + appError + "\n\n0 passed, 1 failed");
            return 1;
        }
        return runner.get().apply(appResult, appError);      // Integer 0 or 1
    }

    @Override
    public void stop() {
        if (delegate != null) delegate.stop();
    }

    private static IApplication createApplication(String id) throws Exception {
        IExtension ext = Platform.getExtensionRegistry().getExtension(Platform.PI_RUNTIME, Platform.PT_APPLICATIONS, id);
        if (ext == null) throw new IllegalArgumentException("no application " + id);
        for (IConfigurationElement app : ext.getConfigurationElements())
            for (IConfigurationElement run : app.getChildren("run"))
                return (IApplication) run.createExecutableExtension("class");
        throw new IllegalArgumentException("application " + id + " has no <run class=...>");
    }
}
