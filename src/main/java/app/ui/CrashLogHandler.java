/*
 * Uncaught-exception handler that reads the throwable's message and does nothing more.
 */
package app.ui;

public final class CrashLogHandler implements Thread.UncaughtExceptionHandler
{
    @Override
    public void uncaughtException(final Thread t, final Throwable e)
    {
        e.getMessage();
    }
}
