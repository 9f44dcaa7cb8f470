// Stand-in for Forge's RegistryObject: a registered object, available once its DeferredRegister has run.
package net.minecraftforge.registries;

import java.util.Objects;
import net.minecraft.resources.Identifier;

public final class RegistryObject<T> {
    final Identifier id;
    volatile T value;

    RegistryObject(Identifier id) {
        this.id = id;
    }

    public T get() {
        return Objects.requireNonNull(value, () -> "Registry object " + id + " is not registered yet");
    }
}
