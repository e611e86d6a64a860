/*
 * Maps numeric protocol codes to display text and icons through fixed tables of code pairs. Each
 * lookup scans its table in order and returns the first match. All text comes from the app's
 * string resources and is read once, while the class is being loaded, so later locale changes do
 * not alter the stored strings. Separate tables cover commands, error codes, user priorities,
 * priority icons and auto-study modes. getPriorityNames builds, from the priority table, the names
 * of every rank below a given priority.
 */
package com.tortador.esaversion2.bean;

import android.content.Context;

import com.tortador.esaversion2.R;
import com.tortador.esaversion2.base.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Has only static members; the methods read the shared tables and never change them.
 */
public class CodeString {
    /**
     * Initialised before the tables below, since their initialisers call getString on it; the
     * application context must therefore exist before any member of this class is first used.
     */
    private static Context appContext = MyApplication.getAppContext();
    /**
     * Maps command codes to names for getCommandText; codes sit in blocks such as 0x10-0x17 and
     * 0x30-0x35, and a code outside every entry, such as 0x18, finds no match.
     */
    private static final KeyValue[] commandTable = {
            new KeyValue(0x10, appContext.getString(R.string.cmd_device_login)),
            new KeyValue(0x11, appContext.getString(R.string.device_heartbeat)),
            new KeyValue(0x12, appContext.getString(R.string.device_cfg_get)),
            new KeyValue(0x13, appContext.getString(R.string.device_cfg_set)),
            new KeyValue(0x14, appContext.getString(R.string.device_online_list)),
            new KeyValue(0x15, appContext.getString(R.string.device_check_result)),
            new KeyValue(0x16, appContext.getString(R.string.net_cgf_switch)),
            new KeyValue(0x17, appContext.getString(R.string.check_result_switch)),

            new KeyValue(0x30, appContext.getString(R.string.client_register)),
            new KeyValue(0x31, appContext.getString(R.string.client_alterinfo)),
            new KeyValue(0x32, appContext.getString(R.string.client_login)),
            new KeyValue(0x33, appContext.getString(R.string.client_alterpassword)),
            new KeyValue(0x34, appContext.getString(R.string.client_resetpassword)),
            new KeyValue(0x35, appContext.getString(R.string.client_login_2)),

            new KeyValue(0x40, appContext.getString(R.string.client_product_add)),
            new KeyValue(0x41, appContext.getString(R.string.client_product_edit)),
            new KeyValue(0x42, appContext.getString(R.string.client_product_del)),
            new KeyValue(0x43, appContext.getString(R.string.client_product_sel)),
            new KeyValue(0x44, appContext.getString(R.string.client_product_sel_one)),

            new KeyValue(0x50, appContext.getString(R.string.client_workgroup_add)),
            new KeyValue(0x51, appContext.getString(R.string.client_workgroup_edit)),
            new KeyValue(0x52, appContext.getString(R.string.client_workgroup_del)),
            new KeyValue(0x53, appContext.getString(R.string.client_workgroup_sel)),
            new KeyValue(0x54, appContext.getString(R.string.client_workgroup_sel_one)),

            new KeyValue(0x60, appContext.getString(R.string.client_userinfo_add)),
            new KeyValue(0x61, appContext.getString(R.string.client_userinfo_edit)),
            new KeyValue(0x62, appContext.getString(R.string.client_userinfo_del)),
            new KeyValue(0x63, appContext.getString(R.string.client_userinfo_sel)),
            new KeyValue(0x64, appContext.getString(R.string.client_userinfo_sel_one)),

            new KeyValue(0x70, appContext.getString(R.string.client_easboard_add)),
            new KeyValue(0x71, appContext.getString(R.string.client_easboard_edit)),
            new KeyValue(0x72, appContext.getString(R.string.client_easboard_del)),
            new KeyValue(0x73, appContext.getString(R.string.client_easboard_sel)),
            new KeyValue(0x74, appContext.getString(R.string.client_easboard_sel_one)),

            new KeyValue(0x83, appContext.getString(R.string.client_logonrecord_sel))
    };
    /**
     * Maps status codes to messages for getErrorText; 0x0 is the success entry, and 0x1001 is
     * wider than a byte, so codes are compared as full ints.
     */
    private static final KeyValue[] errorTable = {
            new KeyValue(0x0, appContext.getString(R.string.err_ok)),
            new KeyValue(0xFF, appContext.getString(R.string.err_fail)),
            new KeyValue(0x01, appContext.getString(R.string.err_workgoup_no_exist)),
            new KeyValue(0x02, appContext.getString(R.string.err_loginname_existed)),
            new KeyValue(0x03, appContext.getString(R.string.err_login_fail)),
            new KeyValue(0x04, appContext.getString(R.string.err_login_password_err)),
            new KeyValue(0x05, appContext.getString(R.string.err_loginname_no_exist)),
            new KeyValue(0x06, appContext.getString(R.string.err_no_permission)),
            new KeyValue(0x07, appContext.getString(R.string.err_productname_existed)),
            new KeyValue(0x08, appContext.getString(R.string.err_product_no_exist)),

            new KeyValue(0x09, appContext.getString(R.string.err_workgroupno_existed)),
            new KeyValue(0x0A, appContext.getString(R.string.err_workgroup_no_exist)),
            new KeyValue(0x0B, appContext.getString(R.string.err_can_not_del)),
            new KeyValue(0x0C, appContext.getString(R.string.err_easboard_name_existed)),
            new KeyValue(0x0D, appContext.getString(R.string.err_easboard_no_exit)),
            new KeyValue(0x0E, appContext.getString(R.string.err_login_record_no_exit)),
            new KeyValue(0x10, appContext.getString(R.string.err_login_replace)),
            new KeyValue(0x11, appContext.getString(R.string.err_deveice_offline)),
            new KeyValue(0x12, appContext.getString(R.string.err_no_result)),
            new KeyValue(0x1001, appContext.getString(R.string.err_out_of_mem))
    };
    /**
     * Codes run from 0x01 up to 0x100, and getPriorityNames treats a larger code as a lower rank.
     */
    private static final KeyValue[] priorityTable = {
            new KeyValue(0x01, appContext.getString(R.string.user_prioroty_root)),
            new KeyValue(0x02, appContext.getString(R.string.user_prioroty_root_branch_1)),
            new KeyValue(0x10, appContext.getString(R.string.user_prioroty_group_admin)),
            new KeyValue(0x20, appContext.getString(R.string.user_prioroty_group_branch_1)),
            new KeyValue(0x100, appContext.getString(R.string.user_prioroty_user_terminal))
    };

