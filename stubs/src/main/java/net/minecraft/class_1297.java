// Stand-in for the game's entity under its Fabric runtime name: why it was removed, if it was.
package net.minecraft;

public class class_1297 {
    public class_5529 removalReason;

    public void method_31472() {
        removalReason = class_5529.field_26999;
    }

    public class_5529 method_35049() {
        return removalReason;
    }

    /** Why an entity left its world: killed, discarded, or unloaded with its chunk; only the first two destroy it. */
    public enum class_5529 {
        field_26998(true), field_26999(true), field_27000(false);

        private final boolean destroy;

        class_5529(boolean destroy) {
            this.destroy = destroy;
        }

        public boolean method_31486() {
            return destroy;
        }
    }
}
