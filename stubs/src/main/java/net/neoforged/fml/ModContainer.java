// Stand-in for NeoForge's handle on a loaded mod, handed to the mod's constructor.
package net.neoforged.fml;

public class ModContainer {
}
