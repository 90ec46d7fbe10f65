package com.ca.endevor.uitest;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/** Helpers for tests that run in the non-UI "uitest-runner" thread. */
public final class UI {
    private UI() {}

    public interface UIRunnable { void run() throws Exception; }

    public static Display display() { return PlatformUI.getWorkbench().getDisplay(); }

    /** Runs on the UI thread and returns its value; exceptions and assertion errors are rethrown in the caller. */
    public static <T> T get(Callable<T> c) throws Exception {
        AtomicReference<T> value = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        display().syncExec(() -> {
            try { value.set(c.call()); } catch (Throwable t) { error.set(t); }
        });
        Throwable t = error.get();
        if (t instanceof Exception e) throw e;
        if (t instanceof Error e) throw e;
        return value.get();
    }

    public static void run(UIRunnable r) throws Exception { get(() -> { r.run(); return null; }); }

    /** Polls (from the test thread) until the UI-thread callable returns non-null / non-false. */
    public static <T> T waitFor(String what, long timeoutMs, Callable<T> c) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            T v = get(c);
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what);
    }

    /** The active workbench window, or the first one (without a window manager no shell may be "active"). UI thread only. */
    public static IWorkbenchWindow window() {
        IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        return w != null ? w : PlatformUI.getWorkbench().getWorkbenchWindows()[0];
    }

    /** Waits until the display's active shell has the given title. */
    public static Shell waitForActiveShell(String title, long timeoutMs) throws Exception {
        return waitFor("active shell '" + title + "'", timeoutMs, () -> {
            Shell s = display().getActiveShell();
            return s != null && title.equals(s.getText()) ? s : null;
        });
    }

    /** Clicks (SWT.Selection) the button whose label, without '&' mnemonics, equals label. UI thread. */
    public static void pressButton(Shell shell, String label) {
        Button b = findButton(shell, label.replace("&", ""));
        if (b == null) throw new AssertionError("no button '" + label + "' in shell '" + shell.getText() + "'");
        b.notifyListeners(SWT.Selection, new Event());
    }

    private static Button findButton(Composite c, String label) {
        for (Control child : c.getChildren()) {
            if (child instanceof Button b && label.equals(b.getText().replace("&", ""))) return b;
            if (child instanceof Composite cc) { Button b = findButton(cc, label); if (b != null) return b; }
        }
        return null;
    }

    /** Waits until the job manager is idle (call from the test thread, never the UI thread). */
    public static void waitForJobs(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!Job.getJobManager().isIdle() && System.currentTimeMillis() < end) Thread.sleep(50);
    }
}
