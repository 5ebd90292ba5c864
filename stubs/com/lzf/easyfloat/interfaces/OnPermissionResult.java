/* Part of the working replacement for the EasyFloat library: the answer to an overlay permission request. */
package com.lzf.easyfloat.interfaces;

public interface OnPermissionResult {
    void permissionResult(boolean isOpen);
}
