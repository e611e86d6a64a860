/*
 * BaseActivity calls this one-method hook when an error event or a server-connection failure
 * arrives.
 */
package com.tortador.esaversion2.base;

public interface NetCallback {
    /**
     * 操作完成
     *
     */
    void finish();
}
