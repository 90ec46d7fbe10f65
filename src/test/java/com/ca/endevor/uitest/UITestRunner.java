/*
 * Runs in the "uitest-runner" thread, first waiting until the workbench has a window. It then runs
 * the named or discovered test classes in one JUnit run, with itself as listener, and closes the
 * workbench. The listener methods keep the pass count, the current test and a list of failures.
 * report, called from the main thread through apply or from the watchdog, turns these into the
 * final lines and the exit status. A watchdog thread reads the same state, so the shared fields
 * are volatile or changed under the object's lock.
 */
package com.ca.endevor.uitest;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Runs in the non-UI thread "uitest-runner": waits for the workbench window, runs every top-level *Test class of
 * the test fragment (or -Duitest.classes=a.B,c.D) with JUnit 4, then closes the workbench.
 * -Duitest.timeout=seconds (default 600): watchdog that prints a thread dump + the report and halts the JVM
 * with status 1 if the tests hang (e.g. a modal dialog nobody closes).
 */
public final class UITestRunner extends RunListener implements Runnable, BiFunction<Object, Throwable, Integer> {
    /**
     * Each failure is stored as "header\ntrace"; the size of this list is the "failed" count in
     * the report.
     */
    private final List<String> problems = new ArrayList<>();   // failures, each "header\ntrace"
    private int passed;
    /**
     * Volatile because the watchdog thread reads current and done while JUnit runs.
     */
    private volatile Description current;
    private volatile boolean currentFailed, done;

    @Override
    public void run() {
        // Started before waiting for the workbench, so a hang there is also cut off; the default
        // is 600 s.
        startWatchdog(Long.getLong("uitest.timeout", 600));
        try {
            waitForWorkbench(120_000);
            List<Class<?>> classes = testClasses();
            System.out.println("uitest: running " + classes.size() + " test classes in thread " + Thread.currentThread().getName());
            JUnitCore core = new JUnitCore();
            core.addListener(this);
            core.run(classes.toArray(new Class<?>[0]));
        } catch (Throwable t) {
            // A setup error, such as a missing fragment or class, is recorded as a failure, so the
            // exit status becomes 1.
            fail("uitest setup", trace(t));
        } finally {
            // done is set before closing, so report does not add a "workbench ended before the
            // tests completed" failure.
            done = true;
            closeWorkbench();
        }
    }

    // --- JUnit listener: live progress lines + tally (kept here so a timeout report still has the partial counts)
    private long t0;
    @Override public void testStarted(Description d) { current = d; currentFailed = false; t0 = System.nanoTime(); }
    @Override public void testFailure(Failure f) {
        // Only a failure of the running test marks it failed; others, such as class-level
        // failures, are still recorded in problems.
        if (f.getDescription().equals(current)) currentFailed = true;
        fail(f.getTestHeader(), f.getTrimmedTrace());
    }
    @Override public void testFinished(Description d) {
        // Counted under the lock, since report may read passed from another thread.
        synchronized (this) { if (!currentFailed) passed++; }
        // Nanoseconds since testStarted, divided down to milliseconds, e.g. 1,500,000,000 ns
        // prints as 1500 ms.
        System.out.printf("uitest: %-4s %s (%d ms)%n", currentFailed ? "FAIL" : "ok", d.getDisplayName(), (System.nanoTime() - t0) / 1_000_000);
        current = null;
    }
    private synchronized void fail(String header, String trace) { problems.add(header + "\n" + trace); }

