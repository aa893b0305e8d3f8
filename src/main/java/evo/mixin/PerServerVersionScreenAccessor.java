package evo.mixin;

import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "com.viaversion.viafabricplus.screen.impl.PerServerVersionScreen", remap = false)
public interface PerServerVersionScreenAccessor {
    @Accessor("selectionConsumer")
    Consumer<ProtocolVersion> evo$selectionConsumer();

    @Accessor("selectionSupplier")
    Supplier<ProtocolVersion> evo$selectionSupplier();
}
