// Stand-in for Forge's log of the Mixin library: its messages, from INFO up, printed to standard error.
package net.minecraftforge.mixin;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;

/** Standard error, not standard output: test runners may use a forked JVM's standard output as their channel. */
public class MixinLog extends LoggerAdapterAbstract {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    public MixinLog(String name) { super(name); }

    @Override public String getType() { return "Standard error"; }

    @Override
    public void log(Level level, String message, Object... params) {
        FormattedMessage formatted = new FormattedMessage(message, params);
        log(level, formatted.getMessage(), formatted.hasThrowable() ? formatted.getThrowable() : null);
    }

    @Override
    public void log(Level level, String message, Throwable t) {
        if (level.compareTo(Level.INFO) > 0) return;
        synchronized (System.err) {
            System.err.printf("[%s] [%s/%s] %s%n", LocalTime.now().format(TIME), getId(), level, message);
            if (t != null) t.printStackTrace();
        }
    }

    @Override public void catching(Level level, Throwable t) { log(level, "Catching " + t, t); }

    @Override
    public <T extends Throwable> T throwing(T t) {
        log(Level.WARN, "Throwing " + t, t);
        return t;
    }
}
