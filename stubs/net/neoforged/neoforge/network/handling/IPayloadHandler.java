// Stand-in for NeoForge's IPayloadHandler: the code a payload is handed to on the receiving side.
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
