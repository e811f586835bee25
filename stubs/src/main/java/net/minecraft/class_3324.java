// Stand-in for the game's player list under its Fabric runtime name; a broadcast is printed.
package net.minecraft;

public class class_3324 {
    public void method_43514(class_2561 message, boolean overlay) {
        System.out.println(message);
    }
}
