// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.registries;

public class RegistryObject<T> implements java.util.function.Supplier<T> {}
