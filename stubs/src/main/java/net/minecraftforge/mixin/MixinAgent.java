// Stand-in for Forge's mixin bootstrap: a Java agent that applies the mods' mixins with the Mixin library as classes load.
package net.minecraftforge.mixin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {
    /** The mod's mixin configuration, read from the class path. */
    public static final String CONFIG = "moria.mixins.json";

    /** Packages (internal names) never handed to the Mixin transformer: the JDK, the libraries and this agent. */
    private static final String[] SKIPPED = {
        "java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/asm/", "com/google/",
        "org/slf4j/", "io/netty/", "org/junit/", "org/opentest4j/", "org/apiguardian/", "org/apache/maven/",
        "net/minecraftforge/mixin/"
    };

    private MixinAgent() {}

    public static void premain(String args, Instrumentation instrumentation) {
        MixinBootstrap.init();
        // The client runs in the same process as the server: common and client mixins both apply.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Mixins.addConfiguration(CONFIG);
        gotoPhase(MixinEnvironment.Phase.INIT);
        gotoPhase(MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = MixinHostService.createTransformer();
        instrumentation.addTransformer(new Transformer(transformer));
    }

    /** MixinEnvironment.gotoPhase is package-private: the launcher moves the phase by reflection, as Fabric's does. */
    private static void gotoPhase(MixinEnvironment.Phase phase) {
        try {
            Method method = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            method.setAccessible(true);
            method.invoke(null, phase);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot move the mixin environment to phase " + phase, e);
        }
    }

    /** Hands each class of the application class path to the Mixin transformer as it loads. */
    private record Transformer(IMixinTransformer mixins) implements ClassFileTransformer {
        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
            if (loader == null || className == null || redefined != null || skipped(className)) return null;
            String name = className.replace('/', '.');
            try {
                byte[] transformed = mixins.transformClassBytes(name, name, bytes);
                return transformed == bytes ? null : transformed;
            } catch (Throwable t) {
                System.err.println("[mixin agent] Failed to transform " + name + ": " + t);
                t.printStackTrace();
                return null;
            }
        }

        private static boolean skipped(String className) {
            for (String prefix : SKIPPED) if (className.startsWith(prefix)) return true;
            return false;
        }
    }
}
