package com.bun.miitmdid.interfaces;

/**
 * Stand-in for the MSA OAID SDK's listener, answered by MdidSdkHelper.InitSdk.
 */
public interface IIdentifierListener {
    void OnSupport(boolean isSupported, IdSupplier supplier);
}