    /**
     * Uses the same codes as priorityTable but the int constructor, so each entry carries a mipmap
     * resource id in intValue and leaves strValue null.
     */
    private static final KeyValue[] priorityIconTable = {
            new KeyValue(0x01, R.mipmap.icon_user_root),
            new KeyValue(0x02, R.mipmap.icon_user_root_branch),
            new KeyValue(0x10, R.mipmap.icon_user_group),
            new KeyValue(0x20, R.mipmap.icon_user_group_branch),
            new KeyValue(0x100, R.mipmap.icon_user_terminal)
    };
    /**
     * Only mode codes 0x00 to 0x03 are defined.
     */
    private static final KeyValue[] autoStudyTable = {
            new KeyValue(0x00, appContext.getString(R.string.device_auto_study_defaule)),
            new KeyValue(0x01, appContext.getString(R.string.device_auto_study_restudy)),
            new KeyValue(0x02, appContext.getString(R.string.device_auto_study_useed)),
            new KeyValue(0x03, appContext.getString(R.string.device_auto_study_net))
    };

    /**
     * Returns the matching name, or an empty string and never null when no entry matches; for
     * example 0x35 gives the client_login_2 text and 0x20 gives an empty string.
     */
    public static String getCommandText(int cmd) {
        for (KeyValue kv : commandTable) {
            if (kv.code == cmd) {
                return kv.strValue;
            }
        }
        return "";
    }

