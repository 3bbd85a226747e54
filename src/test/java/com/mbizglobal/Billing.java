package com.mbizglobal;

/** Test code only: switches the billing stand-in between trial and paid. */
public final class Billing {
    public static void setPaid(boolean paid) {
        MoMIDlet.gameMode = paid ? 1 : 0;
    }
}
