package com.teldetro.pos.license;

import com.teldetro.pos.ui.component.GlobalClass;

/**
 * This device's id, the one a licence is issued for.
 */
public final class MachineIdProvider {

    private MachineIdProvider() { }

    public static String getMachineId() {
        return GlobalClass.getUniquePsuedoID();
    }
}
