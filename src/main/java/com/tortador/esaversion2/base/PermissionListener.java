package com.tortador.esaversion2.base;

import java.util.List;

/**
 * BaseActivity calls exactly one of these per permission request.
 */
public interface PermissionListener {
    /**
     * 已经获得的全部权限
     */
    void onGranted();

    /**
     * 告诉用户缺少的权限
     * @param deniedPermissions
     */
    void onDenied(List<String> deniedPermissions);
}
