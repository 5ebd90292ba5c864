/* Part of the working replacement for the EasyFloat library: when a floating window shows. */
package com.lzf.easyfloat.enums;

public enum ShowPattern {
    /**
     * The library also has ONLY_FOREGROUND, ONLY_BACKGROUND and CURRENT_ACTIVITY.
     */
    ALL_TIME
}
