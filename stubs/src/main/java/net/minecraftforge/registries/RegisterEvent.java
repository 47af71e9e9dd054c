// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;

/**
 * Posted once on the mod bus by the launcher, after the mod is constructed: every DeferredRegister registered on
 * that bus adds its entries (in the order the registers were attached to the bus) and its RegistryObjects resolve.
 */
public class RegisterEvent extends Event {
    public RegisterEvent() {
    }
}