    /**
     * Same scan over errorTable; for example 0x0A returns the err_workgroup_no_exist text, while
     * an unlisted status such as 0x13 returns an empty string.
     */
    public static String getErrorText(int error) {
        for (KeyValue kv : errorTable) {
            if (kv.code == error) {
                return kv.strValue;
            }
        }
        return "";
    }

    /**
     * Also used by getPriorityNames and UserInfo.getPriorityStr; an unlisted code such as 0x03
     * gives an empty string.
     */
    public static String getPriorityName(int code) {
        for (KeyValue kv : priorityTable) {
            if (kv.code == code) {
                return kv.strValue;
            }
        }
        return "";
    }

    /**
     * Reverse lookup by exact, case-sensitive text, so getPriorityCode(getPriorityName(0x10))
     * gives 0x10; priorityName must not be null because equals is called on it, and -1 means no
     * match.
     */
    public static int getPriorityCode(String priorityName) {
        for (KeyValue kv : priorityTable) {
            if (priorityName.equals(kv.strValue)) {
                return kv.code;
            }
        }
        return  -1;
    }

    /**
     * The argument is compared as a mode code: 2 gives the device_auto_study_useed text and 4
     * gives an empty string.
     */
    public static String getAutoStudyText(int time) {
        for (KeyValue kv : autoStudyTable) {
            if (kv.code == time) {
                return kv.strValue;
            }
        }
        return "";
    }

    /**
     * Returns a mipmap resource id from intValue, or -1 for an unlisted code such as 0x03.
     */
    public static int getPriorityIcon(int code) {
        for (KeyValue kv : priorityIconTable) {
            if (kv.code == code) {
                return kv.intValue;
            }
        }
        return -1;
    }

    /**
     * 获取需要的权限列表
     * @param priority 用户权限
     * @param includeOwn true 时需要包含自身权限
     * @return 权限列表字符串
     */
    public static String[] getPriorityNames(int priority, boolean includeOwn) {
        // Lists every rank below the given one, meaning every code greater than priority. For
        // example, priority 0x10 gives the names for 0x20 and 0x100, with 0x10's own name first
        // when includeOwn is true. 0x01 can only appear through includeOwn.
        final List<String> list = new ArrayList<String>();
        // The own entry goes through getPriorityName, so an unlisted priority such as 0x05 adds an
        // empty string here but still gets 0x10, 0x20 and 0x100 below.
        if (includeOwn) {
            list.add(getPriorityName(priority));
        }
        // Comparisons are strict, so priority 0x02 does not add its own name here; it appears only
        // through includeOwn.
        if(0x2 > priority) {
            list.add(getPriorityName(0x2));
        }
        if (0x10 > priority) {
            list.add(getPriorityName(0x10));
        }
        if(0x20 > priority) {
            list.add(getPriorityName(0x20));
        }
        // A priority of 0x100 or above adds nothing, so the result is empty when includeOwn is
        // false.
        if (0x100 > priority) {
            list.add(getPriorityName(0x100));
        }
        // For example, priority 0x02 with includeOwn false yields three names: those for 0x10,
        // 0x20 and 0x100.
        return list.toArray(new String[list.size()]);
    }


    /**
     * Pairs a code with either a string or an int; only the field for the constructor used is set,
     * and the other keeps its default of null or 0.
     */
    static class KeyValue {
        KeyValue(int code, String strValue) {
            this.code = code;
            this.strValue = strValue;
        }
        KeyValue(int code, int intValue) {
            this.code = code;
            this.intValue = intValue;
        }
        int code;
        int intValue;
        String strValue;

    }
}
