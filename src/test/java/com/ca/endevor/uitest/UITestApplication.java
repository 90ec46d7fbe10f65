package com.ca.endevor.uitest;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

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
        UITestRunner runner = new UITestRunner();
        Thread thread = new Thread(runner, "uitest-runner");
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
        return runner.report(appResult, appError);      // Integer 0 or 1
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
