// Stand-in for a Play services class that no registry serves: the null check that
// com.google.firebase.components.l calls.
package com.google.android.gms.common.internal;

public final class q {

    public static <T> T a(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