    private static void waitForWorkbench(long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (PlatformUI.isWorkbenchRunning()) {
                IWorkbench wb = PlatformUI.getWorkbench();
                Display d = wb.getDisplay();
                boolean[] ready = { false };
                // The workbench state is read on the UI thread; it is ready once it has finished
                // starting and has at least one window.
                d.syncExec(() -> ready[0] = !wb.isStarting() && wb.getWorkbenchWindowCount() > 0);
                if (ready[0]) return;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("workbench not running after " + timeoutMs + " ms");
    }

    /** -Duitest.classes, else all top-level *Test classes in the fragment -Duitest.fragment (default: host BSN + ".tests"). */
    private static List<Class<?>> testClasses() throws ClassNotFoundException {
        ClassLoader loader = UITestRunner.class.getClassLoader();    // the host's loader: host + fragment classes
        List<String> names = new ArrayList<>();
        String explicit = System.getProperty("uitest.classes");
        if (explicit != null && !explicit.isBlank()) {
            for (String n : explicit.split(",")) names.add(n.trim());
        } else {
            Bundle host = FrameworkUtil.getBundle(UITestRunner.class);
            String fragmentName = System.getProperty("uitest.fragment", host.getSymbolicName() + ".tests");
            Bundle fragment = null;
            // If several bundles have the fragment's name, the last one found is used.
            for (Bundle b : host.getBundleContext().getBundles())
                if (fragmentName.equals(b.getSymbolicName())) fragment = b;
            if (fragment == null) throw new IllegalStateException("test fragment " + fragmentName + " not installed");
            // Each path such as "/com/x/ATest.class" becomes "com.x.ATest"; paths with "$" (nested
            // classes) are skipped.
            Enumeration<URL> e = fragment.findEntries("/", "*Test.class", true);   // the fragment's own entries only
            while (e != null && e.hasMoreElements()) {
                String p = e.nextElement().getPath();
                if (!p.contains("$")) names.add(p.substring(1, p.length() - ".class".length()).replace('/', '.'));
            }
            // Sorted so that the discovered classes run in a stable order.
            names.sort(null);
        }
        List<Class<?>> classes = new ArrayList<>();
        // Loaded and initialized through the host's loader, which sees both host and fragment
        // classes.
        for (String n : names) classes.add(Class.forName(n, true, loader));
        return classes;
    }

    private static void closeWorkbench() {
        if (!PlatformUI.isWorkbenchRunning()) return;
        IWorkbench wb = PlatformUI.getWorkbench();
        // asyncExec, so the runner thread does not wait for the close; closeAllEditors(false)
        // closes editors without saving.
        wb.getDisplay().asyncExec(() -> {
            for (IWorkbenchWindow w : wb.getWorkbenchWindows())
                for (IWorkbenchPage p : w.getPages()) p.closeAllEditors(false);   // no "save changes?" prompt
            wb.close();
        });
    }

    /** Prints the failures (trimmed stack traces) and, as the very last line, "N passed, N failed"; returns the exit status. */
    @Override
    public Integer apply(Object appResult, Throwable appError) { return report(appResult, appError); }

    /**
     * Synchronized because the main thread and the watchdog may both call it. E.g. 5 passed with 1
     * problem prints "5 passed, 1 failed" and returns 1; an empty problems list returns 0.
     */
    synchronized Integer report(Object appResult, Throwable appError) {
        if (appError != null) fail("application failed", trace(appError));
        else if (!done) fail("workbench ended (application result " + appResult + ") before the tests completed", "");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < problems.size(); i++) out.append("\nFAILURE ").append(i + 1).append(": ").append(problems.get(i).stripTrailing()).append('\n');
        out.append('\n').append(passed).append(" passed, ").append(problems.size()).append(" failed");
        // Stderr is flushed first, so earlier error output does not land after the final summary
        // line.
        System.err.flush();
        System.out.println(out);
        System.out.flush();
        return problems.isEmpty() ? 0 : 1;
    }

    private static String trace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    private void startWatchdog(long seconds) {
        Thread w = new Thread(() -> {
            // Sleeps for the whole timeout; the dump below runs only if that sleep ends without
            // interruption.
            try { Thread.sleep(seconds * 1000); } catch (InterruptedException e) { return; }
            StringBuilder dump = new StringBuilder("uitest: TIMEOUT after " + seconds + " s, thread dump:\n");
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                dump.append('"').append(e.getKey().getName()).append("\" ").append(e.getKey().getState()).append('\n');
                for (StackTraceElement s : e.getValue()) dump.append("\tat ").append(s).append('\n');
            }
            System.out.println(dump);
            Description d = current;
            fail(d != null ? d.getDisplayName() : "uitest", "timed out after " + seconds + " s (-Duitest.timeout), see thread dump above");
            // done is set so report adds no second failure for the early end; halt(1) then stops
            // the JVM without running shutdown hooks.
            done = true;
            report(null, null);
            Runtime.getRuntime().halt(1);
        }, "uitest-watchdog");
        w.setDaemon(true);
        w.start();
    }
}
