// Stand-in for the MSA identifier SDK (IIdentifierListener): receives the device's support state
// and its identifiers.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
